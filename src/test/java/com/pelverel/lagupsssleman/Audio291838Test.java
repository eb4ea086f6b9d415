package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio291838 from its launcher entry, and the rules of its own code that its jobs use. */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough for all rows.
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h800dp")
public class Audio291838Test {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Evening Chime\n"
            + "http://127.0.0.1:18833/Audio291838/evening_chime.ogg\n"
            + "#EXTINF:2,Morning Chime\nhttp://127.0.0.1:18833/Audio291838/morning_chime.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** How the stream's status page answers: 0 drops the connection, else that HTTP status. */
    private volatile int statusPageAnswer;
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    private AudioService audio;
    private Audio291838_PlaylistManager manager;
    private Audio291838 screen;
    private ResolveInfo launcherEntry;

    @Before
    public void setUp() throws Exception {
        // The web hosts of the "playlist" entry (127.0.0.1:18833) and of the stream
        // (127.0.0.1:8000), reached as the HTTP proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio291838.m3u", exchange -> {
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            if (statusPageAnswer != 0) {
                exchange.sendResponseHeaders(statusPageAnswer, -1);
            }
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
        manager = Robolectric.buildService(Audio291838_PlaylistManager.class).create().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Audio291838.class.getName())) {
                launcherEntry = entry;
            }
        }
        screen = Robolectric.buildActivity(Audio291838.class,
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
        assertEquals("Sleman Days", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the tracks of its list.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Chime C", "Evening Chime", "Morning Chime", "Chime G", "Sleman Live"), titles);

        row(2).performClick();
        pump();

        assertEquals("Morning Chime", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Morning Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(android.R.id.icon).getVisibility());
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
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.showingTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
            if (name.equals(Audio291838_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, round + 1);
            }
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the row and chooses the context-menu item with that title. */
    private void choose(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        fail("no context item " + title);
    }
}
