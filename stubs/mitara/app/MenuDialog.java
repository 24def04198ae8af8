// Stand-in for the maker's platform SDK class mitara.app.MenuDialog: the ROM's confirm menu that
// rises from the bottom, a title over a positive button (optionally red, for destructive actions)
// and a negative button. A tap on a button runs its listener and dismisses the menu. Views are
// made in code.
package mitara.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuDialog extends Dialog {
    private final TextView mTitle;
    private final Button mPositive;
    private final Button mNegative;
    private final Drawable mPositiveBackground;
    private final ColorStateList mPositiveColors;

    public MenuDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitle.setPadding(0, 0, 0, pad);
        mTitle.setVisibility(View.GONE);
        content.addView(mTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPositive = new Button(context);
        mPositive.setVisibility(View.GONE);
        mPositiveBackground = mPositive.getBackground();
        mPositiveColors = mPositive.getTextColors();
        content.addView(mPositive, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mNegative = new Button(context);
        mNegative.setVisibility(View.GONE);
        content.addView(mNegative, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    /** true draws the positive button red, for a destructive action. */
    public void setPositiveRedBg(boolean red) {
        if (red) {
            mPositive.setBackgroundColor(0xffe53935);
            mPositive.setTextColor(0xffffffff);
        } else {
            mPositive.setBackground(mPositiveBackground);
            mPositive.setTextColor(mPositiveColors);
        }
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(mPositive, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(mNegative, textId, listener);
    }

    private void setButton(Button button, int textId, final View.OnClickListener listener) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }
}
