package com.pelverel.lagupsssleman;

import android.content.Context;

/** The station name that share texts fall back to. */
public final class StationNames {

    private StationNames() {
    }

    /** The string resource id of the default station name: the app name. Never -1. */
    public static int getDefaultStationId(Context context) {
        return R.string.app_name;
    }

    /** The station name for an id from getDefaultStationId. */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
