package com.pelverel.lagupsssleman;

/**
 * What AudioCacheService is to its clients: the owner of the active cache map. Item status
 * changes are reported through a Listener.
 */
public interface AudioCacheController {

    /** Told of every change of an item's state; key is the item's uri. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
