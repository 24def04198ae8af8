// Stand-in for the maker's platform SDK class mitara.app.SmartisanProgressDialog: the ROM's
// waiting dialog, a spinning progress indicator beside a message. Views are made in code.
package mitara.app;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SmartisanProgressDialog extends Dialog {
    private final TextView mMessage;

    public SmartisanProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        content.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMessage = new TextView(context);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessage.setPadding(pad, 0, 0, 0);
        content.addView(mMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
    }

    public void setMessage(int messageId) {
        mMessage.setText(messageId);
    }
}
