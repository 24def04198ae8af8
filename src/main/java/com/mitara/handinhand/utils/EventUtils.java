/*
 * Builds IEvent objects that store a payload when created and, when executed, send a key press or
 * touch event through RemoteAssistanceManager, send a wake-up message, or vibrate the local phone.
 * register binds the key codes and the two higher pseudo codes to such events in the app's
 * PieceEngine.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.piece.PieceEngine;
import com.mitara.handinhand.piece.base.IEvent;

public class EventUtils {
    /**
     * The key constants use the same values as the platform KeyEvent codes; 1000 and 1001 are ids
     * used here only to select the wake-up and vibrate events.
     */
    public static final Integer KEYCODE_BACK = 4;
    public static final Integer KEYCODE_MENU = 82;
    public static final Integer KEYCODE_HOME = 3;
    public static final Integer KEYCODE_APP_SWITCH = 187;
    public static final Integer KEYCODE_POWER = 26;
    public static final Integer KEYCODE_VOLUME_UP = 24;
    public static final Integer KEYCODE_VOLUME_DOWN = 25;
    public static final Integer KEYCODE_BRIGHT_UP = 221;
    public static final Integer KEYCODE_BRIGHT_DOWN = 220;
    public static final Integer KEYCODE_WAKE_UP = 1000;
    public static final Integer KEYCODE_VIBRATOR = 1001;

    /**
     * Does nothing if the app has no PieceEngine yet; otherwise each code gets its own new event
     * object. KEYCODE_POWER is not registered.
     */
    public static void register() {
        PieceEngine pieceEngine = HIHApp.getInstance().getPieceEngine();
        if (null == pieceEngine) {
           return;
        }
        pieceEngine.registerEvent(KEYCODE_VOLUME_UP, keyEvent(KEYCODE_VOLUME_UP));
        pieceEngine.registerEvent(KEYCODE_VOLUME_DOWN, keyEvent(KEYCODE_VOLUME_DOWN));
        pieceEngine.registerEvent(KEYCODE_BRIGHT_UP, keyEvent(KEYCODE_BRIGHT_UP));
        pieceEngine.registerEvent(KEYCODE_BRIGHT_DOWN, keyEvent(KEYCODE_BRIGHT_DOWN));
        pieceEngine.registerEvent(KEYCODE_HOME, keyEvent(KEYCODE_HOME));
        pieceEngine.registerEvent(KEYCODE_BACK, keyEvent(KEYCODE_BACK));
        pieceEngine.registerEvent(KEYCODE_MENU, keyEvent(KEYCODE_MENU));
        pieceEngine.registerEvent(KEYCODE_WAKE_UP, wakeUpEvent());
        pieceEngine.registerEvent(KEYCODE_VIBRATOR, vibratorPhoneEvent());
        pieceEngine.registerEvent(KEYCODE_APP_SWITCH, keyEvent(KEYCODE_APP_SWITCH));
    }

    /**
     * The null payload is never read; executing the event vibrates this device for 100ms.
     */
    public static IEvent vibratorPhoneEvent() { //震动手机
        return new Event<Integer>(null) {
            @Override
            protected void execute(Integer data) {
                Vibrator vibrator = (Vibrator)HIHApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }
        };
    }

    public static IEvent keyEvent(Integer keyCode) {
        return new Event<Integer>(keyCode) {
            @Override
            protected void execute(Integer data) {
                // shortValue narrows the int code; every registered code fits in a short, so 187
                // stays 187.
                RemoteAssistanceManager.getInstance().sendKeyEvent(data.shortValue());
            }
        };
    }

    public static IEvent wakeUpEvent() {
        return new Event<Void>(null) {
            @Override
            protected void execute(Void data) {
                OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_WAKE_UP);
            }
        };
    }

    public static IEvent motionEvent(MotionEvent motionEvent) {
        return new Event<MotionEvent>(motionEvent) {
            @Override
            protected void execute(MotionEvent data) {
                RemoteAssistanceManager.getInstance().sendMotionEvent(data);
            }
        };
    }

    /**
     * Stores the payload once, so an event replays the same data every time it is executed.
     */
    private static abstract class Event<T> implements IEvent {
        public Event(T data) {
            this.data = data;
        }

        /**
         * Bridges the untyped IEvent call to the typed execute with the stored payload.
         */
        @Override
        public void execute() {
            execute(data);
        }

        protected abstract void execute(T data);
        private T data;
    }

}
