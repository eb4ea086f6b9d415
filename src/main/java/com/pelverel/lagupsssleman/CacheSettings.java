package com.pelverel.lagupsssleman;

/** The user's cache settings. There is no settings screen, so both are fixed. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Caching is on: AudioCacheService queues downloads and deletes cached files. */
    public static boolean isEnabled() {
        return true;
    }

    /** Items marked QUEUED are not fetched by themselves; only an explicit download fetches. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
