package com.pelverel.lagupsssleman;

/**
 * This receives the metadata for a track.
 */
final class TrackDataCallback implements StreamMetadataTask.Callback {

	private final Audio291857 activity;
	private final AudioItem item;

	/**
	 * Constructor with Audio291857 and AudioItem
	 * @param activity
	 * @param item
	 */
	TrackDataCallback(Audio291857 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Pass the resulting TrackData on to the activity.
	 */
	@Override 
	public void onResult(final TrackData trackData) {
		// Every result, including a null one, is passed straight through.
		activity.showTrackInfo(item, trackData);
	}

	/**
	 * Returned an error message.
	 * Save the message when status is -3 or -1.
	 */
	@Override 
	public void onError(final String message, final int status) {
		// Only statuses -3 and -1 keep the message, in activity.lastBadHtml. Any other error
		// status is dropped.
		switch(status) {
		case -3:
			// FALLS THROUGH
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
