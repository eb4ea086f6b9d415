package com.pelverel.lagupsssleman;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (execute with the descriptor from AssetManager.openFd) and closes
 * the descriptor. A TrackInfoCallback gets the tags; a plain Listener gets TrackData.empty(), as
 * an asset has no stream data.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;
    private final MetadataTask.Listener listener;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    AssetMetadataTask(MetadataTask.Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor afd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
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
