/*
 * Animates the visible rows of a contact ListView into or out of edit mode. For each row, the
 * delete button scales between 0 and 1 and the row's info view slides 36dp right or back, with
 * both groups running for 200ms on a decelerating curve. The delete buttons are made visible when
 * their animation starts, then left visible or hidden when it ends, according to the mode.
 * Entering edit mode starts both groups together, while leaving starts the slide 50ms after the
 * buttons. Only rows that are current children of the list are animated.
 */
package com.mitara.handinhand.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.ScrollView;

import com.mitara.handinhand.fragment.AbsContactFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactListAnimHelper {

    private Context mContext;

    public ContactListAnimHelper(Context context) {
        mContext = context;
    }

    public void doEditAnim(ListView list, boolean inEditMode) {
        if (list == null) {
            return ;
        }
        // The same pixel distance is used in both directions, so leaving edit mode returns the
        // info view exactly to 0.
        int translationPx = OtherUtils.dp2px(mContext, 36);
        // These holders are shared by every row's animator; inEditMode swaps their start and end
        // values. Example: entering runs scale 0 to 1 and translation 0 to the computed pixels,
        // while leaving runs 1 to 0 and the pixels back to 0.
        PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X,
                inEditMode ? 0.0f : 1.0f,
                inEditMode ? 1.0f : 0.0f);
        PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y,
                inEditMode ? 0.0f : 1.0f,
                inEditMode ? 1.0f : 0.0f);
        PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                inEditMode ? 0.0f : translationPx,
                inEditMode ? translationPx : 0.0f);

        List<Animator> btnAnimatorList = new ArrayList<Animator>();
        List<Animator> itemAnimatorList = new ArrayList<Animator>();
        final List<AbsContactFragment.ViewHolder> viewHolders = new ArrayList<AbsContactFragment.ViewHolder>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            View item = list.getChildAt(i);
            // Only ScrollView children count as rows, and their tag is cast to ViewHolder; any
            // other kind of tag would throw ClassCastException.
            if (item instanceof ScrollView) {
                AbsContactFragment.ViewHolder holder = (AbsContactFragment.ViewHolder)item.getTag();
                ObjectAnimator deleteBtnAnimator = ObjectAnimator.ofPropertyValuesHolder(holder.btnDelete, pvhSX, pvhSY);
                ObjectAnimator itemAnimator = ObjectAnimator.ofPropertyValuesHolder(holder.contactInfo, pvhTX);

                // The help button is switched right away rather than at the end of the animation,
                // so it is disabled for the whole edit mode.
                holder.btnHelp.setEnabled(!inEditMode);
                btnAnimatorList.add(deleteBtnAnimator);
                itemAnimatorList.add(itemAnimator);
                viewHolders.add(holder);
            }
        }
        final AnimatorSet itemAnimator = new AnimatorSet();
        itemAnimator.setDuration(200L);
        itemAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        itemAnimator.playTogether(itemAnimatorList);

        final AnimatorSet btnAnimator = new AnimatorSet();
        btnAnimator.setDuration(200L);
        btnAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        btnAnimator.playTogether(btnAnimatorList);
        // Visibility is tied only to the button set, because the buttons are the views that appear
        // and disappear.
        btnAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            // After a shrink finishes, the buttons become invisible, so scale 0 is not left as the
            // only thing hiding them.
            @Override
            public void onAnimationEnd(Animator arg0) {
                for (AbsContactFragment.ViewHolder holder : viewHolders) {
                    holder.btnDelete.setVisibility(inEditMode ? View.VISIBLE : View.INVISIBLE);
                    holder.btnDeleteClick.setVisibility(inEditMode ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            // Buttons must be visible while they scale, including the shrink when leaving edit
            // mode, or the animation would not be seen.
            @Override
            public void onAnimationStart(Animator arg0) {
                for (AbsContactFragment.ViewHolder holder : viewHolders) {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.btnDeleteClick.setVisibility(View.VISIBLE);
                }
            }
        });
        // Posting defers the start to the list's message queue, after the current pass over the UI
        // thread.
        list.post(new Runnable() {
            @Override
            public void run() {
                btnAnimator.start();
            }
        });
        // Leaving edit mode delays the slide back by 50ms, so the delete buttons have started
        // shrinking before the rows move into their space.
        list.postDelayed(new Runnable() {

            @Override
            public void run() {
                itemAnimator.start();
            }

        },  inEditMode ? 0L : 50L);
    }
}
