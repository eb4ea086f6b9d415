package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen Audio291835 from its launcher entry, and the rules of its own code that its jobs use. */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough for all rows.
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h800dp")
public class Audio291835Test {

    private static final String M3U = "#EXTM3U\n#EXTINF:1,Temple Gong\n"
            + "http://127.0.0.1:18833/Audio291835/temple_gong.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService audio;
    private Audio291835_PlaylistManager manager;
    private Audio291835 screen;
    private ResolveInfo launcherEntry;

    @Before
    public void setUp() throws Exception {
        // The web host of the "playlist" entry, reached as the HTTP proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio291835.m3u", exchange -> {
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        // The device: a decoder for every source, and the services the screen binds and starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        manager = Robolectric.buildService(Audio291835_PlaylistManager.class).create().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Audio291835.class.getName())) {
                launcherEntry = entry;
            }
        }
        screen = Robolectric.buildActivity(Audio291835.class,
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
        assertEquals("Sleman Gongs", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Low Gong", "High Gong", "Temple Gong", "Sleman Radio"), titles);

        row(1).performClick();
        pump();

        assertEquals("High Gong", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("High Gong", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(android.R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void aTapAfterShufflePlaysTheRowShown() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        pump();
        // The rows show the new order at once, so each row plays the title it shows.
        for (int i = 0; i < 4; i++) {
            String shown = ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString();
            row(i).performClick();
            pump();
            assertEquals(shown, audio.getCurrentItem().title);
        }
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
            if (name.equals(Audio291835_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, round + 1);
            }
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }
}
