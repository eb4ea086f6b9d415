package com.pelverel.lagupsssleman;

/**
 * Where a PlaylistManager's last task stands. Stored by name() in its SharedPreferences, so the
 * constant names must stay.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
