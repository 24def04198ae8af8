/*
 * Builds SmartisanProgressDialog instances that show a message resource; the shorter overloads
 * fill in defaults and all end in the four-argument version.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.content.DialogInterface;

import mitara.app.SmartisanProgressDialog;

public class SmartisanProgressDialogFactory {

    public static SmartisanProgressDialog createProgressDialog(Context context, int id) {
        return createProgressDialog(context, id, null);
    }

    /**
     * Cancelable defaults to true in this overload.
     */
    public static SmartisanProgressDialog createProgressDialog(Context context, int id,
            DialogInterface.OnCancelListener onCancelListener) {
        return createProgressDialog(context, id, true, onCancelListener);
    }

    /**
     * traceable is passed on as the cancelable flag, with no cancel listener.
     */
    public static SmartisanProgressDialog createProgressDialog(Context context, int id,
            boolean traceable) {
        return createProgressDialog(context, id, traceable, null);
    }

    public static SmartisanProgressDialog createProgressDialog(Context context, int id,
            boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        SmartisanProgressDialog progressDialog = new SmartisanProgressDialog(context);
        progressDialog.setMessage(id);
        progressDialog.setCancelable(cancelable);
        // Touching outside never dismisses the dialog, so when it is cancelable only the back key
        // cancels it and fires the listener.
        progressDialog.setCanceledOnTouchOutside(false);
        if (onCancelListener != null) {
            progressDialog.setOnCancelListener(onCancelListener);
        }
        return progressDialog;
    }
}
