package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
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
import com.sun.net.httpserver.HttpExchange;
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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * The harness of the screen tests: the screen S started from its launcher entry, with the list of
 * its "playlist" entry served through the HTTP proxy, and pump() playing the system's part for
 * its services (AudioService and its own PlaylistManager M).
 */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough for all rows.
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h800dp")
public abstract class AudioScreenTest<S extends Activity, M extends IntentService> {

    protected final Application app = RuntimeEnvironment.getApplication();
    /** The intents of started services other than AudioService and the screen's manager. */
    protected final List<Intent> otherServices = new ArrayList<Intent>();
    protected AudioService audio;
    protected S screen;
    protected ResolveInfo launcherEntry;

    private final Class<S> screenClass;
    private final Class<M> managerClass;
    private final BiConsumer<M, Intent> handleIntent;
    private final String m3uPath;
    private final String m3u;
    private HttpServer server;
    private M manager;

    /**
     * @param handleIntent the manager's onHandleIntent (protected, so named in the screen's package)
     * @param m3uPath the path of the "playlist" entry's list on its web host (127.0.0.1:18833)
     * @param m3u that list
     */
    protected AudioScreenTest(Class<S> screenClass, Class<M> managerClass, BiConsumer<M, Intent> handleIntent,
            String m3uPath, String m3u) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.handleIntent = handleIntent;
        this.m3uPath = m3uPath;
        this.m3u = m3u;
    }

    @Before
    public void setUp() throws Exception {
        // The web host of the "playlist" entry, and those of serve(), reached as the HTTP proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(m3uPath, exchange -> answer(exchange, m3u));
        serve(server);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        // The device: a decoder for every source, for the sound jobs mounted storage and no
        // write-settings access yet, and the services the screen binds and starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        if (soundJobs()) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            writeSettings(AppOpsManager.MODE_ERRORED);
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        manager = Robolectric.buildService(managerClass).create().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launcherEntry = launcherEntryAmong(app.getPackageManager().queryIntentActivities(launcher, 0));
        screen = Robolectric.buildActivity(screenClass,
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
    public void aRefreshAfterShuffleKeepsThePlayingTrackCurrent() {
        // A row whose track the shuffle moved, so the reloaded list holds it at another index.
        List<String> inOrder = titles(4);
        int moved = -1;
        while (moved < 0) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            pump();
            for (int i = 0; i < 4 && moved < 0; i++) {
                moved = titles(4).get(i).equals(inOrder.get(i)) ? -1 : i;
            }
        }
        row(moved).performClick();
        pump();
        AudioItem playing = audio.getCurrentItem();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        pump();

        assertSame(playing, audio.getCurrentItem());
        assertEquals(playing.uri, audio.getPlaylist().getCurrentItem().uri);
    }

    /** Adds the contexts of other hosts the screen asks (the stream's status page...). */
    protected void serve(HttpServer server) {
    }

    /** Whether the screen's sound jobs are tested (see the device in setUp). */
    protected boolean soundJobs() {
        return false;
    }

    /** The launcher entry that starts the screen: the one of the screen's class. */
    protected ResolveInfo launcherEntryAmong(List<ResolveInfo> entries) {
        ResolveInfo found = null;
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(screenClass.getName())) {
                found = entry;
            }
        }
        return found;
    }

    /** The system's part: runs the main thread and hands started services their intents. */
    protected void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(managerClass.getName())) {
                handleIntent.accept(manager, next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, round + 1);
            } else {
                otherServices.add(next);
            }
        }
    }

    /** Runs the main thread until done holds (work off it posts its result back), 10 s at most. */
    protected void await(BooleanSupplier done, String failure) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail(failure);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** The titles of the first rows. */
    protected List<String> titles(int rows) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows; i++) {
            titles.add(text(row(i), android.R.id.text1));
        }
        return titles;
    }

    /** Long-presses the row and chooses the context-menu item with that title. */
    protected void choose(int position, String title) {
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

    /**
     * Sets the row's track as alarm sound as the user does: first the app's own request for
     * write-settings access, then the system's screen, then the storage permission, asked with
     * the alarm item's menu code 3, which becomes the alarm sound type 4. Returns the intent that
     * starts SetRingtoneService.
     */
    protected Intent setAlarmSound(int position) {
        choose(position, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pump();

        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        return set;
    }

    /**
     * Taps the row as the user does: its track plays, its title shows with the pause button, and
     * the current-track marker moves from the first row to it.
     */
    protected void tapPlays(int position, String title) {
        row(position).performClick();
        pump();

        assertEquals(title, audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(position).findViewById(android.R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(android.R.id.icon).getVisibility());
    }

    protected void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Answers the request with 200 and the body. */
    protected static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
