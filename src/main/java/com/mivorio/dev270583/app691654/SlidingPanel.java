/*
 * A LinearLayout that reads an animation duration from XML and loads a fade animation from
 * resources when it is built. The duration comes from index 0 of the SlidingPanel styleable and
 * falls back to 300 ms if that attribute is absent. An animation listener hides the panel once an
 * animation ends. SavedState carries one int through a Parcel alongside the base view state.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel layout with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = styledAttrs.getInt(0, 300);
        // The TypedArray is recycled once the one value it needs has been read, because these
        // arrays are pooled.
        styledAttrs.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so siblings reclaim its space after the
            // animation.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            // The superclass state must be read first, in the same order writeToParcel writes it;
            // otherwise savedValue would read the wrong bytes.
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable requires a static CREATOR so the framework can rebuild SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
