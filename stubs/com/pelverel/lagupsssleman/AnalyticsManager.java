package com.pelverel.lagupsssleman;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is an outside service and is not rebuilt here.
 * Analytics are never enabled and the consent calls do nothing.
 */
public final class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void onConsentGranted() {
    }

    public static void onConsentDenied(Context context) {
    }

    public static boolean isEnabled() {
        return false;
    }
}
