// Stand-in for the maker's platform SDK class mitara.widget.SmartisanButton: the ROM's text
// button (TitleBar.addRightButton returns one). Drawn here as the platform's Button.
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SmartisanButton extends Button {

    public SmartisanButton(Context context) {
        super(context);
    }

    public SmartisanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartisanButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
