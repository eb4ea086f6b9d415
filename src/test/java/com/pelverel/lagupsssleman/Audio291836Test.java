package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio291836 from its launcher entry, and its own track-info callbacks. */
public class Audio291836Test extends AudioScreenTest<Audio291836, Audio291836_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Low Hum\n"
            + "http://127.0.0.1:18833/Audio291836/low_hum.ogg\n";

    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>3,1,5,32,2,128,Chimes One - A tone</body></html>";

    public Audio291836Test() {
        super(Audio291836.class, Audio291836_PlaylistManager.class, Audio291836_PlaylistManager::onHandleIntent,
                "/Audio291836.m3u", M3U);
    }

    /** The stream server's status page. */
    @Override
    protected void serve(HttpServer server) {
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            answer(exchange, statusPage);
        });
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals("Sleman Hums", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = titles(4);
        assertEquals(Arrays.asList("Chime C", "Low Hum", "Chime G", "Chimes Live"), titles);

        tapPlays(2, "Chime G");
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamWhoseBadStatusPageIsNotAskedAgain() throws Exception {
        // An asset: its tags through TrackInfoTaskCallback; the refresh spinner stays off.
        Dialog dialog = trackInfo(0);
        assertEquals("Chime C", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Half a second of 523 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        dialog.dismiss();

        // A live stream: the server's /7.html through StreamInfoCallback.
        dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        assertEquals("Chimes Live" + nl + nl + "Chimes One - A tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        dialog.dismiss();

        // A page that is no status page is remembered, and that stream is not asked again.
        statusPage = "<html><body>no status here</body></html>";
        dialog = trackInfo(3);
        assertEquals("Chimes Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        dialog.dismiss();
        dialog = trackInfo(3);
        assertEquals("Chimes Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(2, statusRequests.get());
    }

    /** Chooses "Track info" on the row, lets its lookup finish and returns the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        choose(position, "Track info");
        if (screen.metadataTask != null) {
            screen.metadataTask.get(20, TimeUnit.SECONDS);
        }
        pump();
        return ShadowDialog.getLatestDialog();
    }
}
