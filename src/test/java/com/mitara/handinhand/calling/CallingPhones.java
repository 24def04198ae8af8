package com.mitara.handinhand.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitara.handinhand.PhoneContacts;
import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.HelperOtherActivity;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.device.DeviceType;
import com.mitara.handinhand.fragment.HomeFragment;
import com.mitara.handinhand.fragment.RingingFragment;
import com.mitara.handinhand.fragment.helpother.ControlOtherLocalFragment;
import com.mitara.handinhand.fragment.helpother.HelpOtherFragment;
import com.mitara.handinhand.fragment.ineedhelp.INeedHelpFragment;
import com.mitara.handinhand.phone.Phone;
import com.mitara.handinhand.phone.SmsRadio;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.UserUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import mitara.widget.editor.LabelEditor;

/**
 * The phones of CallingTest, each played in a process of its own (PhoneProcess). Settings:
 * number (this phone's account), other (the account it deals with), peer (the other phone's
 * name, for signals).
 */
@RunWith(RobolectricTestRunner.class)
public class CallingPhones {
    static {
        // Sends Robolectric's log output to standard output, so the process playing the script
        // shows the app's logs.
        ShadowLog.stream = System.out;
    }

    /**
     * "I need help" on an OSBORN phone: the earlier helper is listed from ContactProvider and
     * asked. Once the helper accepts, this phone sends its device info and goes to the background
     * with its controlled session started; the helper stays in its helper history only.
     */
    @Test
    public void asksAnEarlierHelper() {
        Phone phone = new Phone("osborn");
        String helper = Phone.arg("other");
        ClientActivity client = openINeedHelp(phone, helper);
        View ask = awaitRowButton(phone, client, helper);
        // The tap waits until the helper phone has signalled "online". When the other number is
        // not signed in, the same row tap leads to the SMS invitation instead of a call.
        phone.awaitSignal(Phone.arg("peer"), "online");

        phone.tap(ask);
        RingingFragment ringing = (RingingFragment) phone.awaitFragment(client, "request");
        // On the asker's ringing screen only cancel is offered, and accept is hidden.
        assertEquals(View.VISIBLE, ringing.getView().findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, ringing.getView().findViewById(R.id.btn_accept).getVisibility());

        // The system setting "on_hand_in_hand" becomes non-zero once the controlled session has
        // started. The default 0 covers the case where the setting does not exist yet.
        phone.await("the controlled session", () ->
                Settings.System.getInt(phone.app().getContentResolver(), "on_hand_in_hand", 0) != 0);
        // After the helper accepts, the app starts an activity in CATEGORY_HOME to leave for the
        // background, so that must be the next activity started.
        Intent launcher = shadowOf(phone.app()).getNextStartedActivity();
        assertTrue("went to the launcher: " + launcher, launcher != null && launcher.hasCategory(Intent.CATEGORY_HOME));
        phone.goHome();
        assertTrue(RemoteAssistanceManager.getInstance().isRemoteConnected());
        // One provider row (the helper added in openINeedHelp) and no user rows: the asker keeps
        // the helper only in its helper history and records no one as helped.
        assertEquals(1, rows(phone, ContactMetaData.PROVIDER_URI));
        assertEquals(0, rows(phone, ContactMetaData.USER_URI));
        // Returns only after the helper signals "controlling", so this side's session stays up
        // while the helper checks its control screen.
        phone.awaitSignal(Phone.arg("peer"), "controlling");
    }

