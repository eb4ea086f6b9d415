package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio291857 from its launcher entry, and the rules of its own code that its jobs use. */
public class Audio291857Test extends AudioScreenTest<Audio291857, Audio291857_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Rice Field Tone\n"
            + "http://127.0.0.1:18833/Audio291857/rice_field_tone.ogg\n";

    /** Requests for the stream server's status page (127.0.0.1:8000/7.html), which fails. */
    private final AtomicInteger statusRequests = new AtomicInteger();

    public Audio291857Test() {
        super(Audio291857.class, Audio291857_PlaylistManager.class, Audio291857_PlaylistManager::onHandleIntent,
                "/Audio291857.m3u", M3U);
    }

    /** The stream's host. */
    @Override
    protected void serve(HttpServer server) {
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    @Override
    protected boolean soundJobs() {
        return true;
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals("Sleman Fields", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = titles(4);
        assertEquals(Arrays.asList("Chime C", "Rice Field Tone", "Chime G", "Sleman Radio"), titles);

        tapPlays(2, "Chime G");
    }

    @Test
    public void aSoundNeedsWriteSettingsThenStorageAndIsNeverALiveStream() {
        Intent set = setAlarmSound(2);
        assertEquals("Audio291857", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("Chime G", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        choose(3, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, otherServices.size());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        for (int ask = 0; ask < 2; ask++) {
            choose(3, "Track info");
            // The status page is read off the main thread; its result is posted back.
            await(() -> screen.showingTrackInfo, "no track info dialog");
            // The dialog shows the item's title and description, without a stream section.
            assertEquals("Sleman Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(1, statusRequests.get());
    }
}
