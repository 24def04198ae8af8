/*
 * Draws a finger stroke as a trail that fades at its oldest end and is gradually erased. Touch
 * coordinates are posted as messages to a dedicated refresh thread. That thread queues them as
 * points, rebuilds a full-opacity path of the still-queued points, and publishes it through a
 * three-entity swap under mLockSwitch. A repeating clear message on the same thread moves queued
 * points into a ring of fixed-length parts, each with its own path; once the queue is empty it
 * drops the oldest part on each step. onDraw draws the ring's parts with alpha rising toward the
 * newest, then the queued-point path on top.
 */
package com.mitara.handinhand.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.mitara.handinhand.utils.Utils;

import java.util.LinkedList;

public class DoodleView extends View {
    public final static int EVENT_TYPE_MOVE = 0;
    public final static int EVENT_TYPE_QUAD = 1;
    /**
     * Size of the part ring; getRealPosition wraps indices past it with a single subtraction.
     */
    public final static int POOL_SIZE = 510;
    public final static int ALPHA_PART_COUNT = 255;
    /**
     * Each part spans at most this many pixels of path length.
     */
    public final static int MAX_PART_LENGTH = 2;
    public final static int MAX_ALPHA = 255;
    public final static int MAX_ALPHA_LENGTH = ALPHA_PART_COUNT * 2;
    public final static int CACHE_COUNT = ALPHA_PART_COUNT;

    private final static int STROKE_WIDTH = 12;
    private final static int DOODLE_COLOR = 0xffe50000;

    /**
     * CLEAR_DELAY is the wait in ms before the first clear pass after a new stroke; CLEAR_INTERVAL
     * is the gap between later passes.
     */
    private final static int CLEAR_DELAY = 1000;
    private final static int CLEAR_INTERVAL = 25;
    private final static int CLEAR_COUNT_ONE_TIME = 20;

    /**
     * refresh is edited by the refresh thread, draw is read by onDraw, and cache holds the latest
     * published snapshot. They are swapped only under mLockSwitch, which also guards the path ring,
     * the queued points and the handler's creation.
     */
    private DrawEntity mDrawEntity;
    private DrawEntity mRefreshEntity;
    private DrawEntity mCacheEntity;
    /**
     * Set when a new snapshot is waiting in mCacheEntity; switchDraw swaps it in and clears the
     * flag.
     */
    private boolean mNeedSwitch;
    private Object mLockSwitch = new Object();

    /**
     * Set when a new stroke starts on an empty ring; it makes the next clear pass wait CLEAR_DELAY
     * instead of CLEAR_INTERVAL.
     */
    private boolean mDelayClear;
    /**
     * True once the queue has drained and parts are being dropped; it switches onDraw to alpha
     * indices counted from the oldest part.
     */
    private boolean mReducePart;

    private Paint mPaint;

    /**
     * A ring of parts and their matching paths that share slot indices. mRefreshEntity.position is
     * the oldest slot in use and count is how many slots are in use.
     */
    private DoodlePart[] mParts;
    private Path[] mPaths;
    /**
     * Points recorded but not yet moved into parts; refresh() draws them at full opacity.
     */
    private LinkedList<EventHolder> mHolders;
    private int[] mAlphas;

    private Looper mRefreshLooper;
    private RefreshHandler mRefreshHandler;
    /**
     * Set when startClear runs before the refresh thread has created its handler, so that the
     * thread starts clearing once it has.
     */
    private boolean mDelayStart = false;

