/*
 * Foreground service that keeps a single notification up and rebuilds it from the extras of each
 * start command. The pending type chooses what tapping the notification opens, and the title and
 * message fill its text. The ticker flag chooses which of those two is used as the ticker. A fixed
 * id is passed to every startForeground call, so a new start command replaces the notification
 * instead of adding another.
 */
package com.mitara.handinhand.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Utils;

public class ForegroundService extends Service {
    private static final String TAG = "ForegroundService";
    public static final String DATA_KEY_IS_MESSAGE_TICKER = "is_message_ticker";
    public static final String DATA_KEY_PENDING_TYPE = "pending_type";
    public static final String DATA_KEY_TITLE = "title";
    public static final String DATA_KEY_MESSAGE = "message";
    /**
     * Shared by both startForeground calls, so repeated starts update one notification.
     */
    private static final int NOTIFICATION_ID = 0x100;
    /**
     * Values read from DATA_KEY_PENDING_TYPE; an unknown value opens HomeActivity, just like
     * PENDING_TYPE_HOME.
     */
    public static final int PENDING_TYPE_PROVIDER = 1;
    public static final int PENDING_TYPE_HOME = 2;
    public static final int PENDING_TYPE_CONTROLLED = 3;
    public static final int PENDING_TYPE_CONTROLLED_EXIT = 4;
    public static final int PENDING_TYPE_NETWORK_SETTING = 5;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand intent = " + intent);
        // A sticky service restarted by the system receives a null intent, which has no extras to
        // build from, so the service stops itself.
        if (intent == null) {
            stopSelf(startId);
            return START_STICKY;
        }
        final boolean tickerMessage = Utils.getIntentExtraSafe(intent, DATA_KEY_IS_MESSAGE_TICKER, false);
        // A missing type defaults to provider; for example, an intent carrying only a title opens
        // HelperOtherActivity.
        final int type = Utils.getIntentExtraSafe(intent, DATA_KEY_PENDING_TYPE, PENDING_TYPE_PROVIDER);
        PendingIntent contentIntent;
        switch (type) {
            case PENDING_TYPE_PROVIDER:
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HelperOtherActivity.class), 0);
                break;
            case PENDING_TYPE_CONTROLLED:
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ClientActivity.class), 0);
                break;
            case PENDING_TYPE_CONTROLLED_EXIT:
                // The exit type sends a broadcast instead of opening an activity, and setPackage
                // keeps it inside this app.
                contentIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.mitara.handinhand.ACTION_EXIT_DIALOG_SHOW").setPackage(getPackageName()), 0);
                break;
            case PENDING_TYPE_HOME:
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);
                break;
            case PENDING_TYPE_NETWORK_SETTING:
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NetworkSettingsActivity.class), 0);
                break;
            default:
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);
                break;
        }
        // Either may be null; an empty or null message leaves out the content text.
        final CharSequence title = (CharSequence) Utils.getIntentExtraSafe(intent, DATA_KEY_TITLE);
        final CharSequence message = (CharSequence) Utils.getIntentExtraSafe(intent, DATA_KEY_MESSAGE);
        // Android O and later need a channel, and recreating one with an existing id is allowed,
        // so this runs on every start with the lowest importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName();
            String channleName = getPackageName() + ForegroundService.class.getSimpleName();
            NotificationChannel channel = new NotificationChannel(channelId, channleName, NotificationManager.IMPORTANCE_NONE);
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            // The ticker shows the message when the flag is set, otherwise the title.
            builder.setSmallIcon(R.drawable.cc_icon)
                    .setTicker(tickerMessage ? message : title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setContentTitle(title);
            if (!TextUtils.isEmpty(message)) {
                builder.setContentText(message);
            }
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            // Earlier versions use the framework builder, which needs no channel; the content
            // matches the branch above.
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.cc_icon)
                    .setTicker(tickerMessage ? message : title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setContentTitle(title);
            if (!TextUtils.isEmpty(message)) {
                builder.setContentText(message);
            }
            startForeground(NOTIFICATION_ID, builder.build());
        }
        LogUtil.d(TAG, "startConnectedService");
        // The system may recreate the service after killing it, redelivering the null intent
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the notification as the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
