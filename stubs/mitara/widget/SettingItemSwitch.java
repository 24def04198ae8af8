// Stand-in for the maker's platform SDK class mitara.widget.SettingItemSwitch: the ROM's settings
// row with a title on the left and a SwitchEx on the right. The title TextView sits in the field
// mTitle, which callers read by reflection. Children are made in code.
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingItemSwitch extends LinearLayout {
    private TextView mTitle;
    private SwitchEx mSwitch;

    public SettingItemSwitch(Context context) {
        this(context, null);
    }

    public SettingItemSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTitle = SettingItemText.addTitle(this);
        mSwitch = new SwitchEx(context);
        addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A tap anywhere on the row flips the switch, as a tap on the switch does.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwitch.isEnabled()) {
                    mSwitch.toggle();
                }
            }
        });
    }

    public SwitchEx getSwitch() {
        return mSwitch;
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }
}
