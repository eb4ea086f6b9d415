package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio291838 from its launcher entry, and the rules of its own code that its jobs use. */
public class Audio291838Test extends AudioScreenTest<Audio291838, Audio291838_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Evening Chime\n"
            + "http://127.0.0.1:18833/Audio291838/evening_chime.ogg\n"
            + "#EXTINF:2,Morning Chime\nhttp://127.0.0.1:18833/Audio291838/morning_chime.ogg\n";

    /** How the stream's status page answers: 0 drops the connection, else that HTTP status. */
    private volatile int statusPageAnswer;
    private final AtomicInteger statusPageRequests = new AtomicInteger();

    public Audio291838Test() {
        super(Audio291838.class, Audio291838_PlaylistManager.class, Audio291838_PlaylistManager::onHandleIntent,
                "/Audio291838.m3u", M3U);
    }

    /** The web host of the stream (127.0.0.1:8000). */
    @Override
    protected void serve(HttpServer server) {
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            if (statusPageAnswer != 0) {
                exchange.sendResponseHeaders(statusPageAnswer, -1);
            }
            exchange.close();
        });
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals("Sleman Days", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the tracks of its list.
        List<String> titles = titles(5);
        assertEquals(Arrays.asList("Chime C", "Evening Chime", "Morning Chime", "Chime G", "Sleman Live"), titles);

        tapPlays(2, "Morning Chime");
    }

    @Test
    public void aStreamThatDidNotAnswerIsAskedAgainButARefusedOneIsNot() throws Exception {
        // Nothing answers (-2): the dialog shows the item alone, and the next try goes online.
        statusPageAnswer = 0;
        trackInfoOfTheStream();
        statusPageAnswer = 404;
        int before = statusPageRequests.get();
        trackInfoOfTheStream();
        assertTrue(statusPageRequests.get() > before);
        // A refused page (-3) is remembered: the dialog opens without asking again.
        before = statusPageRequests.get();
        trackInfoOfTheStream();
        assertEquals(before, statusPageRequests.get());
    }

    /** Chooses "Track info" on the stream row, waits for the dialog and closes it. */
    private void trackInfoOfTheStream() throws InterruptedException {
        choose(4, "Track info");
        await(() -> screen.showingTrackInfo, "no track info dialog");
        assertTrue(screen.showingTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
