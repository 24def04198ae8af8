// Stand-in for the maker's platform SDK class mitara.widget.letters.QuickBarEx: the ROM's A-Z
// letter bar beside a list. Touching or sliding over it reports the letter under the finger to
// its QBListener with the MotionEvent action (0 down, 2 move, 1 up); when long press is enabled a
// long press opens a grid of all letters (the "letter grid") to pick from. Drawn in code.
package mitara.widget.letters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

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
    private boolean mLongPressEnabled = true;
    private int mTouched = -1;
    private PopupWindow mGrid;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            showLetterGrid();
        }
    };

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
        mLongPressEnabled = enabled;
        if (!enabled) {
            removeCallbacks(mLongPress);
        }
    }

    public void setQBListener(QBListener listener) {
        mListener = listener;
    }

    public void hideLetterGrid() {
        if (mGrid != null) {
            PopupWindow grid = mGrid;
            mGrid = null;
            grid.dismiss();
            if (mListener != null) {
                mListener.onLetterGridHidden();
            }
        }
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
                if (mLongPressEnabled) {
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (index != mTouched) {
                    removeCallbacks(mLongPress);
                    mTouched = index;
                    report(index, action);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPress);
                if (mGrid == null) {
                    report(index, action);
                }
                mTouched = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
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

    private void showLetterGrid() {
        if (mGrid != null || getWindowToken() == null) {
            return;
        }
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(6);
        grid.setBackgroundColor(0xf0ffffff);
        grid.setPadding(dp(8), dp(8), dp(8), dp(8));
        for (final String letter : LETTERS) {
            TextView cell = new TextView(getContext());
            cell.setText(letter);
            cell.setTextSize(20);
            cell.setGravity(Gravity.CENTER);
            cell.setMinimumWidth(dp(44));
            cell.setMinimumHeight(dp(44));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onLetterChanged(letter, MotionEvent.ACTION_UP);
                    }
                    hideLetterGrid();
                }
            });
            grid.addView(cell);
        }
        mGrid = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideLetterGrid();
            }
        });
        mGrid.showAtLocation(this, Gravity.CENTER, 0, 0);
        if (mListener != null) {
            mListener.onLetterGridShow();
        }
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
