/*
 * Forwards stream metadata from a StreamMetadataTask to the Audio291850 instance along with its
 * AudioItem, and keeps an error message only when the code is -3 or -1, ignoring every other code.
 */
package com.pelverel.lagupsssleman;

final class Audio291850$16 implements StreamMetadataTask.Callback
{
	final Audio291850 outer;
	final AudioItem item;

	Audio291850$16 (Audio291850 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackData(TrackData trackData)
	{
		Audio291850.access$3300(this.outer, this.item, trackData);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code != -3 && code != -1)
		{
			return;
		}

		this.outer.streamError = message;
	}
}
