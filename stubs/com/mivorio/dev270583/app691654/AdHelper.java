// Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad layout it is
// given stays empty.
package com.mivorio.dev270583.app691654;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onStop(Activity activity) {
    }
}
