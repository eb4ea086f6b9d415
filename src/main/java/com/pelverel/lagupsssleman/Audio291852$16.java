/*
 * Receives a stream metadata result for one audio item; track info goes to the owning activity for
 * display, and errors -3 and -1 record the stream URL as lastMetadataSource.
 */
package com.pelverel.lagupsssleman;

final class MetadataCallback implements StreamMetadataTask.Callback {
		final Audio291852 owner;
		final AudioItem audioItem;
		
		MetadataCallback(Audio291852 activity, AudioItem item)
		{
			owner = activity;
			audioItem = item;
		}

		@Override
		public final void onTrackInfo(StreamMetadata metadata)
		{
		    owner.showTrackInfo(audioItem, metadata);
		}

		@Override
		public final void onMetadataError(String streamUrl, int reason)
		{
			// Only error codes -3 and -1 keep the failing source
			if (reason != -3 && reason != -1) {
				return;
			}
			owner.lastMetadataSource = streamUrl;
		}
}
