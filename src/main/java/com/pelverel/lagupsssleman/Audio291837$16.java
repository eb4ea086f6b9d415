package com.pelverel.lagupsssleman;

final class Audio291837$16 implements StreamMetadataTask.Callback  {
    final Audio291837 outer;
    final AudioItem item;

    Audio291837$16(Audio291837 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    /**
     * Passes the retrieved track data to the activity
     *
     * @param trackData Retrieved track data
     */
    @Override
    public final void onMetadata(final TrackData trackData) {
       // Forwards the item together with the retrieved data to the outer instance on every call.
       Audio291837.access$3300(outer, item, trackData);
    }

    /**
     * Keeps the message for status codes -3 and -1
     *
     * @param message Status message
     * @param code Status code
     */
    @Override
    public final void onStatus(final String message, final int code) {
       // Only codes -3 and -1 replace the message. Any other code leaves the previous message in
       // place.
       if (code != -3 && code != -1) {
          return;
       }

       outer.statusMessage = message;
    }
}
