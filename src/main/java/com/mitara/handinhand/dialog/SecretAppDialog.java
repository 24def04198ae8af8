/*
 * Shows a dialog about launching an app that the user cannot dismiss by tapping outside or
 * pressing Back, in one of two modes chosen at construction. In provider mode it shows a message
 * naming the app and a cancel button. In controlled mode it counts down three minutes and rewrites
 * the message every second while the negative button stays disabled. When the countdown ends it
 * enables that button under a new label. In both modes the negative button only calls the
 * registered SecretAppCancelListener, if there is one.
 */
package com.mitara.handinhand.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.LogUtil;

public class SecretAppDialog extends AlertDialog {

    private static final String TAG = "SecretAppDialog";
    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    private final static long COUNT_DOWN_TIME = 3 * 60 * 1000;
    private Context mContext;
    private String mAppName;
    private boolean mIsControlledLaunch;
    private CountDownTimer mCountDownTimer;

    public interface SecretAppCancelListener {
        void onCancel();
    }

    private SecretAppCancelListener mSecretAppCancelListener;
    private OnClickListener mOnNegativeClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSecretAppCancelListener != null) {
                mSecretAppCancelListener.onCancel();
            }
        }
    };

    public SecretAppDialog(Context context, String appName, boolean isControlledLaunch) {
        super(context, THEME_DEVICE_DEFAULT_LIGHT);
        mContext = context;
        mAppName = appName;
        mIsControlledLaunch = isControlledLaunch;
        init();
    }

    private void init() {
        setTitle(R.string.app_name);
        if (mIsControlledLaunch) {
            initControlledLaunch();
        } else {
            initProviderLaunch();
        }
        // Together with setCancelable(false), the user cannot close the dialog by tapping outside
        // it or pressing Back.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initProviderLaunch() {
        setMessage(mContext.getResources().getString(R.string.secret_app_message_provider, mAppName));
        setNegativeButton(R.string.secret_app_cancel);
    }

    private void initControlledLaunch() {
        // Sets the starting text for the full 180000 ms, which reads as 3 minutes and 0 seconds,
        // before the first tick arrives.
        updateCountDownText(COUNT_DOWN_TIME);
        setNegativeButton(R.string.secret_app_wait);
    }

    @Override
    public void show() {
        super.show();
        // The countdown starts after super.show() because the button it disables is created while
        // the dialog is being shown.
        if (mIsControlledLaunch) {
            startCountDown();
        }
    }

    private void startCountDown() {
        // android.R.id.button2 is the AlertDialog's negative button; it stays disabled until
        // onFinish runs.
        findViewById(android.R.id.button2).setEnabled(false);
        // Ticks every 1000 ms and passes the milliseconds left to updateCountDownText.
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_TIME, 1000) {
            @Override
            public void onTick(long remainingTime) {
                updateCountDownText(remainingTime);
            }

            @Override
            public void onFinish() {
                showCountOver();

            }
        }.start();
        // Stops the timer if the dialog is dismissed before the three minutes are up.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
            }
        });
    }

    private void updateCountDownText(long remainingTime) {
        LogUtil.d(TAG,"updateCountDownText remainingTime = " + remainingTime);
        // Example: 125000 ms gives 125 s, which is minute 2 and second 5. Under one minute only
        // the seconds string is used, so 45000 ms gives 45.
        long time = remainingTime / 1000;
        int minute = Long.valueOf(time / 60).intValue();
        int second = Long.valueOf(time % 60).intValue();
        String message;
        if (minute == 0) {
            message = mContext.getResources().getString(R.string.secret_app_count_down_second, second);
        } else {
            message = mContext.getResources().getString(R.string.secret_app_count_down, minute, second);
        }
        setMessage(message);
    }

    private void showCountOver() {
        Button button = (Button) findViewById(android.R.id.button2);
        button.setEnabled(true);
        button.setText(R.string.secret_app_cancel_app);
        setMessage(mContext.getResources().getString(R.string.secret_app_count_down_over));
    }

    private void setNegativeButton(int stringResId) {
        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(stringResId),
                mOnNegativeClickListener);
    }

    public void setSecretAppCancelListener(SecretAppCancelListener listener) {
        mSecretAppCancelListener = listener;
    }
}
