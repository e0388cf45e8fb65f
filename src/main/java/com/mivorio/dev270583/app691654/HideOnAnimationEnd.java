/*
 * Hides a view when an animation ends, once it is set as that animation's listener; the start and
 * repeat events are ignored.
 */
package com.mivorio.dev270583.app691654;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view once the animation it listens to ends.
 */
public class HideOnAnimationEnd implements Animation.AnimationListener {
    private final View view;

    public HideOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the hidden view also stops taking space in its layout.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
