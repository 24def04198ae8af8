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
        setClickable(true);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            setBackgroundResource(value.resourceId);
        }

        mTitle = addTitle(this);
        mText = new TextView(context);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mText.setText("\u203a");
    }

    /**
     * Lays out a settings row, SettingItemSwitch's too, and adds its title on the left.
     */
    static TextView addTitle(LinearLayout row) {
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        float density = row.getResources().getDisplayMetrics().density;
        row.setMinimumHeight((int) (56 * density));
        row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        TextView title = new TextView(row.getContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return title;
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }
}
