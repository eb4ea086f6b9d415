package com.pelverel.lagupsssleman;

import android.media.MediaMetadataRetriever;

/**
 * Base of the tag lookups of bundled and local tracks. A TrackInfoCallback gets the tags (null
 * when the track can't be read); a plain Listener gets TrackData.empty(), as such a track has no
 * stream data.
 */
abstract class TagTask<Params> extends MetadataTask<Params, TrackInfo> {

    private final TrackInfoCallback callback;
    private final MetadataTask.Listener listener;

    TagTask(TrackInfoCallback callback, MetadataTask.Listener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    /** Points the retriever at the track; a RuntimeException means it can't be read. */
    abstract void setSource(MediaMetadataRetriever retriever, Params source);

    @Override
    @SuppressWarnings("unchecked")
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            listener.onTrackData(TrackData.empty());
        }
    }
}
