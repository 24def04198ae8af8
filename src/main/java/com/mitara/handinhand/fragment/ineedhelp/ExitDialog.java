/*
 * Builds a light-themed alert dialog that asks about stopping the service, titled with the app
 * name. Cancelling it only records a tracking event. Its window is given a non-default type and
 * flags before it is shown.
 */
package com.mitara.handinhand.fragment.ineedhelp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.WindowManager;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.TrackerUtils;

public class ExitDialog extends AlertDialog {

	/**
	 * Protected, so only this package or subclasses can create it; init runs after super so
	 * getContext and getWindow are ready.
	 */
	protected ExitDialog(Context context) {
		super(context, THEME_DEVICE_DEFAULT_LIGHT);
		init();
	}

	private void init() {
		setMessage(getContext().getText(R.string.cc_stop_service));
		setTitle(getContext().getText(R.string.app_name));
		setCancelable(true);
		// No buttons are added here, so callers must attach their own through setButton before
		// showing the dialog.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TrackerUtils.onClickOncePerDayByPhone("click_cancel_floatting_view");
			}
		});

		// Make the dialog higher in the window hierarchy
		getWindow().setType(2026);
		final WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
		attrs.type = 2026;
		attrs.privateFlags = 2097152;
		getWindow().setAttributes(attrs);
	}

	/**
	 * Both setButton overrides only delegate to AlertDialog and add no behaviour.
	 */
	@Override
	public void setButton(int whichButton, CharSequence text, Message msg) {
		super.setButton(whichButton, text, msg);
	}

	@Override
	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		super.setButton(whichButton, text, listener);
	}
}
