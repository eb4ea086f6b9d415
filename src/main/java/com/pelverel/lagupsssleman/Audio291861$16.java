/*
 * Passes track data for one AudioItem on to the owning Audio291861. Stores the error message on
 * the owner only for codes -1 and -3 and ignores every other code.
 */
package com.pelverel.lagupsssleman;

final class Audio291861$16 implements StreamMetadataTask.Callback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio291861 audio;

    @Override
    public final void onTrackData(TrackData trackData)
    {
        Audio291861.access$3300(audio, item, trackData);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code) {
        case -1:
        case -3: {
                audio.metadataError = message;
                return;
            }
        }
    }

    Audio291861$16(Audio291861 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }
}