    /** A helper on the home screen accepts the call, then shows the control screen. */
    @Test
    public void acceptsTheCall() {
        Phone phone = new Phone("t2");
        phone.signUp(Phone.arg("number"));
        HomeActivity home = openHome(phone);
        // Tells the asker that this phone is online. The asker taps the helper's row only after
        // this signal.
        Phone.signal("online");

        RingingFragment ringing = (RingingFragment) phone.awaitFragment(home, "request");
        // digits() keeps only the digits, so different formatting compares equal: "+86-123" and
        // "86 123" both become "86123".
        assertEquals(digits(Phone.arg("other")), digits(Phone.text(ringing.getView().findViewById(R.id.name))));
        phone.tap(ringing.getView().findViewById(R.id.btn_accept));

        Fragment control = phone.awaitFragment(home, "control");
        assertTrue(control.getClass().getName(), control instanceof ControlOtherLocalFragment);
        // The control screen is told the asker is an OSBORN device, from the device info the asker
        // sends once the call is accepted.
        assertEquals(DeviceType.OSBORN, control.getArguments().getInt("device_type"));
        assertTrue(RemoteAssistanceManager.getInstance().isRemoteConnected());
        // The one helped is recorded as such.
        assertEquals(1, rows(phone, ContactMetaData.USER_URI));
        // Releases the asker, which waits for this signal before it ends.
        Phone.signal("controlling");
    }

    /** "I need help" asks the earlier helper, then cancels while the helper's phone rings. */
    @Test
    public void asksThenCancels() {
        Phone phone = new Phone("osborn");
        String helper = Phone.arg("other");
        ClientActivity client = openINeedHelp(phone, helper);
        View ask = awaitRowButton(phone, client, helper);
        phone.awaitSignal(Phone.arg("peer"), "online");
        phone.tap(ask);
        RingingFragment ringing = (RingingFragment) phone.awaitFragment(client, "request");
        // Cancels only after the helper reports that its phone is ringing, so the cancel reaches a
        // call already shown there.
        phone.awaitSignal(Phone.arg("peer"), "ringing");

        phone.tap(ringing.getView().findViewById(R.id.btn_cancel));
        // Cancel returns to the "main" fragment, removes the request fragment, and brings the
        // phone back to online, its idle state.
        assertTrue(phone.awaitFragment(client, "main") instanceof INeedHelpFragment);
        assertNull(client.getSupportFragmentManager().findFragmentByTag("request"));
        phone.await("idle", phone::isOnline);
        // Waits for the helper to confirm that its ringing screen has closed.
        phone.awaitSignal(Phone.arg("peer"), "cancelled");
    }

    /** A helper's phone rings until the caller cancels; the ringing screen closes. */
    @Test
    public void ringsUntilCancelled() {
        Phone phone = new Phone("t2");
        phone.signUp(Phone.arg("number"));
        HomeActivity home = openHome(phone);
        Phone.signal("online");
        // The incoming call shows under the "request" tag. Only then does this side signal
        // "ringing", which is what lets the asker cancel.
        phone.awaitFragment(home, "request");
        Phone.signal("ringing");

        // The cancel comes from the other process at an unknown moment, so this polls instead of
        // asserting.
        phone.await("the ringing screen to close",
                () -> home.getSupportFragmentManager().findFragmentByTag("request") == null);
        assertTrue(phone.awaitFragment(home, "main") instanceof HomeFragment);
        phone.await("idle", phone::isOnline);
        // The asker blocks on this signal, so both sides end with their screens idle.
        Phone.signal("cancelled");
    }

