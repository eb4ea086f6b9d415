package com.pelverel.lagupsssleman;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups that the "Track info" dialog runs in the background. The screens
 * hold the running task only to cancel it; after cancel(true) nothing is delivered.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the result of a lookup on the main thread. */
    interface Listener {
        /**
         * @param trackData the stream's status data, null when the lookup failed, or
         *                  TrackData.empty() when the item has no stream data
         */
        void onTrackData(TrackData trackData);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, and
     * releases it. A missing tag is null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    /** Releases a retriever; release() is declared to throw IOException from API 29 on. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing left to free.
        }
    }
}
