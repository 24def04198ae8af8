/*
 * Maps integer codes to registered IEvent actions and fires them, either directly or from touch
 * gestures on a view. Events are registered on the one shared instance. execute(View, Map) binds a
 * view by parsing "1-2-3" code lists under five gesture keys and installing an ExecuteImpl touch
 * listener. That listener feeds touches to a GestureDetector. On each matching gesture it looks
 * the codes up in the shared registry at that moment, so events registered after binding still
 * fire and unregistered codes are skipped.
 */
package com.mitara.handinhand.piece.event;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mitara.handinhand.piece.base.IEvent;
import com.mitara.handinhand.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEngine {

    private static final String TAG = "EventEngine";
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile EventEngine mInstance = null;

    /**
     * Code-to-action registry; registering a code that already exists replaces its action.
     */
    private SparseArray<IEvent> mEvents = new SparseArray<>();
    /**
     * The gesture keys read from a view's attribute map, in this order. Each one is handled by an
     * ExecuteImpl callback: etd on press, elc on long press, esc on a confirmed single tap, edc
     * and edt on double tap.
     */
    private List<String> mEventSigns = new ArrayList<>();
    private EventEngine() {
        mEventSigns.add("edc");
        mEventSigns.add("elc");
        mEventSigns.add("esc");
        mEventSigns.add("edt");
        mEventSigns.add("etd");
    }

    public static final EventEngine getInstance() {
        if (mInstance == null) {
            synchronized (EventEngine.class) {
                if (mInstance == null) {
                    mInstance = new EventEngine();
                }
            }
        }
        return mInstance;
    }

    public void register(int code, IEvent event) {
        mEvents.put(code, event);
    }

    public void unRegister(int code) {
        mEvents.delete(code);
    }


    //1|2|3
    public void execute(String attr) {
        if (TextUtils.isEmpty(attr)) {
            LogUtil.d(TAG, "code is null and execute empty");
            return;
        }
        try {
            // The bar is escaped because split takes a regex. Codes run in order and an
            // unregistered code is skipped. A non-numeric part throws and ends the loop, so
            // "1|x|3" runs only event 1.
            String[] codes = attr.split("\\|");
            int length = codes.length;
            for (int i = 0; i < length; i++) {
                IEvent event = mEvents.get(Integer.parseInt(codes[i]));
                if (event != null) {
                    event.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no event is registered for the code.
     */
    public void execute(int code) {
        IEvent event = mEvents.get(code);
        if (event != null) {
            event.execute();
        }
    }

    /**
     * Touch listener that holds the parsed codes per gesture key for one view. It keeps codes
     * rather than IEvent objects and resolves them through getInstance on each gesture.
     */
    private static class ExecuteImpl implements View.OnTouchListener,
    GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
        View mTarget;
        GestureDetector mDetector;
        /**
         * The empty map stands in for a null argument, so key lookups return null instead of
         * failing.
         */
        Map<String, List<Integer>> mKeyCodes = Collections.EMPTY_MAP;

        public ExecuteImpl(View target, Map<String, List<Integer>> attrs) {
            mTarget  = target;
            mKeyCodes = attrs == null ? Collections.EMPTY_MAP : attrs;
            mDetector = new GestureDetector(target.getContext(), this);
            mDetector.setOnDoubleTapListener(this);
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // etd runs on every ACTION_DOWN before the detector sees the event. The selected state
            // follows the press, which ends on release or when the gesture is cancelled.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setSelected(true);
                executeDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setSelected(false);
                break;
            default:
                break;
            }
            // The detector's result becomes this listener's result. Because onDown returns true,
            // ACTION_DOWN is consumed and the view keeps receiving the rest of the touch stream.
            // The view's own onTouchEvent is not called for events the detector consumes.
            return mDetector.onTouchEvent(event);
        }

        private void executeDown() {
            if (mKeyCodes.get("etd") != null) {
                execute(mKeyCodes.get("etd"));
            }
        }

        /**
         * Returning true makes the detector report ACTION_DOWN as handled. That keeps events
         * coming so long presses and taps can be recognised.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mKeyCodes.get("elc") != null) {
                execute(mKeyCodes.get("elc"));
            }

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        /**
         * With a double-tap listener attached, this fires only once the double-tap timeout passes
         * without a second tap, so a double tap does not also run esc.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mKeyCodes.get("esc") != null) {
                execute(mKeyCodes.get("esc"));
            }
            return false;
        }

        /**
         * edc codes run once, while edt codes run twice in a row, each pass in list order.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mKeyCodes.get("edc") != null) {
                execute(mKeyCodes.get("edc"));
            }
            if (mKeyCodes.get("edt") != null) {
                List<Integer> codes = mKeyCodes.get("edt");
                execute(codes);
                execute(codes);
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        /**
         * Each code is looked up at call time, and execute(int) ignores codes with no registered
         * event.
         */
        private void execute(List<Integer> codes) {
            if (codes == null || codes.isEmpty()) {
                return;
            }
            for (Integer code : codes) {
                EventEngine.getInstance().execute(code);
            }
        }

    }

    /**
     * A null view or map means nothing is bound. Keys with missing, empty or unparsable code lists
     * are dropped, and if none remain, executeTarget leaves the view's current touch listener in
     * place.
     */
    public void execute(View v, Map<String, String> eventSigns) {
        if (v == null || eventSigns == null) {
            return;
        }
        Map<String, List<Integer>> codes = new HashMap<>();
        for (String eventSign : mEventSigns) {
            List<Integer> value = parse(eventSigns.get(eventSign));
            if (value != null && !value.isEmpty()) {
                codes.put(eventSign, value);
            }
        }
        executeTarget(v, codes);
    }

  //1-2-3
    private List<Integer> parse(String codes) {
        if (TextUtils.isEmpty(codes)) {
            return null;
        }
        // Empty pieces are skipped, so "1--2" gives [1, 2]. One non-numeric piece makes the whole
        // list null, so that gesture key gets no codes.
        String[] codeStrings = codes.split("-");
        try {
            int size = codeStrings.length;
            List<Integer> icodes = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!TextUtils.isEmpty(codeStrings[i])) {
                    icodes.add(Integer.parseInt(codeStrings[i]));
                }
            }
            return icodes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void executeTarget(View target, Map<String, List<Integer>> codes) {
        if (target == null || codes == null || codes.isEmpty()) {
            return;
        }
        // Replaces any touch listener already set on the view, and each call builds a new
        // detector.
        target.setOnTouchListener(new ExecuteImpl(target, codes));
    }
}
