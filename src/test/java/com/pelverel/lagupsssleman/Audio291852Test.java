package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Screen Audio291852 from its launcher entry, and the rules of its own code that its jobs use. */
public class Audio291852Test extends AudioScreenTest<Audio291852, Audio291852_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Gamelan Tone\n"
            + "http://127.0.0.1:18833/Audio291852/gamelan_tone.ogg\n";

    public Audio291852Test() {
        super(Audio291852.class, Audio291852_PlaylistManager.class, Audio291852_PlaylistManager::onHandleIntent,
                "/Audio291852.m3u", M3U);
    }

    /** The stream's host (its status page). */
    @Override
    protected void serve(HttpServer server) {
        server.createContext("/7.html",
                exchange -> answer(exchange, "<html><body>3,1,5,32,2,128,Gending - Pagi</body></html>"));
    }

    @Override
    protected boolean soundJobs() {
        return true;
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals("Sleman Bells", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = titles(4);
        assertEquals(Arrays.asList("Bell D", "Gamelan Tone", "Bell F", "Sleman Stream"), titles);
        // A fresh launch starts the first track by itself.
        assertEquals("Bell D", audio.getCurrentItem().title);

        tapPlays(2, "Bell F");
    }

    @Test
    public void anAlarmSoundNeedsWriteSettingsThenStorageAndIsNeverALiveStream() {
        Intent set = setAlarmSound(2);
        assertEquals("Audio291852", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("Bell F", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        choose(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, otherServices.size());
    }

    @Test
    public void streamTrackInfoShowsTheSongAndTheServerStatus() throws Exception {
        choose(3, "Track info");
        // The status page is read off the main thread; its result is posted back.
        await(() -> screen.showingTrackInfo, "no track info dialog");
        String sep = System.getProperty("line.separator");
        assertEquals("Sleman Stream" + sep + sep + "Gending - Pagi", screen.trackInfoTitle);
        assertEquals(String.join(sep, "Status: online", "Listeners: 3 (2 unique)", "Peak listeners: 5",
                "Max listeners: 32", "Bitrate: 128 kbps"), screen.trackInfoShoutcast);
        assertEquals("", screen.trackInfoArtist);
    }
}
