package com.pelverel.lagupsssleman;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (execute with the descriptor from AssetManager.openFd) and closes
 * the descriptor.
 */
final class AssetMetadataTask extends TagTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback, null);
    }

    AssetMetadataTask(MetadataTask.Listener listener) {
        super(null, listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
