/*
 * Runnable that holds a view and an animation so the start can wait until run is invoked, which
 * then calls view.startAnimation.
 */
package com.mivorio.dev270583.app691654;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when it runs.
 */
public class StartAnimationTask implements Runnable {
    private final View view;
    private final Animation animation;

    public StartAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
