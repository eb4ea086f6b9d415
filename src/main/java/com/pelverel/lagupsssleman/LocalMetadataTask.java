package com.pelverel.lagupsssleman;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset (execute with the item's uri: a path on the
 * device, a file: uri or an http(s) URL).
 */
final class LocalMetadataTask extends TagTask<String> {

    LocalMetadataTask(TrackInfoCallback callback) {
        super(callback, null);
    }

    LocalMetadataTask(MetadataTask.Listener listener) {
        super(null, listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else if (uri.startsWith("file:")) {
            retriever.setDataSource(Uri.parse(uri).getPath());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
