/*
 * Keeps a header view that is not one of the list's children, so the list measures it, lays it out
 * and draws it itself. onLayout and each scroll event reach configureHeaderView, which asks the
 * adapter for a header state, sets the letter, moves the header and records mHeaderViewVisible.
 * dispatchDraw reads that flag after drawing the rows. The header only shows once both
 * setPinnedHeaderView and setAdapter have run with a SectionListAdapter.
 */
package com.mitara.handinhand.choosecountry;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import mitara.widget.letters.QuickBarEx;

/**
 * A ListView that draws the letter header of its top country pinned over the list. The header is
 * pushed up by the next letter's header as it scrolls in. The adapter must be a
 * SectionListAdapter set as the list's scroll listener too, which calls configureHeaderView on
 * every scroll. A touch on the list hides the quick bar's letter grid.
 */
public class PinnedHeaderListView extends ListView {
    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    private SectionListAdapter mAdapter;
    private QuickBarEx mQuickBar;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // The pinned header replaces the top fading edge, which would fade it out.
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setQuickBar(QuickBarEx quickBar) {
        mQuickBar = quickBar;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // With any other adapter mAdapter is null, so configureHeaderView returns early and the
        // header keeps its last visibility, which starts as false.
        mAdapter = adapter instanceof SectionListAdapter ? (SectionListAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is not a child, so the list measures it here with its own specs and
            // caches the size for layout and for the push-up offset.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            // Placed at the top first. Subtracting ListView header views turns the first visible
            // position into an adapter position, and that call may then hide or move the header.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition() - getHeaderViewsCount());
        }
    }

    /**
     * Places the pinned header for the country at position, the top one: hidden when there is
     * none, at the top, or pushed up by the bottom of the top row when that row is the last
     * of its letter.
     */
    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        switch (mAdapter.getPinnedHeaderState(position)) {
            case SectionListAdapter.PINNED_HEADER_GONE:
                mHeaderViewVisible = false;
                break;
            case SectionListAdapter.PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position);
                // Relaid out only when a push left it moved, so steady scrolling within one letter
                // does not lay it out again.
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            case SectionListAdapter.PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                int y = 0;
                // Example: header height 40 and first row bottom 25 give y = -15, so the header
                // spans -15 to 25 and its bottom follows the row's bottom. A row bottom of 40 or
                // more keeps y at 0.
                if (firstView != null && firstView.getBottom() < mHeaderViewHeight) {
                    y = firstView.getBottom() - mHeaderViewHeight;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            // Drawn after the rows so it covers the top one. getDrawingTime keeps it on the list's
            // drawing clock.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Acts only on the down event, so each gesture hides the grid once. Returning the
        // superclass result leaves scrolling and clicks unchanged.
        if (mQuickBar != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mQuickBar.hideLetterGrid();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
