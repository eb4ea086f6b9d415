package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio291857 from its launcher entry, and the rules of its own code that its jobs use. */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough for all rows.
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h800dp")
public class Audio291857Test {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Rice Field Tone\n"
            + "http://127.0.0.1:18833/Audio291857/rice_field_tone.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    /** Requests for the stream server's status page (127.0.0.1:8000/7.html), which fails. */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private AudioService audio;
    private Audio291857_PlaylistManager manager;
    private Audio291857 screen;
    private ResolveInfo launcherEntry;

    @Before
    public void setUp() throws Exception {
        // The web host of the "playlist" entry and the stream's host, reached as the HTTP proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio291857.m3u", exchange -> {
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        // The device: a decoder for every source, mounted storage, no write-settings access yet,
        // and the services the screen binds and starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        manager = Robolectric.buildService(Audio291857_PlaylistManager.class).create().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Audio291857.class.getName())) {
                launcherEntry = entry;
            }
        }
        screen = Robolectric.buildActivity(Audio291857.class,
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
        assertEquals("Sleman Fields", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Chime C", "Rice Field Tone", "Chime G", "Sleman Radio"), titles);

        row(2).performClick();
        pump();

        assertEquals("Chime G", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Chime G", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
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
    public void aSoundNeedsWriteSettingsThenStorageAndIsNeverALiveStream() {
        choose(2, "Set as alarm sound");
        // First the app's own request for write-settings access, then the system's screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Then the storage permission, asked with the alarm group's code 3.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pump();

        Intent set = otherServices.get(0);
        assertEquals(4, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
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
            long end = System.nanoTime() + 10_000_000_000L;
            while (!screen.showingTrackInfo) {
                if (System.nanoTime() > end) {
                    fail("no track info dialog");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The dialog shows the item's title and description, without a stream section.
            assertEquals("Sleman Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(1, statusRequests.get());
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
            if (name.equals(Audio291857_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, round + 1);
            } else {
                otherServices.add(next);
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

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
