package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio291836 from its launcher entry, and its own track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough for all rows.
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h800dp")
public class Audio291836Test {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Low Hum\n"
            + "http://127.0.0.1:18833/Audio291836/low_hum.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>3,1,5,32,2,128,Chimes One - A tone</body></html>";
    private HttpServer server;
    private AudioService audio;
    private Audio291836_PlaylistManager manager;
    private Audio291836 screen;
    private ResolveInfo launcherEntry;

    @Before
    public void setUp() throws Exception {
        // The web host of the "playlist" entry and the stream server's status page, reached as
        // the HTTP proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio291836.m3u", exchange -> {
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        manager = Robolectric.buildService(Audio291836_PlaylistManager.class).create().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Audio291836.class.getName())) {
                launcherEntry = entry;
            }
        }
        screen = Robolectric.buildActivity(Audio291836.class,
                launcher.setClassName(app, launcherEntry.activityInfo.name)).setup().get();
        pump();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals("Sleman Hums", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            titles.add(text(row(i), android.R.id.text1));
        }
        assertEquals(Arrays.asList("Chime C", "Low Hum", "Chime G", "Chimes Live"), titles);

        row(2).performClick();
        pump();

        assertEquals("Chime G", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Chime G", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void aTapAfterShufflePlaysTheRowShown() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        pump();
        // The rows show the new order at once, so each row plays the title it shows.
        for (int i = 0; i < 4; i++) {
            String shown = text(row(i), android.R.id.text1);
            row(i).performClick();
            pump();
            assertEquals(shown, audio.getCurrentItem().title);
        }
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
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                if (screen.metadataTask != null) {
                    screen.metadataTask.get(20, TimeUnit.SECONDS);
                }
                pump();
                return ShadowDialog.getLatestDialog();
            }
        }
        fail("no Track info on row " + position);
        return null;
    }

    /** The system's part: runs the main thread and hands started services their intents. */
    private void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(Audio291836_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, round + 1);
            }
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
