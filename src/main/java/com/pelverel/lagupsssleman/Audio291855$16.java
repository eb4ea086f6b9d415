/*
 * Forwards one audio item's stream-metadata lookup to the owning Audio291855: completed track data
 * goes to onTrackDataLoaded. Status messages are kept only for codes -3 and -1.
 */
package com.pelverel.lagupsssleman;

/**
 * Callback for the stream metadata lookup of an audio item.
 */
final class Audio291855$16 implements StreamMetadataTask.Callback {

    Audio291855$16(Audio291855 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            outer.lastStatusMessage = message;
        }
    }

    @Override
    public final void onComplete(TrackData trackData)
    {
        outer.onTrackDataLoaded(item, trackData);
    }

    final Audio291855 outer;
    final AudioItem item;
}
