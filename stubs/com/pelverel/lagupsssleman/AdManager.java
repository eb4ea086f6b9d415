package com.pelverel.lagupsssleman;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is an outside service and is not rebuilt here. Its calls
 * show nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }

    /** Would load an ad into the container (which may be null); shows nothing. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would re-arm ad loading after a restart; does nothing. */
    public static void reset() {
    }
}