    class RefreshHandler extends Handler {
        static final int WHAT_CLEAR = 0;
        static final int WHAT_ADD = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both message kinds run under the lock, so onDraw, which takes the same lock, cannot
            // see the ring in the middle of an update.
            synchronized (mLockSwitch) {
                switch (msg.what) {
                    case WHAT_CLEAR:
                        processClear();
                        break;
                    case WHAT_ADD:
                        Bundle bundle = msg.getData();
                        int eventType = msg.arg1;
                        float x = bundle.getFloat("x");
                        float y = bundle.getFloat("y");
                        recordPoint(eventType, x, y);
                        refresh();
                        break;
                }
            }
        }
    }

    class RefreshThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            mRefreshLooper = Looper.myLooper();
            // The handler is created and mDelayStart is checked under one lock. A startClear call
            // from another thread therefore either finds the handler or leaves mDelayStart set for
            // this check.
            synchronized (mLockSwitch) {
                mRefreshHandler = new RefreshHandler();

                if (mDelayStart) {
                    startClear();
                }
            }

            Looper.loop();
        }
    }

    public DoodleView(Context context) {
        super(context);
        init();
    }

    private void init() {
        new RefreshThread().start();

        mDrawEntity = new DrawEntity();
        mRefreshEntity = new DrawEntity();
        mCacheEntity =  new DrawEntity();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(DOODLE_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH);

        mHolders = new LinkedList<EventHolder>();
        mAlphas = new int[ALPHA_PART_COUNT];
        mPaths = new Path[POOL_SIZE];
        mParts = new DoodlePart[POOL_SIZE];

        Interpolator interpolator = new AccelerateInterpolator();
        // AccelerateInterpolator with its default factor squares its input, so mAlphas[i] =
        // (i/255)^2 * 255, truncated; for i = 128 that gives 16384/255 = 64.
        for (int i = 0; i < ALPHA_PART_COUNT; i++) {
            mAlphas[i] = Float.valueOf(interpolator.getInterpolation((i) * 1.0f / ALPHA_PART_COUNT)
                    * MAX_ALPHA).intValue();
        }

        for (int i = 0; i < POOL_SIZE; i++) {
            mPaths[i] = new Path();
            mParts[i] = new DoodlePart();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mLockSwitch) {
            switchDraw();

            for (int i = 0; i < mDrawEntity.count; i++) {
                // While parts are being dropped, alphas start from index 0, so the shrinking trail
                // also grows dimmer overall.
                if (mReducePart) {
                    mPaint.setAlpha(mAlphas[i]);
                } else {
                    // The newest part (i = count - 1) gets mAlphas[254] and older parts step down
                    // from it; with count 3 the indices are 252, 253 and 254.
                    mPaint.setAlpha(mAlphas[MAX_ALPHA - mDrawEntity.count + i]);
                }

                int j = getRealPosition(mDrawEntity.position + i);
                canvas.drawPath(mPaths[j], mPaint);
            }
        }

        // The still-queued points are drawn fully opaque on top of the fading trail.
        mPaint.setAlpha(MAX_ALPHA);
        canvas.drawPath(mDrawEntity.path, mPaint);
    }

    private void switchDraw() {
        synchronized (mLockSwitch) {
            if (mNeedSwitch) {
                DrawEntity rentity = mDrawEntity;
                mDrawEntity = mCacheEntity;
                mCacheEntity = rentity;
                mNeedSwitch = false;
            }
        }
    }

    private void switchRefresh() {
        synchronized (mLockSwitch) {
            // The cache entity takes the current ring window and becomes the new refresh entity.
            // The entity holding the freshly built path becomes the cache, where onDraw picks it
            // up.
            mCacheEntity.position = mRefreshEntity.position;
            mCacheEntity.count = mRefreshEntity.count;

            DrawEntity rentity = mRefreshEntity;
            mRefreshEntity = mCacheEntity;
            mCacheEntity = rentity;
            mNeedSwitch = true;
        }
    }

    private void processClear() {
        int count = 0;
        boolean needRefresh = false;
        while (clearHolder()) {
            needRefresh = true;
            // count is checked before it is incremented, so a pass stops after 21 successful calls
            // to clearHolder.
            if (count++ >= CLEAR_COUNT_ONE_TIME) {
                break;
            }
        }

        if (needRefresh) {
            refresh();
        }

        // The pass reschedules itself every time, after 1000 ms following a new stroke and after
        // 25 ms otherwise; reset() or startClear removes the pending message.
        if (mDelayClear) {
            mDelayClear = false;
            mRefreshHandler.sendEmptyMessageDelayed(RefreshHandler.WHAT_CLEAR, CLEAR_DELAY);
        } else {
            mRefreshHandler.sendEmptyMessageDelayed(RefreshHandler.WHAT_CLEAR, CLEAR_INTERVAL);
        }
    }

    private boolean clearHolder() {
        // An empty ring is started from the queue. If fewer than two points are queued, this
        // returns false and the pass ends.
        if (mRefreshEntity.count == 0) {
            if (!DoodleUtils.refillDoodlePart(mParts[mRefreshEntity.position], mHolders)) {
                return false;
            }
            DoodleUtils.fillPath(mPaths[mRefreshEntity.position], mParts[mRefreshEntity.position]);
            mRefreshEntity.count = 1;
        }

        // Once the queue has drained, each call drops the oldest part. When the ring is empty, the
        // count == 0 branch above returns false instead.
        if (mHolders.size() == 0) {
            clearOnePart();
            return true;
        }

        // Until the window holds 255 parts, a full last part opens a new slot after it, seeded
        // with that part's last point.
        if (mRefreshEntity.count < MAX_ALPHA) {
            int lastPosition = getRealPosition(mRefreshEntity.position + mRefreshEntity.count - 1);
            if (mParts[lastPosition].currentLength < MAX_PART_LENGTH) {
                DoodleUtils.fillDoodlePart(mParts[lastPosition], mHolders);
                DoodleUtils.fillPath(mPaths[lastPosition], mParts[lastPosition]);
            }

            if (mParts[lastPosition].currentLength == MAX_PART_LENGTH) {
                int nextPosition = getRealPosition(mRefreshEntity.position + mRefreshEntity.count);
                if (DoodleUtils.refillDoodlePart(mParts[lastPosition].holders.getLast(), mParts[nextPosition], mHolders)) {
                    DoodleUtils.fillPath(mPaths[nextPosition], mParts[nextPosition]);
                    mRefreshEntity.count++;
                }
            }
        } else {
            // At 255 parts the window slides: a new part is added at the end and positionNext
            // drops the oldest, so count stays at 255.
            int lastPosition = getRealPosition(mRefreshEntity.position + mRefreshEntity.count - 1);
            DoodlePart part = mParts[lastPosition];
            if (part.currentLength < MAX_PART_LENGTH) {
                DoodleUtils.fillDoodlePart(part, mHolders);
                DoodleUtils.fillPath(mPaths[lastPosition], part);
            }

            if (part.currentLength == MAX_PART_LENGTH) {
                int nextPosition = getRealPosition(mRefreshEntity.position + mRefreshEntity.count);
                if (DoodleUtils.refillDoodlePart(part.holders.getLast(), mParts[nextPosition], mHolders)) {
                    DoodleUtils.fillPath(mPaths[nextPosition], mParts[nextPosition]);
                    positionNext();
                }
            }
        }
        return true;
    }

    /**
     * Advances the ring's start by one slot, wrapping at 510.
     */
    private void positionNext() {
        mRefreshEntity.position++;
        if (mRefreshEntity.position >= POOL_SIZE) {
            mRefreshEntity.position -= POOL_SIZE;
        }
    }

    private void clearOnePart() {
        mReducePart = true;
        positionNext();

        mRefreshEntity.count--;
        if (mRefreshEntity.count < 0) {
            mRefreshEntity.count = 0;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            startClear();
        }
        super.setVisibility(visibility);
    }

    private void startClear() {
        synchronized (mLockSwitch) {
            if (mRefreshHandler != null) {
                // Pending points and passes are discarded before a single pass is scheduled 1000
                // ms out, so repeated calls do not stack up chains of passes.
                mRefreshHandler.removeMessages(RefreshHandler.WHAT_ADD);
                mRefreshHandler.removeMessages(RefreshHandler.WHAT_CLEAR);
                mRefreshHandler.sendEmptyMessageDelayed(RefreshHandler.WHAT_CLEAR, CLEAR_DELAY);
            } else {
                mDelayStart = true;
            }
        }
    }

    private void refresh() {
        mRefreshEntity.path.reset();
        if (mHolders.size() != 0) {
            // Starting from the last point already in the ring joins the live path to the trail.
            EventHolder last = getAlphaLastHolder();

            if (last != null) {
                mRefreshEntity.path.moveTo(last.point.x, last.point.y);
            }

            for (EventHolder holder : mHolders) {
                if (last == null || holder.eventType == EVENT_TYPE_MOVE) {
                    mRefreshEntity.path.moveTo(holder.point.x, holder.point.y);
                } else {
                    mRefreshEntity.path.quadTo(last.point.x, last.point.y, holder.point.x,
                            holder.point.y);
                }
                last = holder;
            }
        }
        switchRefresh();
        postInvalidate();
    }

    private EventHolder getAlphaLastHolder() {
        if (mRefreshEntity.count > 0) {
            int lastPosition = getRealPosition(mRefreshEntity.position + mRefreshEntity.count - 1);
            return mParts[lastPosition].holders.getLast();
        }
        return null;
    }

    public void reset() {
        synchronized (mLockSwitch) {
            mDelayClear = false;
            mReducePart = false;
            mNeedSwitch = false;

            mDrawEntity.reset();
            mRefreshEntity.reset();
            mCacheEntity.reset();
            mHolders.clear();

            mRefreshHandler.removeMessages(RefreshHandler.WHAT_ADD);
            mRefreshHandler.removeMessages(RefreshHandler.WHAT_CLEAR);
        }
    }

    public boolean dispatchMotionEvent(MotionEvent event) {
        switch (event.getAction()) {
            // A touch-down becomes a move-type point that starts a new subpath, and moves become
            // quad points. Other actions are ignored but still reported as handled.
            case MotionEvent.ACTION_DOWN:
                Message downMessage = mRefreshHandler.obtainMessage(RefreshHandler.WHAT_ADD);
                Utils.putExtraValueSafe(downMessage.getData(), "x", event.getX());
                Utils.putExtraValueSafe(downMessage.getData(), "y", event.getY());
                downMessage.arg1 = EVENT_TYPE_MOVE;
                mRefreshHandler.sendMessage(downMessage);
                break;
            case MotionEvent.ACTION_MOVE:
                Message moveMessage = mRefreshHandler.obtainMessage(RefreshHandler.WHAT_ADD);
                Utils.putExtraValueSafe(moveMessage.getData(), "x", event.getX());
                Utils.putExtraValueSafe(moveMessage.getData(), "y", event.getY());
                moveMessage.arg1 = EVENT_TYPE_QUAD;
                mRefreshHandler.sendMessage(moveMessage);
                break;
        }

        return true;
    }

    private void recordPoint(int eventType, float x, float y) {
        // A down on an empty queue and an empty ring starts a fresh trail: fading goes back to
        // newest-relative alphas, and the next clear pass is delayed.
        if (mHolders.size() == 0 && eventType == EVENT_TYPE_MOVE) {
            if (mRefreshEntity.count == 0) {
                mReducePart = false;
                mDelayClear = true;
            }
        }

        PointF point = new PointF(x, y);
        if (mHolders.size() > 0) {
            EventHolder last = getLastHolders();
            // While points are queued, a new point is dropped if it has a zero coordinate or lies
            // within 10 px of the last queued point.
            if (point.x == 0 || point.y == 0
                    || PointF.length(last.point.x - point.x, last.point.y - point.y) < 10) {
                return;
            }
        }

        EventHolder holder = new EventHolder(point, eventType);
        mHolders.add(holder);
    }

    private EventHolder getLastHolders() {
        if (mHolders.size() > 0) {
            return mHolders.getLast();
        } else if (mRefreshEntity.count > 0) {
            LinkedList<EventHolder> holders = mParts[mRefreshEntity.position + mRefreshEntity.count].holders;
            if (holders.size() > 0) {
                return holders.getLast();
            }
        }

        return null;
    }

    public void onDestroy() {
        // reset() runs first and clears state and pending messages under the lock; only then is
        // the refresh looper stopped.
        reset();
        mRefreshLooper.quit();
    }

    private int getRealPosition(int position) {
        // A single wrap is enough for position + count - 1, because position is below 510 and
        // count is at most 255.
        return position >= POOL_SIZE ? position - POOL_SIZE : position;
    }

}
