package com.pelverel.lagupsssleman;

/**
 * Stand-in for the ad service, which is an outside service and is not rebuilt here. Its calls
 * show nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }
}
