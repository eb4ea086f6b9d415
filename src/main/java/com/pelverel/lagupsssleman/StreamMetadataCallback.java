package com.pelverel.lagupsssleman;

/*
 * Callback {@link StreamMetadataTask} berdasarkan track yang
 * dipilih saat ini.
 */
final class StreamMetadataCallback implements StreamMetadataTask.Callback {
	final Audio291838 owner;
	final AudioItem item;
	
	StreamMetadataCallback(Audio291838 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// menangani data track
	@Override
    public final void onTrackData(TrackData trackData) {
        owner.showTrackInfo(item, trackData);
    }

    // handle pada kesalahan: html hanya disimpan untuk hasil -3 dan -1
    @Override
    public final void onError(String html, int result) {
        // Only results -3 and -1 store the html. Other codes leave the previous lastBadHtml
        // unchanged.
        switch (result) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
