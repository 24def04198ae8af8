/*
 * Shows a reminder dialog that asks the user to agree or disagree, and passes each choice on to
 * listeners the caller supplies. Agreeing first stores false under "is_show_network_permission" in
 * the default shared preferences, then calls the positive listener. Both the disagree button and
 * cancelling the dialog reach the negative listener. An internal dismiss listener is installed
 * once through the superclass; it clears the shown flag before any dismiss listener the caller
 * supplied runs.
 */
package com.mitara.handinhand.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mitara.handinhand.R;

public class NetworkPermissionDialog extends AlertDialog {

    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * True from show() until the dialog is dismissed; read through isShown().
     */
    private boolean mIsShown = false;
    private TextView mMessage;

    public NetworkPermissionDialog(Context context, int theme) {
        super(context, theme);
        if (context instanceof Activity) {
            // Ties the dialog to the activity that created it when the context passed in is an
            // Activity.
            setOwnerActivity((Activity) context);
        }
        init();
    }

    private void init() {
        setTitle(R.string.reminder);
        setCanceledOnTouchOutside(false);

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.agree),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(getContext());
                        //never shown again
                        defaultSharedPreferences.edit().putBoolean("is_show_network_permission",
                                false).commit();
                        // The positive listener must be set before this button is tapped; it
                        // receives this dialog and the button code.
                        mPositiveListener.onClick(dialog, which);
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.disagree),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNegativeListener.onClick(dialog, which);
                    }
                });


        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_network_permission,
                null);
        mMessage = (TextView) view.findViewById(R.id.message);

        // Registered through super so that the override below, which only stores the caller's
        // listener, cannot replace it.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsShown = false;
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(NetworkPermissionDialog.this);
                }
            }
        });
        setView(view);
    }


    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        // The listener is stored, not installed, so the internal listener stays in place and calls
        // this one after clearing mIsShown.
        mDismissListener = onDismissListener;
    }

    @Override
    public void show() {
        mIsShown = true;
        super.show();
    }

    public boolean isShown() {
        return mIsShown;
    }

    public void setNegativeButtonListener(final DialogInterface.OnClickListener negativeListener) {
        mNegativeListener = negativeListener;
        // Cancelling, for example with Back, is reported to the listener given here as a negative
        // choice with which set to 0.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null) {
                    negativeListener.onClick(NetworkPermissionDialog.this,0);
                }
            }
        });
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener positiveListener) {
        mPositiveListener = positiveListener;
    }

}
