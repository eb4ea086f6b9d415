package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

/** Screen Audio291834 from its launcher entry, and the rules of its own code that its jobs use. */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough for all rows.
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h800dp")
public class Audio291834Test {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Low Bell\n"
            + "http://127.0.0.1:18833/Audio291834/bell_low.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService audio;
    private Audio291834_PlaylistManager manager;
    private Audio291834 screen;
    private ResolveInfo launcherEntry;

    @Before
    public void setUp() throws Exception {
        // The web host of the "playlist" entry (127.0.0.1:18833), reached as the HTTP proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio291834.m3u", exchange -> {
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
        manager = Robolectric.buildService(Audio291834_PlaylistManager.class).create().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(Audio291834.class.getName())) {
                launcherEntry = info;
            }
        }
        screen = Robolectric.buildActivity(Audio291834.class,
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
    public void launcherEntryShowsTheListPlaysTheFirstTrackAndATapPlaysItsTrack() {
        assertEquals("Sleman Chimes", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        assertEquals(Arrays.asList("Chime C", "Low Bell", "Chime G", "Chimes Live"), titles());
        // A fresh start plays the first track by itself.
        assertEquals("Chime C", audio.getCurrentItem().title);

        row(2).performClick();
        pump();

        assertEquals("Chime G", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Chime G", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, row(2).findViewById(android.R.id.icon).getVisibility());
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

    @Test
    public void trackInfoOfABundledTrackShowsItsTextsWithoutTheRefreshSpinner() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        screen.onContextItemSelected(item(menu, "Track info"));
        // The tags are read on a worker thread; the dialog comes back on the main thread.
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 100 && !shown.contains("Half a second of 523 Hz"); i++) {
            Thread.sleep(20);
            pump();
            shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Chime C", "Half a second of 523 Hz")));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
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
            if (name.equals(Audio291834_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, round + 1);
            }
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static android.view.MenuItem item(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        fail("no context item " + title);
        return null;
    }

    /** The texts of the shown TextViews under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
