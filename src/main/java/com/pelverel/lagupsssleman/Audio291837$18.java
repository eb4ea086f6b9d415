package com.pelverel.lagupsssleman;

final class Audio291837$18 implements Runnable {
    final Audio291837 outer;
    final AudioItem item;

    Audio291837$18(Audio291837 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog without retrieved metadata
     */
    @Override
    public final void run() {
       // Remove the progress dialog
       outer.removeDialog(3);
       // Unlike Audio291837$17, access$5500 runs here before the info fields are filled.
       Audio291837.access$5300(outer);
       Audio291837.access$5500(outer);

       outer.infoTitle = item.title;
       // No metadata is available, so every retrieved field is blank and only the item's own title
       // and description are shown.
       outer.infoArtist = "";
       outer.infoAlbum = "";
       outer.infoGenre = "";
       outer.infoNotes = "";
       outer.infoDescription = item.description;

       Audio291837.access$5100(outer);

       outer.trackInfoShown = true;
    
       // Show the dialog containing the track info
       outer.showDialog(2);
    }
}
