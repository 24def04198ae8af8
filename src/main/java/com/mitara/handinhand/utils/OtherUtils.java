/*
 * A set of stateless static helpers. They cover dp-to-pixel conversion, mapping the device color
 * feature string to a Constants.DeviceColor value, starting activities with custom transition
 * animations, and phone number normalization. Others wrap a type code and a Bundle into JSON sent
 * through RemoteAssistanceManager, briefly wake the screen, and load a country list resource into
 * a reverse-ordered map. The only shared data is the fixed color lookup table.
 * startActivityWithAnim falls back to startActivityWithPopAnim whenever the current activity
 * carries no forward-animation extra.
 */
package com.mitara.handinhand.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.RemoteAssistanceManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import mitara.util.config.Features;

public class OtherUtils {

    private static final String TAG = "OtherUtils";

    /**
     * applyDimension multiplies dp by density and the cast truncates, while dip2px adds 0.5 first
     * and so rounds. At density 1.5, 5 dp gives 7 here and 8 from dip2px.
     */
    public static int dp2px(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Lookup for the string returned by Features.getDeviceColor; "gintama" and "light-golden" map
     * to the same value. The table is filled once by an instance-initializer subclass of HashMap
     * and only read afterwards.
     */
    private static HashMap<String, Integer> sDeviceColors = new HashMap<String, Integer>() {
        {
            put("white", Constants.DeviceColor.WHITE);
            put("black", Constants.DeviceColor.BLACK);
            put("beige", Constants.DeviceColor.BEIGE);
            put("golden", Constants.DeviceColor.GOLDEN);
            put("steel", Constants.DeviceColor.STEEL);
            put("wine-red", Constants.DeviceColor.WINE_RED);
            put("copper-red", Constants.DeviceColor.COPPER_RED);
            put("light-golden", Constants.DeviceColor.LIGHT_GOLDEN);
            put("gintama", Constants.DeviceColor.LIGHT_GOLDEN);
            put("blue", Constants.DeviceColor.BLUE);
            put("pine-green", Constants.DeviceColor.PINE_GREEN);
        }
    };

    /**
     * A string missing from the table, including null since no null key is stored, gives WHITE.
     * Any exception from Features or the log call also gives WHITE.
     */
    public static int getDeviceColor() {
        try {
            String color = Features.getDeviceColor();
            LogUtil.d(TAG, color);
            Integer colorId = sDeviceColors.get(color);
            if (colorId == null) {
                return Constants.DeviceColor.WHITE;
            } else {
                return colorId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Constants.DeviceColor.WHITE;
    }

    /**
     * Only an Activity with a non-null launch intent can pass its animations on. If that intent
     * has no forward-animation extra, the pop animation is used instead. Otherwise, the
     * SmartisanApi animation pair (when it has exactly two ids) and the forward pair are copied
     * onto the new intent so the next screen can do the same, and the forward pair drives this
     * transition. A forward array of any other length is not copied and gives 0, 0, meaning no
     * custom animation.
     */
    public static void startActivityWithAnim(Context context, Intent intent) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent activityIntent = activity.getIntent();
            if (activityIntent != null) {
                final int[] resIds = (int[]) Utils.getIntentExtraSafe(activity.getIntent(),
                        SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID);
                final int[] forwardResIds = (int[]) Utils.getIntentExtraSafe(activity.getIntent(),
                        "mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID");
                if (forwardResIds == null) {
                    startActivityWithPopAnim(context, intent);
                } else {
                    if (resIds != null && resIds.length == 2) {
                        intent.putExtra(SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID, resIds);
                    }
                    int enterAnim = 0;
                    int exitAnim = 0;
                    if (forwardResIds.length == 2) {
                        enterAnim = forwardResIds[0];
                        exitAnim = forwardResIds[1];
                        intent.putExtra("mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID", forwardResIds);
                    }
                    // A request code of -1 means no result is delivered to onActivityResult.
                    activity.startActivityForResult(intent, -1);
                    activity.overridePendingTransition(enterAnim, exitAnim);
                }
                // Skips the fallback below, which would otherwise start the activity a second
                // time.
                return;
            }
        }
        startActivityWithPopAnim(context, intent);
    }

    public static void startActivityWithPopAnim(Context context, Intent intent) {
        startActivityWithPopAnim(context, intent, -1);
    }

    /**
     * With an Activity it starts for result using the given code and overrides the transition; any
     * other context just calls startActivity with no transition override. The two-argument
     * overload passes -1, so no result comes back.
     */
    public static void startActivityWithPopAnim(Context context, Intent intent, int requestCode) {
        // animation ids from the system framework resources
        intent.putExtra(SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID, new int[] {0, 33751041});
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(33751040, 33751046);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * A fresh SimpleDateFormat is built per call because that class is not thread-safe. It uses
     * the default locale and time zone, and milliseconds follow the seconds after a space.
     */
    public static String getTimeString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        return simpleDateFormat.format(new Date());
    }

    /**
     * Empty or null input is returned unchanged. The code prefix is stripped only when it is a
     * literal prefix, then all whitespace and hyphens are removed. For example "+1 555-0100" with
     * "+1" gives "5550100", while with "+44" it gives "+15550100".
     */
    public static String formatPhoneNumber(String number, String codePhoneNumber) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String formattedPhoneNumber = number;
        if (!TextUtils.isEmpty(codePhoneNumber) && number.startsWith(codePhoneNumber)) {
            formattedPhoneNumber = formattedPhoneNumber.substring(codePhoneNumber.length());
        }
        return formattedPhoneNumber.replaceAll("\\s*", "").replaceAll("-", "");
    }

