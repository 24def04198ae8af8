// Stand-in for the maker's platform SDK class mitara.api.TextViewSmt: the ROM's cap on a
// TextView's text size, so large font settings do not overflow a layout. Done here with the
// public TextView.setTextSize: text larger than the cap (in pixels) is set to the cap.
package mitara.api;

import android.util.TypedValue;
import android.widget.TextView;

public class TextViewSmt {
    private static final TextViewSmt sInstance = new TextViewSmt();

    public static TextViewSmt getInstance() {
        return sInstance;
    }

    public void setMaxTextSize(TextView textView, float maxSize) {
        if (textView != null && maxSize > 0 && textView.getTextSize() > maxSize) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
        }
    }
}
