package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Screen Audio291847 from its launcher entry. */
public class Audio291847Test extends AudioScreenTest<Audio291847, Audio291847_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Morning Bell\n"
            + "http://127.0.0.1:18833/Audio291847/morning_bell.ogg\n";

    public Audio291847Test() {
        super(Audio291847.class, Audio291847_PlaylistManager.class, Audio291847_PlaylistManager::onHandleIntent,
                "/Audio291847.m3u", M3U);
    }

    @Test
    public void launcherEntryShowsTheListPlaysTheFirstTrackAndATapPlaysThatTrack() {
        assertEquals("Sleman Bell Hours", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = titles(4);
        assertEquals(Arrays.asList("Low Chime", "Morning Bell", "High Chime", "Chimes Live"), titles);
        // A fresh launch plays the first track.
        assertEquals("Low Chime", audio.getCurrentItem().title);

        tapPlays(2, "High Chime");
    }
}
