// Stand-in for the maker's platform SDK class mitara.widget.SettingItemText: the ROM's settings
// row with a title on the left and a text on the right (here the "more" arrow), opening more
// settings when clicked. The title TextView sits in the field mTitle, which callers read by
// reflection. Children are made in code.
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingItemText extends LinearLayout {
    private TextView mTitle;
    private TextView mText;

    public SettingItemText(Context context) {
        this(context, null);
    }

    public SettingItemText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (56 * density));
        setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        setClickable(true);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            setBackgroundResource(value.resourceId);
        }

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mText = new TextView(context);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mText.setText("\u203a");
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }
}
