// Stand-in for the maker's platform SDK class mitara.widget.SwitchEx: the ROM's on/off switch
// (a CompoundButton; WifiEnabler and MobileDataEnabler drive it). Works as the platform's Switch.
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchEx extends Switch {

    public SwitchEx(Context context) {
        super(context);
    }

    public SwitchEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
