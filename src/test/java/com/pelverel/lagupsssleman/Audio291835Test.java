package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

import java.util.Arrays;

/** Screen Audio291835 from its launcher entry; the harness adds the shuffle rule. */
public class Audio291835Test extends AudioScreenTest<Audio291835, Audio291835_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:1,Temple Gong\n"
            + "http://127.0.0.1:18833/Audio291835/temple_gong.ogg\n";

    public Audio291835Test() {
        super(Audio291835.class, Audio291835_PlaylistManager.class, Audio291835_PlaylistManager::onHandleIntent,
                "/Audio291835.m3u", M3U);
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals("Sleman Gongs", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        assertEquals(Arrays.asList("Low Gong", "High Gong", "Temple Gong", "Sleman Radio"), titles(4));
        // A fresh launch starts the first track by itself.
        assertEquals("Low Gong", audio.getCurrentItem().title);

        tapPlays(1, "High Gong");
    }
}
