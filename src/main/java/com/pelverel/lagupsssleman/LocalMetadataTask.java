package com.pelverel.lagupsssleman;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset (execute with the item's uri: a path on the
 * device, a file: uri or an http(s) URL). A TrackInfoCallback gets the tags; a plain Listener
 * gets TrackData.empty(), as such a track has no stream data.
 */
final class LocalMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;
    private final MetadataTask.Listener listener;

    LocalMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    LocalMetadataTask(MetadataTask.Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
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