    /**
     * A null context is silently ignored.
     */
    public static void setTaskPersist(Context context, boolean keepRunning) {
        if (context == null) {
            return;
        }
        SmartisanApi.setTaskPersist(context.getPackageManager(), context.getPackageName(), keepRunning);
    }

    public static void sendMessageToMaster(int type) {
        sendMessageToMaster(type, null);
    }

    public static void sendMessageToMaster(int type, Bundle bundle) {
        sendMessage(type, bundle, true);
    }

    public static void sendMessageToControlled(int type) {
        sendMessageToControlled(type, null);
    }

    public static void sendMessageToControlled(int type, Bundle bundle) {
        sendMessage(type, bundle, false);
    }

    /**
     * Builds one JSON object with message_type plus every Bundle entry and sends its text through
     * RemoteAssistanceManager. Bundle entries are put after message_type, so a Bundle key named
     * message_type replaces the type. A JSONException drops the whole message.
     */
    private static void sendMessage(int type, Bundle bundle, boolean toMaster) {
        try {
            JSONObject object = new JSONObject();
            object.put("message_type", type);
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    object.put(key, bundle.get(key));
                }
            }
            RemoteAssistanceManager.getInstance().sendString(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void wakeUp(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        // briefly turns the screen on (dim)
        int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(flags, "HandInHand");
        // The screen wakes on acquire because of ACQUIRE_CAUSES_WAKEUP; releasing at once means
        // the lock is never held past this call.
        wakeLock.acquire();
        wakeLock.release();
    }

    /**
     * Each array item is split on ';', with field 1 as the key and field 0 as the value, so "A;x"
     * becomes x mapped to A. A later item with the same field 1 replaces an earlier one. A null
     * application context gives an empty map.
     */
    public static Map<String, String> loadCountryNameCode(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return Collections.emptyMap();
        }
        Resources res = appContext.getResources();
        final String[] countryLists = res.getStringArray(R.array.countries_name_code);

        // Compares rhs to lhs, so the keys iterate in descending order.
        TreeMap<String, String> treeMap = new TreeMap<String, String>(new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                if (rhs == null) return 1;
                return rhs.compareTo(lhs);
            }
        });

        for (String item : countryLists) {
            String[] split = item.split(";");
            treeMap.put(split[1], split[0]);
        }

        return treeMap;
    }

}
