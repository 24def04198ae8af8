/*
 * Static helpers used across the app: vibration and keyboard control, contact lookup and photo
 * loading, phone number formatting, validation and digit filtering, call-state listener
 * registration, starting and stopping ForegroundService and HomeActivity, verification code
 * extraction from SMS text, and access to Bundle and Intent extras. The class has no fields.
 * Shared state lives in default SharedPreferences, where recordSendMessageTimeStamp writes the
 * sender and time that isJustSendSms later reads. Paired calls must match: initPhoneListener with
 * unlistenPhoneListener, and the feature-phone-mode receiver register call with its unregister
 * call, both made on the application context.
 */
package com.mitara.handinhand.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.ForegroundService;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.business.webrtc.P2PManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Vibrates for 100 ms, and does nothing when the activity is null or finishing, so late
     * callbacks can call it.
     */
    public static void vibratorPhone(Activity curActivity) {
        if (curActivity != null && !curActivity.isFinishing()) {
            Vibrator vibrator = (Vibrator) curActivity
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(100);
            }
        }
    }

    /**
     * Uses the top edge of the window's visible display frame as the status bar height;
     * curActivity must not be null.
     */
    public static int getStatusBarHeight(Activity curActivity) {
        Rect frame = new Rect();
        curActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Picks a background by device (0, 1 or 2) and theme: theme 2 gives the black variant, and
     * theme 3 gives beige only for device 1. Any other pair falls back to the white variant of its
     * device, and an unknown device keeps u1_white; e.g. device 0 with theme 3 gives t1_white.
     */
    public static Drawable getDeviceBackgroundDrawable(Context context, int device, int theme) {
        int backgroundResId = R.drawable.u1_white;
        if (0 == device) {
            backgroundResId = theme == 2 ? R.drawable.t1_black : R.drawable.t1_white;
        } else if (1 == device) {
            if (theme == 2) {
                backgroundResId = R.drawable.u1_black;
            } else if (theme == 3) {
                backgroundResId = R.drawable.u1_beige;
            }
        } else if (2 == device) {
            backgroundResId = theme == 2 ? R.drawable.t2_black : R.drawable.t2_white;
        }

        return context.getResources().getDrawable(backgroundResId);
    }

    public static boolean isPhoneNumberInContact(Context context, String phoneNumber) {
        if (context == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        // The number is URI-encoded because it can contain '+' or spaces, which would otherwise
        // break the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { "display_name" }, null, null, null);
            // Any matching row counts as a contact. Query errors and a null cursor both give
            // false, and the finally block closes the cursor on every path.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String formatPhoneNumber(String number) {
        Locale locale = Locale.getDefault();
        // Formats for the country of the default locale; formatNumber returns null when it cannot
        // format, and that null is passed through.
        String formattedNumber = PhoneNumberUtils.formatNumber(number, locale.getCountry());
        // Turns the hyphen after the +86 country code into a space, e.g. "+86-138..." becomes "+86
        // 138...".
        if(formattedNumber != null && formattedNumber.startsWith("+86-")) {
            formattedNumber = formattedNumber.replace("+86-","+86 ");
        }
        return formattedNumber;
    }

    /**
     * Registers for call-state changes only; to stop the callbacks, unlistenPhoneListener must get
     * the same listener object.
     */
    public static void initPhoneListener(Context context, PhoneStateListener listener) {
        if (context == null) {
            return;
        }

        TelephonyManager telephonyManager = TelephoneyHelper.getInstance().getTelephonyManager(context);
        if (telephonyManager != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public static void unlistenPhoneListener(Context context, PhoneStateListener listener) {
        if (context == null) {
            return;
        }

        TelephonyManager telephonyManager = TelephoneyHelper.getInstance().getTelephonyManager(context);
        if (telephonyManager != null) {
            // LISTEN_NONE removes every event subscription of this listener.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Same as the five-argument version with isMessageTicker false.
     */
    public static void startForegroundService(Context context, int pendingType, CharSequence title, CharSequence message) {
        startForegroundService(context, pendingType, title, message, false);
    }

    public static void startForegroundService(Context context, int pendingType, CharSequence title, CharSequence message, boolean isMessageTicker) {
        LogUtil.d("startForegroundService context = " + context +", pendingType = " + pendingType + ", message = " + message);
        // The values travel as intent extras. Each startService call delivers a new intent to a
        // service that is already running rather than starting a second one.
        Intent intent = new Intent(context, ForegroundService.class);
        intent.putExtra("pending_type", pendingType);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("is_message_ticker", isMessageTicker);
        context.startService(intent);
    }

    public static void stopForegroundService(Context context) {
        context.stopService(new Intent(context, ForegroundService.class));
    }

    // True only between 2015-12-29 00:00:00 and 2016-01-06 00:00:00 (Asia/Shanghai).
    public static boolean isProductLauncher() {
        // The current time is read before any field changes, because the set calls below reuse
        // this same calendar to build the bounds.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        long nowMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, 11);  //月份0-11
        calendar.set(Calendar.DAY_OF_MONTH, 29);
        calendar.set(Calendar.HOUR_OF_DAY, 0);  // 2015-12-29, 00:00:00
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startDate = calendar.getTimeInMillis();
        // Only year, month and day change, so the end bound keeps the midnight time set above. The
        // millisecond field is never reset, so both bounds carry the current millisecond, and both
        // bounds are exclusive.
        calendar.set(Calendar.YEAR, 2016);
        calendar.set(Calendar.MONTH, 0);  //月份0-11
        calendar.set(Calendar.DAY_OF_MONTH, 6);  // 2016-01-06
        long endDate = calendar.getTimeInMillis();
        return nowMillis > startDate && nowMillis < endDate;
    }

    /**
     * Rounds a millisecond span up to whole minutes: 61000 ms is 1.017 minutes and gives 2, an
     * exact 60000 gives 1, and equal times give 0. A negative span rounds toward zero, so -30000
     * gives 0.
     */
    public static int getMinuteDiff(long startTime, long endTime) {
        double diffTime = endTime - startTime;
        //end - start: seconds
        diffTime /= 1000.0;
        //end - start: minutes
        diffTime /= 60.0;
        //math.ceil, then round to int
        return Double.valueOf(Math.ceil(diffTime)).intValue();
    }

    public static void hideKeyBoard(Context context, View et) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the input method is active and a view supplies the window token; with a
        // null view nothing happens.
        if (imm != null && imm.isActive() && et != null) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText et) {
        if (et != null) {
            // Focus is requested first so the input method attaches to this field before
            // showSoftInput asks it to show.
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) et.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(et, 0);
            }
        }
    }

    public static String getLanguage() {
        // Joins language and country with a hyphen, e.g. "en-US"; a locale without a country gives
        // "en-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * matches() needs the whole string to match, so each pattern is in effect anchored at both
     * ends. For "+86" the number must be 11 digits starting with 1 and then 3 to 9 (13800000000
     * passes, 12000000000 fails). For "+1" it must be exactly 10 digits. Any other code accepts
     * one or more digits, and an empty number fails.
     */
    public static boolean checkPhoneNumberByCountryCode(String countryCode, String phoneNumber) {
        String pattern;
        if ("+86".equals(countryCode)) {
            pattern = "^1(3|4|5|6|7|8|9)\\d{9}";
        } else if ("+1".equals(countryCode)) {
            pattern = "[0-9]{10}";
        } else {
            pattern = "^\\d+";
        }
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    public static String getDynamicPassword(String inMessage, boolean isZhLanguage) {
        String strPattern;
        String strPass = "";
        // For Chinese messages, lookaheads require three fixed phrases and a run of at least four
        // letters or digits, in any order. All of them must sit on one line, since '.' stops at a
        // line break. Group 1 is the first such run after the match start.
        if (isZhLanguage) {
            strPattern = "(?=.*?【锤子科技】)(?=.*?远程协助)(?=.*?验证码)(?=.*?([A-Za-z0-9]{4,}))";
        } else {
            // For other languages, [\S\s]* spans line breaks, so the code line can sit anywhere in
            // the message. On that line a fixed marker word must come before "pin is" and another
            // after the code. Greedy .* picks the last "pin is" on the line, and the code is the
            // whole run of letters or digits after it.
            strPattern = "^[\\S\\s]*Smartisan.*pin is ([A-Za-z0-9]{4,}).*HandinHand[\\S\\s]*$";
        }
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(inMessage);
        // With no match the empty string is returned, so callers can test for length zero.
        if (m.find()) {
            strPass = m.group(1);
        }
        return strPass;
    }

    public static void startHomeActivity(Context context, boolean isUpdateRestart) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets a non-activity context such as a service start the activity.
        // RESET_TASK_IF_NEEDED brings an existing task forward as a launcher start would.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The update_success extra is added only for a restart after an update; otherwise it is
        // absent rather than false.
        if (isUpdateRestart) {
            intent.putExtra("update_success", true);
        }
        context.startActivity(intent);
    }

    /**
     * A null answer means this side ended the session and shows the self-disconnect text. A remote
     * hang-up shows the tip prefix before its text, and a lost signal shows the
     * unexpected-disconnect text. Any other answer shows no toast, which resId -1 marks.
     */
    public static void showDisconnectedToast(Context context, P2PManager.P2PManagerCallback.RemoteAnswer answer) {
        int resId;
        if (answer != null) {
            switch (answer) {
                case REMOTE_DISCONNECTED_BY_OTHER:
                    resId = R.string.disconnected_by_remote;
                    break;
                case REMOTE_DISCONNECTED_NO_SIGNAL:
                    resId = R.string.disconnected_unexpectedly;
                    break;
                default:
                    resId = -1;
                    break;
            }
        } else {
            resId = R.string.disconnected_by_self;
        }
        if (resId != -1) {
            StringBuilder sb = new StringBuilder();
            if (answer == P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DISCONNECTED_BY_OTHER) {
                sb.append(context.getString(R.string.tip_prefix));
            }
            sb.append(context.getString(resId));
            UINotifyUtils.showToast(sb.toString());
        }
    }

    public static void startActivityWithAnimExtra(Context context, Intent intent) {
        startActivityWithAnimExtra(context, intent, -1);
    }

    public static void startActivityWithAnimExtra(Context context, Intent intent, int requestCode) {
        // The animation extra is added before the branch, so both launch paths carry it.
        intent.putExtra(SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID,
                new int[] { 0, 33751041 });

        // From an activity, startActivityForResult is used so the pending transition can be
        // overridden right after. The default request code -1 means no result comes back. Other
        // contexts start the intent plainly, with no transition override.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(33751040, 33751046);
        } else {
            context.startActivity(intent);
        }
    }

    public static String filterNumber(String input) {
        // Null stays null; otherwise the whole string is filtered.
        if (input == null) {
            return null;
        }
        return filterNumber(input, 0, input.length());
    }

    /**
     * Keeps only ASCII digits from source[start, end), e.g. "+86 138-0000" gives "861380000";
     * signs, spaces and digits of other scripts are dropped. The range must lie within source.
     */
    public static String filterNumber(CharSequence source, int start, int end) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * True only when recordSendMessageTimeStamp stored the same sender, the stored time is
     * positive, and less than Constants.AUTO_ACCEPT_TIME_OUT has passed since. With nothing
     * recorded the time defaults to 0 and the result is false. senderNumber must not be null.
     */
    public static boolean isJustSendSms(Context context, String senderNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String lastSenderNumber = prefs.getString("last_sms_provider", null);
        final long lastSmsTime = prefs.getLong("last_sms_time", 0);
        final long current = System.currentTimeMillis();
        return !(!senderNumber.equals(lastSenderNumber)
                || lastSmsTime <= 0 || (current - lastSmsTime) >= Constants.AUTO_ACCEPT_TIME_OUT);
    }

    public static void recordSendMessageTimeStamp(Context context, String senderNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Both keys are written in one editor so isJustSendSms sees a sender and time that belong
        // together; apply() saves in the background without blocking.
        editor.putLong("last_sms_time", System.currentTimeMillis());
        editor.putString("last_sms_provider", senderNumber);
        editor.apply();
    }

    /**
     * Loads a contact's photo by contact ID, asking for the high-resolution version when one
     * exists.
     */
    public static Drawable getPhoto(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        byte[] photo = null;
        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                uri,
                true);
        try {
            if (is != null) {
                // The stream is read to its end, whatever available() reports and however many
                // reads it takes. An empty stream gives null.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                if (out.size() <= 0) {
                    return null;
                }
                photo = out.toByteArray();
            }
        } catch (IOException e) {
            // ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Null when there is no photo stream, the stream is empty or a read fails; the finally
        // block above has already closed the stream.
        if (photo == null) {
            return null;
        }
        // decodeByteArray returns null for bytes it cannot decode, and that null bitmap is still
        // wrapped in a drawable.
        Bitmap bm = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        return new BitmapDrawable(context.getResources(), bm);
    }

    /**
     * Closes and swallows any exception, including the NullPointerException a null argument
     * raises.
     */
    public static void closeSilently(Closeable c) {
        try {
            c.close();
        } catch (Exception e) {
            // ignore
        }
    }

    public static void registerFeaturePhoneModeReceiver(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            IntentFilter modeFilter = new IntentFilter("android.os.action.FEATURE_PHONE_MODE_CHANGED");
            // Registered on the application context so the receiver is not tied to the caller's
            // lifetime; unregisterFeaturePhoneModeReceiver uses that same context, so the pair
            // matches.
            context.getApplicationContext().registerReceiver(receiver, modeFilter);
        }
    }

    public static void unregisterFeaturePhoneModeReceiver(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    public static boolean checkIfLowerPowerMode(Context context) {
        if (context != null) {
            // Reads the global "low_power" setting. A missing value counts as 0, and only the
            // value 1 means low power mode.
            int lowerPowerMode = Settings.Global.getInt(context.getContentResolver(), "low_power", 0);
            return lowerPowerMode == 1;
        }
        return false;
    }

    public static <T> T getIntentExtraSafe(Intent intent, String key) {
        // Same as the three-argument version with a null default.
        return getIntentExtraSafe(intent, key, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getIntentExtraSafe(Intent intent, String key, T objDefault) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The generic cast is erased at runtime, so no type check happens here; a mismatch
                // shows up where the caller uses the result. A stored null gives the default, as a
                // missing key does.
                T obj = (T) extras.get(key);
                if (obj != null) {
                    return obj;
                }
            }
            return objDefault;
        } catch (Exception e) {
            // A null intent lands here as a NullPointerException and also yields objDefault.
            e.printStackTrace();
        }
        return objDefault;
    }

    @SuppressWarnings("unchecked")
    public static <T> void putExtraValueSafe(Bundle bundle, String key, T object) {
        if (bundle == null) {
            return;
        }
        try {
            // The checks run in this order, and each stores the value with its matching typed put
            // call. A null object matches none of them and falls to the else branch.
            if (object instanceof Integer) {
                bundle.putInt(key, (Integer) object);
            } else if (object instanceof String) {
                bundle.putString(key, (String) object);
            } else if (object instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) object);
            } else if (object instanceof Long) {
                bundle.putLong(key, (Long) object);
            } else if (object instanceof Float) {
                bundle.putFloat(key, (Float) object);
            } else if (object instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) object);
            } else {
                // The throw is caught just below and only printed, so an unsupported type or a
                // null leaves the bundle unchanged instead of failing the caller.
                throw new RuntimeException("当前的数据类型，不支持putIntentExtrasSafe，需要你写一个【else if】 添加进来。" + object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putIntentExtrasSafe(Intent intent, Bundle extras) {
        // A null intent or null extras is a no-op, and exceptions from the copy are printed, not
        // thrown.
        if (intent == null || extras == null) {
            return;
        }
        try {
            intent.putExtras(extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
