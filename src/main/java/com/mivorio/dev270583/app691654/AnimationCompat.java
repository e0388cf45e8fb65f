/*
 * Holds int constants for the direction a banner leaves in, and a static check of whether an
 * activity may run view animations.
 */
package com.mivorio.dev270583.app691654;

import android.app.Activity;
import android.os.Build;

/**
 * Where a banner animates away to, and whether this device animates views.
 */
public final class AnimationCompat {

    public static final class Position {
        public static final int UP = 0;
        public static final int DOWN = 1;
    }

    public static final class Checks {
        /**
         * View animations need Honeycomb or later and an activity that is not finishing.
         */
        public static boolean isSupported(Activity activity) {
            // The version is tested first, so isFinishing is only asked on Honeycomb and later.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !activity.isFinishing();
        }
    }
}
