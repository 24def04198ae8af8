// Stand-in for the maker's platform SDK class mitara.widget.letters.QuickBarEx: the ROM's A-Z
// letter bar beside a list. Touching or sliding over it reports the letter under the finger to
// its QBListener with the MotionEvent action (0 down, 2 move, 1 up). The long-press letter grid is
// not rebuilt (the app turns long press off), so its calls have nothing to do. Drawn in code.
package mitara.widget.letters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class QuickBarEx extends View {

    public interface QBListener {
        void onLetterGridShow();

        void onLetterGridHidden();

        /** Returns whether the letter was found. action is the MotionEvent action. */
        boolean onLetterChanged(String letter, int action);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private QBListener mListener;
    private int mTouched = -1;

    public QuickBarEx(Context context) {
        this(context, null);
    }

    public QuickBarEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickBarEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setMinimumWidth(dp(24));
    }

    public void setLongPressEnabled(boolean enabled) {
    }

    public void setQBListener(QBListener listener) {
        mListener = listener;
    }

    public void hideLetterGrid() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(getSuggestedMinimumWidth(), getPaddingLeft() + getPaddingRight()
                + (int) mPaint.measureText("W"));
        int height = getPaddingTop() + getPaddingBottom()
                + (int) (LETTERS.length * mPaint.getFontSpacing());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellHeight();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mTouched ? 0xff3478f6 : 0xff808080);
            float y = getPaddingTop() + cell * i + cell / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = indexAt(event.getY());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mTouched = index;
                report(index, action);
                break;
            case MotionEvent.ACTION_MOVE:
                if (index != mTouched) {
                    mTouched = index;
                    report(index, action);
                }
                break;
            case MotionEvent.ACTION_UP:
                report(index, action);
                mTouched = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouched = -1;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void report(int index, int action) {
        if (mListener != null && index >= 0) {
            mListener.onLetterChanged(LETTERS[index], action);
        }
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
    }

    private int indexAt(float y) {
        float cell = cellHeight();
        if (cell <= 0) {
            return -1;
        }
        int index = (int) ((y - getPaddingTop()) / cell);
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
