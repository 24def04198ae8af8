// Stand-in for the maker's platform SDK class mitara.widget.ShadowButton: the ROM's large action
// button with a drop shadow (login and "help others" buttons). Drawn here as the platform's Button
// with an elevation shadow.
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ShadowButton extends Button {

    public ShadowButton(Context context) {
        this(context, null);
    }

    public ShadowButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ShadowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setElevation(2 * getResources().getDisplayMetrics().density);
    }
}
