package com.pelverel.lagupsssleman;

/** Receives the tags read by AssetMetadataTask or LocalMetadataTask, on the main thread. */
interface TrackInfoCallback {
    /** @param trackInfo the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
