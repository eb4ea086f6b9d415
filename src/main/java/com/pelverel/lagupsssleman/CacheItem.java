package com.pelverel.lagupsssleman;

/** One entry of an AudioCacheMap: where a remote item is stored and how far its caching is. */
public class CacheItem {

    /** The states of a cache item. name() is broadcast as the STATUS extra, so keep the spelling. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /** True when the file at fileName holds the downloaded item. */
    public boolean cached;
    /** The path the item is (or will be) stored at; empty when none was set. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** An item-level number that AudioCacheService.setProgress writes (the stored position). */
    public int progress;

    /** The item of an untracked uri: not cached, no path, state NONE. A new object each time. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
