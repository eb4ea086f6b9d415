package com.pelverel.lagupsssleman;

/** The status of a SHOUTcast stream as its /7.html page reports it. */
final class TrackData {

    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    /** Stream status: 0 is offline, any other value online. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackData(int online, int currentListeners, int uniqueListeners, int peakListeners,
              int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no stream data" instance. Callers detect it by identity, so it is always the
     * same object.
     */
    static TrackData empty() {
        return EMPTY;
    }

    /** The current song title; "" when the server reports none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
