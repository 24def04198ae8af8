/*
 * Stands in for InputManager's event injection: a copy of each event goes into a static list that
 * the tests read, and the call always reports success.
 */
package com.mitara.handinhand.phone;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

/**
 * The host's input injection, keeping a copy of every event injected (Robolectric's own drops
 * them).
 */
@Implements(InputManager.class)
public class RecordingInputManager extends ShadowInputManager {
    public static final List<InputEvent> injected = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // Copies are stored so the record stays intact if the caller recycles or reuses the event.
        // Anything that is not a MotionEvent is taken as a KeyEvent.
        injected.add(event instanceof MotionEvent ? MotionEvent.obtain((MotionEvent) event)
                : new KeyEvent((KeyEvent) event));
        return true;
    }
}
