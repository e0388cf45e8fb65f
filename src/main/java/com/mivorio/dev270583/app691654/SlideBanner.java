package com.mivorio.dev270583.app691654;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * A banner which is added to a parent and may animate away after a delay.
 */
public abstract class SlideBanner {
    boolean visible = false;

    private boolean shown = false;
    PlaybackController callback;

    /**
     * Determine if the banner should be shown.
     * Each subclass should implement this appropriately.
     */
    protected abstract boolean shouldShow();

    /**
     * Get the layout id to be inflated.
     * Each subclass should implement this to return the layout to inflate.
     */
    protected abstract int getLayoutId();

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onBeforeShow(Activity activity) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onHidden(Activity activity) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onDismiss(Activity activity) {
    }

    /**
     * Prepare the view prior to display.
     */
    protected abstract boolean prepareView(final Activity activity, final View view);

    /**
     * Show a banner with the parent using the given position.
     *
     * @param position The direction the banner animates away in.
     *                 Valid values can be found in {@link AnimationCompat.Position}
     * @return true if the banner view was added to the parent.
     */
    public boolean show(final Activity activity, final ViewGroup parent, int position) {
        boolean result = false;
        // Null arguments return false before anything is inflated.
        if (activity == null || parent == null) { return false; }
        final LayoutInflater inflater = activity.getLayoutInflater();
        final int layoutId = getLayoutId();
        View bannerView = null;
        if (shouldShow() && inflater != null) {
            // Inflated without a parent, so the view's root layout params are not applied until
            // addView.
            bannerView = inflater.inflate(layoutId, null);
            if (bannerView != null) {
                prepareView(activity, bannerView);
            }
        }
        // Show with animation.
        if (bannerView != null) {
            // The view is added before any animation is scheduled, so it is visible for the 20 s
            // delay.
            parent.addView(bannerView);
            switch (position) {
                case AnimationCompat.Position.DOWN:
                    if (AnimationCompat.Checks.isSupported(activity)) {
                        // Animate away after 20 seconds
                        Handler handler = new Handler();
                        // Slides down by its own height (Y from 0 to 1 relative to self) over 500
                        // ms, then HideOnAnimationEnd runs.
                        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                                                         Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1);
                        anim.setDuration(500);
                        anim.setInterpolator(new AccelerateInterpolator(1.0f));
                        anim.setAnimationListener(new HideOnAnimationEnd(bannerView));
                        handler.postDelayed(new StartAnimationTask(bannerView, anim), 20000);
                        // This only sets early what line 414 sets anyway.
                        result = true;
                    }
                    break;
                case AnimationCompat.Position.UP:
                    if (AnimationCompat.Checks.isSupported(activity)) {
                        // Animate away after 20 seconds
                        Handler handler = new Handler();
                        // Same as DOWN, but Y goes to -1, so the view slides up by its own height.
                        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                                                         Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1);
                        anim.setDuration(500);
                        anim.setInterpolator(new AccelerateInterpolator(1.0f));
                        anim.setAnimationListener(new HideOnAnimationEnd(bannerView));
                        handler.postDelayed(new StartAnimationTask(bannerView, anim), 20000);
                    }
                    break;
                // Other positions leave the banner shown with no animation.
                default:
                    break;
            }
            // Any added view counts as shown, whether or not it was animated.
            result = true;
        }
        return result;
    }


}
