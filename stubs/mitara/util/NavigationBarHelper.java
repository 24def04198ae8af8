// Stand-in for the maker's platform SDK class mitara.util.NavigationBarHelper: keeps a view's
// bottom clear of the navigation bar while the bar shows or hides. Done here with window insets:
// the view's bottom padding is its own plus the inset at the bottom of the window.
package mitara.util;

import android.view.View;
import android.view.WindowInsets;

public class NavigationBarHelper {

    public static void setBottomPaddingWhenNavigationBarStatusChange(final View view) {
        if (view == null) {
            return;
        }
        final int basePadding = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        basePadding + insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        view.requestApplyInsets();
    }
}
