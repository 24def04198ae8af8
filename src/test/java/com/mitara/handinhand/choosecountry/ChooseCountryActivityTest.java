/*
 * Tests ChooseCountryActivity under Robolectric, started with a plain explicit intent after
 * ScreenTests has reset the app state and recorded consent. The helpers find a row by country name
 * through the adapter's SectionListItem, tap it with performItemClick, type into the search bar's
 * editor, and read the result the finishing activity has set. Each test drives the screen, lets
 * queued work run through ScreenTests, and then checks view visibility and the returned extras.
 */
package com.mitara.handinhand.choosecountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;

import mitara.widget.SearchBar;
import mitara.widget.letters.QuickBarEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing a country as LoginActivity opens the screen: the sorted list with its letter headers,
 * the letter bar, search, and the result handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseCountryActivityTest {
    private Application mApp;
    private ChooseCountryActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.reset(mApp);
        // Consent is recorded before the activity is built, because setup() takes it through its
        // whole start-up at once.
        ScreenTests.consented(mApp);
        // As LoginActivity's country row starts it.
        Intent intent = new Intent();
        intent.setClass(mApp, ChooseCountryActivity.class);
        mActivity = Robolectric.buildActivity(ChooseCountryActivity.class, intent).setup().get();
        // Lets work the activity posted during start-up run before a test looks at its views.
        ScreenTests.idle();
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    /**
     * Finds a row by mCountryName and throws AssertionError with the name when the country is
     * missing, rather than failing later on a bad position.
     */
    private static int indexOf(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SectionListItem) adapter.getItem(i)).mCountryName.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void tap(ListView list, String name) {
        int position = indexOf(list.getAdapter(), name);
        // Builds a fresh row view for the click, so the row need not be on screen. The position
        // also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void search(String text) {
        EditText editor = ((SearchBar) mActivity.findViewById(R.id.search_bar)).getSearchEditor();
        // Clicks the editor before typing, as a user would, and the text change then starts the
        // search.
        editor.performClick();
        editor.setText(text);
    }

    private Intent result() {
        // The result code is CHOOSE_COUNTRY_RESULT even when back is pressed without a choice, as
        // the last test shows.
        assertTrue(mActivity.isFinishing());
        assertEquals(ChooseCountryActivity.CHOOSE_COUNTRY_RESULT, shadowOf(mActivity).getResultCode());
        return shadowOf(mActivity).getResultIntent();
    }

    @Test
    public void aTappedCountryGoesBackToTheCaller() {
        tap((ListView) mActivity.findViewById(R.id.section_list_view), "China");

        assertEquals("+86", result().getStringExtra("countryCode"));
        assertEquals("China", result().getStringExtra("countryName"));
    }

    @Test
    public void theLetterBarJumpsToTheLetterHeader() {
        QuickBarEx letters = (QuickBarEx) mActivity.findViewById(R.id.letter_bar);
        // "C", the third of the bar's 26 letters.
        float y = letters.getHeight() * 2.5f / 26;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot (x = 1) make one complete touch on the letter.
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, y, 0));
        ScreenTests.idle();

        PinnedHeaderListView list = (PinnedHeaderListView) mActivity.findViewById(R.id.section_list_view);
        // The jump must put "Cambodia", the first C country, at the top of the list.
        assertEquals(indexOf(list.getAdapter(), "Cambodia"), list.getFirstVisiblePosition());
        // Before it "Burundi", the last B: the first C row carries the letter header.
        assertEquals("Burundi", ((SectionListItem) list.getAdapter().getItem(list.getFirstVisiblePosition() - 1)).mCountryName);
        // The first child on screen is that row, and it shows the letter header.
        TextView header = (TextView) list.getChildAt(0).findViewById(R.id.country_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("C", header.getText().toString());
    }

    @Test
    public void searchFindsNamesAndInitialsAndPicks() {
        search("uk");
        ListView results = (ListView) mActivity.findViewById(R.id.listview);
        // The results adapter is set only after the search has run, so idling goes on until it
        // exists.
        ScreenTests.idleUntil(() -> results.getAdapter() != null);

        // While searching, the results list takes the place of the sectioned list.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.section_list_view).getVisibility());
        // "Ukraine" by its name, "United Kingdom" by its initials.
        assertEquals(2, results.getAdapter().getCount());
        // indexOf throws when "Ukraine" is missing, so this line is itself an assertion.
        indexOf(results.getAdapter(), "Ukraine");
        tap(results, "United Kingdom");

        assertEquals("+44", result().getStringExtra("countryCode"));
        assertEquals("United Kingdom", result().getStringExtra("countryName"));
    }

    @Test
    public void aSearchWithoutMatchShowsTheEmptyView() {
        // "qqq" matches no name and no initials.
        search("qqq");
        ScreenTests.idleUntil(() -> ((ListView) mActivity.findViewById(R.id.listview)).getAdapter() != null);

        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_empty_view).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.listview).getVisibility());
        // Showing the empty view must not close the screen.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void backLeavesSearchThenReturnsNoCountry() {
        search("uk");
        ScreenTests.idleUntil(() -> ((ListView) mActivity.findViewById(R.id.listview)).getAdapter() != null);
        // The first back only leaves search: the sectioned list shows again and the activity stays
        // open.
        mActivity.onBackPressed();
        ScreenTests.idle();

        assertFalse(mActivity.isFinishing());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.section_list_view).getVisibility());
        // The second back finishes with a result that has neither extra, so the caller gets no
        // country.
        mActivity.onBackPressed();

        assertFalse(result().hasExtra("countryCode"));
        assertFalse(result().hasExtra("countryName"));
    }
}
