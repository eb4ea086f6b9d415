package com.pelverel.lagupsssleman;

/**
 * Callback for the stream metadata lookup of an audio item.
 */
final class Audio291855$16 implements StreamMetadataTask.Callback {

    Audio291855$16(Audio291855 audio291855, AudioItem audioItem)
    {
        this.outer = audio291855;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the message on outer; every other code is ignored.
        if (i == -3 || i == -1)
        {
            outer.lastStatusMessage = s;
        }
    }

    @Override
    public final void onComplete(TrackData trackdata)
    {
        // The result is passed on with the item the lookup was started for.
        outer.onTrackDataLoaded(item, trackdata);
    }

    final Audio291855 outer;
    final AudioItem item;
}