    /** A phone on its home screen is called by a stranger offering help, and rejects. */
    @Test
    public void rejectsTheCall() {
        Phone phone = new Phone("osborn");
        phone.signUp(Phone.arg("number"));
        HomeActivity home = openHome(phone);
        Phone.signal("online");

        RingingFragment ringing = (RingingFragment) phone.awaitFragment(home, "request");
        View view = ringing.getView();
        // The type_hint text marks an incoming offer of help. On the caller's side,
        // callsThroughALink shows issue_request_offer_help instead.
        assertEquals(phone.app().getString(R.string.accept_request_offer_help), Phone.text(view.findViewById(R.id.type_hint)));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tips).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_accept).getVisibility());
        // Rejects only after the caller shows its own ringing screen, so the decline reaches a
        // call that is in progress.
        phone.awaitSignal(Phone.arg("peer"), "ringing");
        phone.tap(view.findViewById(R.id.btn_reject));

        phone.awaitFragment(home, "main");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("request"));
        phone.await("idle", phone::isOnline);
        // The caller signals "declined" once it has seen the decline toast.
        phone.awaitSignal(Phone.arg("peer"), "declined");
    }

    /** A helper opens the handinhand:// link for a number, which calls it; the call is declined. */
    @Test
    public void callsThroughALink() {
        Phone phone = new Phone("t2");
        phone.signUp(Phone.arg("number"));
        // The link is opened only once the called phone is online, so a call is placed rather than
        // the offline phone offer of offersToPhoneAnOfflineNumber.
        phone.awaitSignal(Phone.arg("peer"), "online");
        HelperOtherActivity helper = phone.open(HelperOtherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("handinhand://help/" + Phone.arg("other"))));

        RingingFragment ringing = (RingingFragment) phone.awaitFragment(helper, "request");
        assertEquals(phone.app().getString(R.string.issue_request_offer_help),
                Phone.text(ringing.getView().findViewById(R.id.type_hint)));
        assertEquals(View.VISIBLE, ringing.getView().findViewById(R.id.btn_cancel).getVisibility());
        // Signals "ringing" once this side shows its request screen, which lets the called phone
        // reject.
        Phone.signal("ringing");

        String declined = phone.app().getString(R.string.cc_other_reject);
        // The decline shows as the cc_other_reject toast. After it the "main" HelpOtherFragment
        // returns and the phone is online again.
        phone.await("the decline", () -> declined.equals(phone.latestToast()));
        assertTrue(phone.awaitFragment(helper, "main") instanceof HelpOtherFragment);
        assertNull(helper.getSupportFragmentManager().findFragmentByTag("request"));
        assertTrue(phone.isOnline());
        Phone.signal("declined");
    }

    /**
     * "I need help" with the earlier helper offline: the SMS invitation is offered and sent
     * through the SIM, and its "sent" report shows on the helper's row.
     */
    @Test
    @Config(shadows = SmsRadio.class)
    public void invitesAnOfflineHelperBySms() {
        Phone phone = new Phone("osborn");
        String helper = Phone.arg("other");
        ClientActivity client = openINeedHelp(phone, helper);
        // The helper number is not signed in, so tapping its row button brings up the SMS
        // invitation dialog instead of a ringing screen.
        phone.tap(awaitRowButton(phone, client, helper));

        AlertDialog invitation = phone.awaitDialog("the SMS invitation");
        // The expected text pads the display name with one space on each side before formatting it
        // into send_help_msg_first_time, so any change in spacing fails the check.
        assertEquals(String.format(phone.app().getString(R.string.send_help_msg_first_time),
                " " + displayName(client, helper) + " "), shadowOf(invitation).getMessage().toString());
        phone.tap(invitation, DialogInterface.BUTTON_POSITIVE);

        // Takes the multipart SMS recorded by the shadowed SmsManager, whose destination must be
        // the helper's number.
        ShadowSmsManager.TextMultipartParams sms = phone.sendSms();
        assertEquals(helper, sms.getDestinationAddress());
        // The parts are joined before comparing, because a long text may be split into several
        // parts.
        assertEquals(phone.app().getString(R.string.requet_help_mms, Phone.arg("number")),
                String.join("", sms.getParts()));
        // A sent intent is attached, which is what produces the "sent" report below. No delivery
        // intents are requested.
        assertNotNull(sms.getSentIntents().get(0));
        assertNull(sms.getDeliveryIntents());
        String sent = phone.app().getString(R.string.sms_sent);
        // The row is looked up again on every poll, because the list may rebuild its rows. A null
        // row means the row is not on screen yet.
        phone.await("the sent report on the row", () -> {
            View row = row(client, helper);
            TextView tip = row == null ? null : (TextView) row.findViewById(R.id.sms_notify_tip);
            return tip != null && tip.isShown() && sent.contentEquals(tip.getText());
        });
        // The report on the row comes together with the send_help_sms_success toast.
        assertEquals(phone.app().getString(R.string.send_help_sms_success), phone.latestToast());
    }

    /**
     * "Help others" to a number that is not online, picked from the contacts: calling it by phone
     * is offered, once the phone permission the user first refused is granted in the settings.
     */
    @Test
    public void offersToPhoneAnOfflineNumber() {
        Phone phone = new Phone("t2");
        phone.signUp(Phone.arg("number"));
        // CALL_PHONE starts denied, so that the permission request and the settings path below
        // both run.
        shadowOf(phone.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        HomeActivity home = openHome(phone);
        phone.tap(home.findViewById(R.id.btn_offer_help));
        HelperOtherActivity helper = phone.openStarted(HelperOtherActivity.class);
        HelpOtherFragment help = (HelpOtherFragment) phone.awaitFragment(helper, "main");
        String other = Phone.arg("other");
        // Adds a contact whose number uses spaces where the account number has hyphens.
        PhoneContacts.install().add("Sam", other.replace('-', ' '));
        LabelEditor number = (LabelEditor) help.getView().findViewById(R.id.cc_input_mobile_number);
        phone.await("the number form", number::isShown);

        // The row's contact icon opens the contact picker; the contacts app answers with the
        // contact's phone row (the host's part), and the row takes the number, less its country code.
        phone.tap(number.findViewById(34079056));
        // The tap must start a pick for a result, asking for phone rows of the contacts provider.
        ShadowActivity.IntentForResult pick = shadowOf(helper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());
        // The picker answers with row 1 of the phone data table as the chosen contact.
        shadowOf(helper).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent()
                .setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 1)));
        // The editor keeps the number without its country code: for the other number "+86-123",
        // digits() gives "86123", and the editor must hold "123".
        phone.await("the picked number", () -> digits(other).equals("86" + number.getEditor().getText()));
        // Asking for help on an offline number leads to the permission request checked below.
        phone.tap(help.getView().findViewById(R.id.btn_help));

        // Offline: the call offer first needs CALL_PHONE, refused here, then granted in settings.
        phone.await("the phone permission request",
                () -> shadowOf(helper).getLastRequestedPermission() != null);
        // Refusing the request makes the app offer its settings page in a dialog, and accepting
        // that dialog starts the page for a result.
        phone.answerPermissionRequest(helper, false);
        phone.tap(phone.awaitDialog("the settings offer"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(helper).getNextStartedActivityForResult();
        assertNotNull(settings);
        // Grants CALL_PHONE before coming back from settings, as the user would on that page. The
        // result is RESULT_CANCELED, so the app has to check the permission again rather than rely
        // on the result code.
        shadowOf(phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(helper).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);

        // status_master_offline is formatted with one space before the display name, and the call
        // offer dialog must show exactly this text.
        String offer = String.format(phone.app().getString(R.string.status_master_offline),
                " " + displayName(helper, other));
        // Polls the latest dialog, since the offer appears only after the permission check that
        // follows the settings result.
        phone.await("the call offer", () -> phone.latestDialog() != null
                && offer.equals(shadowOf(phone.latestDialog()).getMessage().toString()));
        phone.tap(phone.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting starts ACTION_CALL to tel:other through the system, with no in-app call
        // started.
        Intent call = shadowOf(phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.fromParts("tel", other, null), call.getData());
        assertFalse(RemoteAssistanceManager.getInstance().isCalling());
    }

    /**
     * An offline helper invited by SMS calls back within minutes through the SMS's link: the call
     * is accepted without a tap, and the session starts.
     */
    @Test
    @Config(shadows = SmsRadio.class)
    public void invitesAndAutoAccepts() {
        Phone phone = new Phone("osborn");
        String helper = Phone.arg("other");
        ClientActivity client = openINeedHelp(phone, helper);
        phone.tap(awaitRowButton(phone, client, helper));
        phone.tap(phone.awaitDialog("the SMS invitation"), DialogInterface.BUTTON_POSITIVE);
        // Passes the whole SMS text to the helper process with the "invited" signal. The link
        // inside it is what the helper opens.
        Phone.signal("invited", String.join("", phone.sendSms().getParts()));

        RingingFragment ringing = (RingingFragment) phone.awaitFragment(client, "request");
        // There is no accept button, because this side accepts a call from the number it has just
        // invited without a tap.
        assertEquals(View.GONE, ringing.getView().findViewById(R.id.btn_accept).getVisibility());
        phone.await("the controlled session", () ->
                Settings.System.getInt(phone.app().getContentResolver(), "on_hand_in_hand", 0) != 0);
        // Stays up until the helper has reached its control screen.
        phone.awaitSignal(Phone.arg("peer"), "controlling");
    }

    /** The invited helper signs in and opens the link of the SMS, which calls the one who sent it. */
    @Test
    public void opensTheSmsLink() {
        Phone phone = new Phone("t2");
        // awaitSignal returns the payload of the signal, here the text of the invitation SMS.
        String sms = phone.awaitSignal(Phone.arg("peer"), "invited");
        Matcher link = Pattern.compile("https://\\S+").matcher(sms);
        assertTrue(sms, link.find());
        // Signs up only after the invitation has arrived, as an invited helper would.
        phone.signUp(Phone.arg("number"));
        HelperOtherActivity helper = phone.open(HelperOtherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));

        // Opening the link calls the asker and goes straight to the control screen, with no
        // ringing step on this side.
        assertTrue(phone.awaitFragment(helper, "control") instanceof ControlOtherLocalFragment);
        assertTrue(RemoteAssistanceManager.getInstance().isRemoteConnected());
        Phone.signal("controlling");
    }

    /** The home screen, once the phone is online. */
    private static HomeActivity openHome(Phone phone) {
        HomeActivity home = phone.open(HomeActivity.class, new Intent());
        // Returns only once the phone is online, because the scripts signal or tap on that
        // assumption.
        phone.await("online", phone::isOnline);
        return home;
    }

    /**
     * Signed up, with the helper left in the history by an earlier session: from the home screen,
     * once online, "I need help" opens ClientActivity.
     */
    private static ClientActivity openINeedHelp(Phone phone, String helper) {
        phone.signUp(Phone.arg("number"));
        // Adding the helper as a provider, with the number given for both arguments, is what gives
        // the history list its row.
        UserUtils.addProvider(phone.app(), helper, helper);
        HomeActivity home = openHome(phone);
        // The home fragment must be visible before its button is tapped.
        assertTrue(((HomeFragment) phone.awaitFragment(home, "main")).isVisible());
        phone.tap(home.findViewById(R.id.btn_request_help));
        ClientActivity client = phone.openStarted(ClientActivity.class);
        assertTrue(phone.awaitFragment(client, "main") instanceof INeedHelpFragment);
        return client;
    }

    /** How the app names this number (ContactCache, from the phone's contacts or the number). */
    private static String displayName(FragmentActivity activity, String number) {
        return ContactCache.getInstance().getContact(activity, number).getDisplayName();
    }

    private static int rows(Phone phone, Uri uri) {
        // Counts all rows with no selection. Try-with-resources closes the cursor even if getCount
        // throws.
        try (Cursor cursor = phone.app().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static String digits(String number) {
        // Removes every character that is not a digit, e.g. "+86-123" becomes "86123".
        return number.replaceAll("\\D", "");
    }

    /** The request button of the history row for this number, once the row is on screen. */
    private static View awaitRowButton(Phone phone, FragmentActivity activity, String number) {
        phone.await("a row for " + number, () -> row(activity, number) != null);
        // The row is looked up again after the wait, because the wait does not keep the view it
        // found.
        return row(activity, number).findViewById(R.id.btn_help);
    }

    /** The history list's row on screen for this number, or null. */
    private static View row(FragmentActivity activity, String number) {
        // The list belongs to the fragment tagged "main", so this works only while that fragment
        // has a view.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("main").getView()
                .findViewById(R.id.contact_list);
        // Only attached children are searched, so a row scrolled out of sight gives null. A row
        // matches when its button's tag equals the number and the button is shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.btn_help);
            if (button != null && number.equals(button.getTag()) && button.isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
