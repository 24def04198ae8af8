/*
 * Holds a set of key images, each created from a layout description and placed by the app's piece
 * engine. It also builds animators that return the keys to their resting position, move them out
 * with a caller-supplied property, or fade them while setting their enabled state. initKeyView
 * must run first, because every animation method works only on the views it recorded. The methods
 * return animators without starting them, so the caller decides how to play them.
 */
package com.mitara.handinhand.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.piece.model.Layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeyRelativeLayout extends RelativeLayout {

    private static final float POSITION_ORIGINAL = 0;
    /**
     * Keys in creation order; never cleared, so a second initKeyView call appends further views
     * rather than replacing the first set.
     */
    private List<View> mKeys = new ArrayList<>();

    public KeyRelativeLayout(Context context) {
        super(context);
    }

    public KeyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initKeyView(List<Layout> layouts, Map<String, String> blindParam) {
        if (layouts == null || layouts.isEmpty()) {
            return;
        }
        for (Layout layout : layouts) {
            ImageView view = new ImageView(getContext());
            // The view is attached to this layout before the engine lays it out, so the engine
            // receives a view that already has this parent.
            addView(view);
            HIHApp.getInstance().getPieceEngine().layout(view, layout, blindParam);
            mKeys.add(view);
        }
    }

    public List<Animator> enter() {
        List<Animator> animators = new ArrayList<>();
        for (View key : mKeys) {
            // Only an offset axis gets an animator: a key at translationX 120 and translationY 0
            // yields one 300 ms animator from 120 to 0, beginning 1500 ms after it is started, and
            // a key at rest yields none.
            if (key.getTranslationX() != POSITION_ORIGINAL) {
                Animator animator = ObjectAnimator.ofPropertyValuesHolder(key,
                        PropertyValuesHolder.ofFloat("translationX", key.getTranslationX(), POSITION_ORIGINAL));
                animator.setDuration(300);
                animator.setStartDelay(1500);
                animators.add(animator);
            }
            if (key.getTranslationY() != POSITION_ORIGINAL) {
                Animator animator = ObjectAnimator.ofPropertyValuesHolder(key,
                        PropertyValuesHolder.ofFloat("translationY", key.getTranslationY(), POSITION_ORIGINAL));
                animator.setDuration(300);
                animator.setStartDelay(1500);
                animators.add(animator);
            }
        }
        return animators;
    }

    public List<Animator> exit(PropertyValuesHolder animation) {
        List<Animator> animators = new ArrayList<>();
        for (View key : mKeys) {
            // The same holder is applied to each key, so all keys run the identical property
            // change.
            animators.add(ObjectAnimator.ofPropertyValuesHolder(key, animation));
        }
        return animators;
    }

    public List<Animator> setKeyEnable(boolean enable, float start, float end) {
        List<Animator> animators = new ArrayList<>();
        for (View key : mKeys) {
            // The enabled state changes at once; only the alpha change waits for the returned
            // animators to be played.
            key.setEnabled(enable);
            animators.add(ObjectAnimator.ofFloat(key, "alpha", start, end));
        }
        return animators;
    }
}
