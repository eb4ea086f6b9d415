package com.pelverel.lagupsssleman;

final class Audio291837$17 implements TrackInfoCallback {
    final Audio291837 outer;
    final AudioItem item;

    Audio291837$17(Audio291837 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog with the retrieved metadata
     * @param trackInfo Metadata for the track, or null
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
       // Remove the progress dialog
       outer.removeDialog(3);
       Audio291837.access$5300(outer);

       outer.infoTitle = item.title;

       // A null result blanks artist, album and genre, so values from a previously shown track do
       // not carry over.
       if (trackInfo != null) {
          outer.infoArtist = trackInfo.artist;
          outer.infoAlbum = trackInfo.album;
          outer.infoGenre = trackInfo.genre;
       }
       else {  // unable to retrieve track info
          outer.infoArtist = "";
          outer.infoAlbum = "";
          outer.infoGenre = "";
       }
    
       outer.infoNotes = "";
       outer.infoDescription = item.description;

       Audio291837.access$5100(outer);

       // The flag is set before access$5500 runs and before dialog 2 is shown.
       outer.trackInfoShown = true;
       Audio291837.access$5500(outer);
    
       // Show the dialog containing the track info
       outer.showDialog(2);
    }
}
