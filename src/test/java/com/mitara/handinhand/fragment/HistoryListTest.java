/*
 * Drives the two history screens end to end against the real content provider and a phone-contacts
 * table installed in setUp. Each test seeds rows with history(), builds the activity, and polls
 * until the list shows the expected names. It then drives edit mode, the per-row delete button and
 * the confirmation dialog through askToDelete() and confirm(). Row counts in the provider show
 * whether a delete reached storage. The last test calls the resolver directly to check failed
 * queries and inserts, and per-row change notification.
 */
package com.mitara.handinhand.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitara.handinhand.PhoneContacts;
import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;
import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.HelperOtherActivity;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.piece.util.ScreenUtil;
import com.mitara.handinhand.widget.RightImageTitleBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The history lists of both sides, as ClientActivity (people who helped me) and
 * HelperOtherActivity (people I helped) show them: rows from ContactProvider, names from the
 * phone's contacts, and the edit mode's delete.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {
    private Application mApp;

    @Before
    public void setUp() {
        // Every test starts and ends with reset, so provider rows and preferences from one test
        // never reach the next; consent, login and Wi-Fi must be in place before any activity is
        // built.
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.reset(mApp);
        ScreenTests.consented(mApp);
        ScreenTests.loggedIn(mApp, "13700137000");
        ScreenTests.onWifi(mApp);
        // Only one of the seeded numbers gets a contact name, so a list can show both a named row
        // and a formatted-number row.
        PhoneContacts.install().add("Mum", "138 0013 8000");
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    /**
     * Inserts one history row per number into the given provider table, with the number as both
     * the id and the phone number. contact_time counts down from 1000, so the first argument is
     * the newest: with two numbers they get 1000 and 999.
     */
    private void history(Uri table, String... numbers) {
        long time = 1000;
        for (String number : numbers) {
            ContentValues values = new ContentValues();
            values.put("cutecomm_id", number);
            values.put("phone_number", number);
            values.put("contact_time", time--);
            mApp.getContentResolver().insert(table, values);
        }
    }

    /**
     * Reads the names in list order from the rows the ListView has laid out. Only ScrollView
     * children count as contact rows, so headers and footers are skipped. Rows scrolled out of
     * view are not children and are not seen.
     */
    private static List<String> shownNames(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.contact_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ScrollView) {
                names.add(((TextView) row.findViewById(R.id.contact_name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first laid-out contact row whose name matches; when several rows share a name,
     * that is the topmost. It throws rather than returning null, so a missing row fails the test
     * at the lookup.
     */
    private static View row(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ScrollView && name.equals(
                    ((TextView) row.findViewById(R.id.contact_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void waitForRows(Activity activity, String... names) {
        // The order counts as well as the names, because List.equals compares position by
        // position.
        ScreenTests.idleUntil(() -> shownNames(activity).equals(Arrays.asList(names)));
    }

    /** Edit, then the row's delete button: returns the confirmation's delete button. */
    private static Button askToDelete(Activity activity, String name, View editButton) {
        // Edit mode has to be on before the per-row delete button is visible; the assertion below
        // checks that before clicking it.
        editButton.performClick();
        ScreenTests.idle();
        View row = row(activity, name);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_delete_click).getVisibility());
        row.findViewById(R.id.btn_delete_click).performClick();
        // Takes the most recently shown dialog, so this relies on the delete click being what
        // opened it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        Button delete = findButton(confirm.getWindow().getDecorView(),
                activity.getString(R.string.confirm_to_delete_btn));
        // The title is the string resource formatted with the name padded by one space on each
        // side, and must match the text exactly.
        assertTrue(((TextView) findText(confirm.getWindow().getDecorView(),
                String.format(activity.getString(R.string.confirm_to_delete_title), " " + name + " ")))
                .isShown());
        return delete;
    }

    private static void confirm(Button delete) {
        delete.performClick();
        // The row folds away (200 ms) before the history row is deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Throws ClassCastException if the first view with this text is not a Button.
     */
    private static Button findButton(View view, String text) {
        return (Button) findText(view, text);
    }

    /**
     * Depth-first search in child order that returns the first TextView, or subclass, whose text
     * equals the given string, or null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int count(Uri table) {
        // try-with-resources closes the cursor even when an assertion fails. A null cursor from
        // the provider would throw NullPointerException here.
        try (Cursor c = mApp.getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void helpersAreListedByContactNameAndOneIsDeletedAfterConfirmation() {
        history(ContactMetaData.PROVIDER_URI, "+86-13800138000", "+86-13900139000");

        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();

        // Newest first; a number not in the contacts shows formatted.
        waitForRows(client, "Mum", "+86 139 0013 9000");
        // The footer keeps the height its layout gives it.
        ListView list = (ListView) client.findViewById(R.id.contact_list);
        // The last child is the footer, not a contact row; its height must be exactly 16 dp in
        // pixels.
        assertEquals(ScreenUtil.dip2px(16), list.getChildAt(list.getChildCount() - 1).getHeight());
        View edit = ((RightImageTitleBar)
                client.findViewById(R.id.title_bar)).getOkButton();
        assertEquals(View.VISIBLE, edit.getVisibility());

        Button delete = askToDelete(client, "Mum", edit);
        // Opening the confirmation must not delete anything yet; the count drops only after
        // confirm().
        assertEquals(2, count(ContactMetaData.PROVIDER_URI));
        confirm(delete);

        waitForRows(client, "+86 139 0013 9000");
        assertEquals(1, count(ContactMetaData.PROVIDER_URI));
    }

    @Test
    public void rowsSharingANameShowOnlyTheirOwnCallerIdAfterADelete() {
        // The caller ID records (stubs/callerid) give the first number a location and a company,
        // the second a location only, the third nothing.
        PhoneContacts.install().add("Sam", "138 0013 8000").add("Sam", "137 0013 7002")
                .add("Sam", "139 0013 9000");
        history(ContactMetaData.PROVIDER_URI, "+86-13800138000", "+86-13700137002", "+86-13900139000");
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        waitForRows(client, "Sam", "Sam", "Sam");

        // The list rebinds its rows to the contacts that move up.
        confirm(askToDelete(client, "Sam", ((RightImageTitleBar)
                client.findViewById(R.id.title_bar)).getOkButton()));
        // The middle row stays bound; it must now show the data of the contact that moved up, not
        // what it showed before.
        waitForRows(client, "Sam", "Sam");

        ListView list = (ListView) client.findViewById(R.id.contact_list);
        List<String> shown = new ArrayList<>();
        // Children 1 and 2 are the two remaining contact rows; child 0 is not a contact row. Each
        // is joined as number|location|company, so an empty field shows as nothing between bars.
        for (int i = 1; i <= 2; i++) {
            View row = list.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.phone_number)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.location)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.company)).getText());
        }
        // The first seeded number has been deleted, since the topmost row carried the name. The
        // rows left show the second and third numbers with only their own caller-ID fields.
        assertEquals(Arrays.asList("+86 137 0013 7002|Guangzhou|", "+86 139 0013 9000||"), shown);
    }

    @Test
    public void peopleHelpedAreListedAndDeletingTheLastOneShowsTheNumberForm() {
        history(ContactMetaData.USER_URI, "+86-13800138000");

        HelperOtherActivity helper = Robolectric.buildActivity(HelperOtherActivity.class).setup().get();

        waitForRows(helper, "Mum");
        // While there are rows, the number-entry form is hidden.
        assertEquals(View.GONE, helper.findViewById(R.id.help_edit_lay).getVisibility());
        View edit = ((RightImageTitleBar)
                helper.findViewById(R.id.title_bar)).getOkButton();

        confirm(askToDelete(helper, "Mum", edit));

        // No waitForRows is needed here: once the last row goes, the list itself is hidden and the
        // form is shown in its place.
        assertEquals(0, count(ContactMetaData.USER_URI));
        assertEquals(View.VISIBLE, helper.findViewById(R.id.help_edit_lay).getVisibility());
        assertEquals(View.GONE, helper.findViewById(R.id.contact_list).getVisibility());
    }

    @Test
    public void aFailedQueryOrInsertLeavesTheHistoryReadableAndARowDeleteReachesTheRow() {
        history(ContactMetaData.PROVIDER_URI, "+86-13800138000");
        ContentResolver resolver = mApp.getContentResolver();
        // This cursor is opened before the failing query so the test can show that a query failure
        // does not invalidate cursors already handed out.
        Cursor earlier = resolver.query(ContactMetaData.PROVIDER_URI, null, null, null, null);
        try {
            // An unknown column in the selection makes the provider throw SQLiteException;
            // reaching fail() means it did not.
            resolver.query(ContactMetaData.PROVIDER_URI, null, "no_such_column = 1", null, null);
            fail();
        } catch (SQLiteException expected) {
        }
        assertEquals(1, earlier.getCount());
        earlier.moveToFirst();
        Uri row = ContentUris.withAppendedId(ContactMetaData.PROVIDER_URI,
                earlier.getLong(earlier.getColumnIndexOrThrow("_id")));
        earlier.close();

        ContentValues unknown = new ContentValues();
        unknown.put("no_such_column", 1);
        // An insert with an unknown column returns null instead of throwing.
        assertNull(resolver.insert(ContactMetaData.PROVIDER_URI, unknown));

        // A one-element array lets the anonymous observer record the call, since a captured local
        // has to be effectively final.
        boolean[] changed = {false};
        // notifyForDescendants is false, so the observer fires only when the notification names
        // this exact row URI, not just the table URI.
        resolver.registerContentObserver(row, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        assertEquals(1, resolver.delete(row, null, null));
        assertTrue(changed[0]);
    }
}
