// Stand-in for the maker's platform SDK class mitara.widget.editor.LabelEditor: the ROM's input
// row, a left label (e.g. the country code), an EditText, and on the right a label and an icon
// that share one click listener. The right icon view carries the id 34079056, which click
// listeners switch on. Children are made in code; from a layout, android:drawableEnd sets the right
// icon.
package mitara.widget.editor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabelEditor extends LinearLayout {
    /** Id of the right icon view, as the ROM gives it. */
    private static final int RIGHT_ICON_ID = 34079056;

    private TextView mLeftLabel;
    private EditText mEditor;
    private TextView mRightLabel;
    private ImageView mRightIcon;

    public LabelEditor(Context context) {
        this(context, null);
    }

    public LabelEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(48));
        setPadding(dp(16), 0, dp(8), 0);

        mLeftLabel = new TextView(context);
        mLeftLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mLeftLabel.setPadding(0, 0, dp(8), 0);
        mLeftLabel.setVisibility(GONE);
        addView(mLeftLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditor = new EditText(context);
        mEditor.setSingleLine(true);
        mEditor.setBackground(null);
        addView(mEditor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRightLabel = new TextView(context);
        mRightLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mRightLabel.setPadding(dp(8), 0, dp(8), 0);
        mRightLabel.setVisibility(GONE);
        addView(mRightLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mRightIcon = new ImageView(context);
        mRightIcon.setId(RIGHT_ICON_ID);
        mRightIcon.setScaleType(ImageView.ScaleType.CENTER);
        mRightIcon.setMinimumWidth(dp(40));
        mRightIcon.setVisibility(GONE);
        addView(mRightIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.drawableEnd});
        setRightIcon(a.getDrawable(0));
        a.recycle();
    }

    public void setText(int resId) {
        mEditor.setText(resId);
    }

    public void setText(CharSequence text) {
        mEditor.setText(text);
    }

    public void setLeftLabel(CharSequence label) {
        mLeftLabel.setText(label);
        mLeftLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    public void setRightLabel(CharSequence label) {
        mRightLabel.setText(label);
        mRightLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    /** The listener gets taps on the right label and on the right icon. */
    public void setOnRightWidgetClickListener(OnClickListener listener) {
        mRightLabel.setOnClickListener(listener);
        mRightIcon.setOnClickListener(listener);
    }

    public EditText getEditor() {
        return mEditor;
    }

    public void setInputType(int type) {
        mEditor.setInputType(type);
    }

    /**
     * Ids of the ROM's own resource package do not resolve off the ROM: those show a plain solid
     * square instead of the icon.
     */
    public void setRightIconResource(int resId) {
        Drawable icon;
        try {
            icon = getContext().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setColor(0xff43a047);
            placeholder.setSize(dp(24), dp(24));
            icon = placeholder;
        }
        setRightIcon(icon);
    }

    /** null hides the icon. */
    public void setRightIcon(Drawable icon) {
        mRightIcon.setImageDrawable(icon);
        mRightIcon.setVisibility(icon == null ? GONE : VISIBLE);
    }

    public void setRightIconContentDescription(String description) {
        mRightIcon.setContentDescription(description);
    }

    /** Focus lives in the editor; its focus changes are reported as this row's. */
    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
        super.setOnFocusChangeListener(listener);
        mEditor.setOnFocusChangeListener(listener == null ? null : new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                listener.onFocusChange(LabelEditor.this, hasFocus);
            }
        });
    }

    @Override
    public boolean isFocused() {
        return super.isFocused() || mEditor.isFocused();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mLeftLabel.setEnabled(enabled);
        mEditor.setEnabled(enabled);
        mRightLabel.setEnabled(enabled);
        mRightIcon.setEnabled(enabled);
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
