// Stand-in for the maker's platform SDK class mitara.widget.TitleBar: the ROM's screen title bar,
// a row with views added on the left, a centred title and buttons/images added on the right
// (TitleBarOs and RightImageTitleBar build on it). Children are made in code.
package mitara.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleBar extends RelativeLayout {
    private LinearLayout mLeft;
    private LinearLayout mRight;
    private TextView mTitle;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLeft = new LinearLayout(context);
        mLeft.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_START);
        lp.addRule(CENTER_VERTICAL);
        addView(mLeft, lp);

        mRight = new LinearLayout(context);
        mRight.setGravity(Gravity.CENTER_VERTICAL);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_END);
        lp.addRule(CENTER_VERTICAL);
        addView(mRight, lp);

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setPadding(dp(64), 0, dp(64), 0);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(mTitle, lp);

        setShadowVisible(true);
    }

    /** The bar is 48dp high unless its parent fixes the height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Adds a text button at the end of the right side. style picks one of the ROM's button looks;
     * every style is drawn here as the platform's borderless button.
     */
    public SmartisanButton addRightButton(int style, int textRes) {
        SmartisanButton button = new SmartisanButton(getContext(), null,
                android.R.attr.borderlessButtonStyle);
        button.setText(textRes);
        mRight.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public ImageView addRightImageView(int resId) {
        ImageView view = newImageView(resId);
        mRight.addView(view);
        return view;
    }

    public View addLeftImageView(int resId) {
        ImageView view = newImageView(resId);
        mLeft.addView(view);
        return view;
    }

    public void setCenterText(int resId) {
        mTitle.setText(resId);
    }

    public TextView getTitleView() {
        return mTitle;
    }

    /** The shadow under the bar is drawn as an elevation. */
    public void setShadowVisible(boolean visible) {
        setElevation(visible ? dp(3) : 0);
    }

    private ImageView newImageView(int resId) {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageDrawable(loadDrawable(resId, view));
        view.setBackgroundResource(resolveAttr(android.R.attr.selectableItemBackground));
        view.setClickable(true);
        view.setMinimumWidth(dp(48));
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Ids of the ROM's own resource package do not resolve off the ROM: those show a plain solid
     * shape with the view's word (its content description) instead of the icon.
     */
    private Drawable loadDrawable(int resId, View owner) {
        try {
            return getContext().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            return new WordPlaceholder(owner);
        }
    }

    /** A solid rounded shape with its owner's content description written on it. */
    private static final class WordPlaceholder extends Drawable {
        private final View mOwner;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;

        WordPlaceholder(View owner) {
            mOwner = owner;
            mDensity = owner.getResources().getDisplayMetrics().density;
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(13 * owner.getResources().getDisplayMetrics().scaledDensity);
            mPaint.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            mPaint.setColor(0xff455a64);
            canvas.drawRoundRect(new RectF(bounds), 4 * mDensity, 4 * mDensity, mPaint);
            CharSequence word = mOwner.getContentDescription();
            if (word != null) {
                mPaint.setColor(0xffffffff);
                Paint.FontMetrics metrics = mPaint.getFontMetrics();
                canvas.drawText(word.toString(), bounds.exactCenterX(),
                        bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2, mPaint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) (56 * mDensity);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) (28 * mDensity);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private int resolveAttr(int attr) {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
