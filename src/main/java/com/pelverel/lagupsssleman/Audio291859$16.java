/*
 * Callback for a StreamMetadataTask on one AudioItem of the Audio291859 activity: success hands
 * the item and its TrackData to the activity's handler, and failure keeps the response text.
 */
package com.pelverel.lagupsssleman;

final class Audio291859$16 implements StreamMetadataTask.Callback {
	
	final Audio291859 this$0;
	final AudioItem val$item;
	
	Audio291859$16(
			final Audio291859 activity, 
			final AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onSuccess(final TrackData trackData) {
		this$0.onStreamMetadataTaskSuccessHandler(val$item, trackData);
	}
	
	@Override
	public final void onFailure(final String responseString, final int statusCode) {
		// Failure codes other than -3 and -1 are ignored and leave lastHtml unchanged.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		this.this$0.lastHtml = responseString;
	}
	
}
