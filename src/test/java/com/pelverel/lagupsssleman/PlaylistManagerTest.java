/*
 * Drives the playlist manager service by calling onHandleIntent directly with EXPAND and LOAD
 * intents. It then checks the local broadcasts the service sends and the static current playlist
 * it leaves behind. A throwaway HTTP server, reached as the HTTP proxy through system properties,
 * serves the .m3u text that an expand downloads. startManager must run before expand or load,
 * because both call through the pm field and rely on its receiver to fill the broadcasts list.
 * Each helper idles the main looper after the call, so broadcasts posted there are delivered
 * before the assertions read them.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio291833_PlaylistManager's jobs: EXPAND (with SAVE) and LOAD, and the load/expand rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are appended to this prefix, as in PM + "action.EXPAND" or PM +
     * "broadcast.ERROR".
     */
    private static final String PM = "com.pelverel.lagupsssleman.Audio291833.PlaylistManager.";
    /**
     * Extra keys are appended to this prefix; unlike PM it has no "Audio291833." segment, so the
     * two prefixes are not interchangeable.
     */
    private static final String EXTRA = "com.pelverel.lagupsssleman.PlaylistManager.extra.";
    /**
     * App-private file that EXPAND writes when saving and LOAD reads; the stale-file test reaches
     * it through getFileStreamPath.
     */
    private static final String FILE = "Audio291833_playlist.json";
    /**
     * One entry gets its title from the #EXTINF line; the second is a bare URL, which the expand
     * test expects to be titled by its file name.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:3,Server tone\nhttp://127.0.0.1:18833/one.wav\n"
            + "http://127.0.0.1:18833/music/two.wav\n";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; last() reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Stays null in tests that never call serve, which tearDown checks before stopping it.
     */
    private HttpServer server;
    private Audio291833_PlaylistManager pm;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clearing the proxy settings keeps a later test from routing its HTTP through a server
        // that has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /**
     * The arrays' "playlist" entry names 127.0.0.1:18833/Audio291833.m3u; the test server takes a
     * free port and gets that request as the HTTP proxy, so a server a run left on 18833 is not hit.
     */
    private void serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio291833.m3u", handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    private static HttpHandler answer(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The content length is the byte count of the UTF-8 text, so non-ASCII titles are
            // still framed correctly.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private void startManager() {
        // create() runs onCreate only; the tests then call onHandleIntent themselves, so each job
        // finishes on the test thread before the helper returns.
        pm = Robolectric.buildService(Audio291833_PlaylistManager.class).create().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // All five broadcasts are heard, so a test can count everything the manager sends, for
        // example that a cancelled expand sends only ERROR.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        // An intent matches only if each of its categories is listed in the filter, so intents
        // sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    /** As the screen's expandPlaylist does it. */
    private void expand() {
        // The seed's cache key, source and owner are set before build, and setCurrentPlaylist
        // installs it as the playlist the EXPAND works on.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(ctx);
        seed.cacheKey = "Audio291833/playlist_774842_495624_291833";
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        seed.ownerClassName = "com.pelverel.lagupsssleman.Audio291833";
        Audio291833_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent intent = new Intent(PM + "action.EXPAND", null, ctx, Audio291833_PlaylistManager.class);
        // Resource ids of four parallel arrays; their "playlist" entry names the .m3u that the
        // test server answers.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio291833_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio291833_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio291833_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio291833_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the manager also writes FILE, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        pm.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * maxAge is in milliseconds; the stale-file test shows that an older file is refused as STALE
     * and that 0 accepts any age.
     */
    private void load(long maxAge) {
        Intent intent = new Intent(PM + "action.LOAD", null, ctx, Audio291833_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        pm.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the newest broadcast has the given action, then returns its STATUS extra, which
     * is null when the extra is absent.
     */
    private String last(String broadcast) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PM + "broadcast." + broadcast, intent.getAction());
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAndALaterLoadReadsItBackFresh() throws Exception {
        serve(answer(M3U));
        startManager();
        expand();

        // The expand's broadcast comes first and the save's broadcast comes last.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        last("PLAYLIST_SAVED");
        Playlist expanded = Audio291833_PlaylistManager.getCurrentPlaylist();
        // The list's two tracks replace its entry; the asset entries and the stream stay around them.
        assertEquals(5, expanded.size());
        // An asset entry keeps the bare file name as its URI, while the folder is held separately
        // on the playlist.
        assertEquals("track_1.wav", expanded.getUri(0));
        assertEquals("Server tone", expanded.getItem(1).title);
        // This line has no #EXTINF, so its title is the last path segment of its URL.
        assertEquals("two.wav", expanded.getItem(2).title);
        assertEquals("http://127.0.0.1:18833/music/two.wav", expanded.getUri(2));
        assertTrue(expanded.getItem(3).isAsset());
        assertEquals("Audio291833", expanded.folder);

        // Clearing the current playlist makes the following checks read what LOAD built from the
        // file, not what EXPAND left.
        Audio291833_PlaylistManager.setCurrentPlaylist(null);
        // One day, far more than the seconds-old age of the file just saved.
        load(86400000L);
        last("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio291833_PlaylistManager.readStatus(pm));
        Playlist loaded = Audio291833_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals("Server tone", loaded.getItem(1).title);
    }

    @Test
    public void missingStaleOrEmptyFileIsNotLoaded() throws Exception {
        // App storage is fresh for each test, so FILE does not exist yet.
        startManager();
        load(86400000L);
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED"));

        // A file saved two days ago is stale for a one-day max age, but loads with max age 0.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("id", "title");
        // Saves a playlist with no items through the loader, then rewrites only the "timestamp"
        // field of the saved JSON.
        new Playlist.PlaylistLoader(seed.build()).save(ctx, FILE);
        File file = ctx.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Two days back, so 2 days is greater than the 1-day max age below.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        load(86400000L);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED"));
        // A max age of 0 disables the age check, so the same two-day-old file loads.
        load(0L);
        last("PLAYLIST_LOADED");

        // A timestamp in the future is stale too.
        json.put("timestamp", System.currentTimeMillis() + 60000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        load(86400000L);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED"));

        // An empty file is a load error, and no load is left pending.
        new FileOutputStream(file).close();
        load(86400000L);
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED"));
        // The error path still clears the loading flag.
        assertFalse(Audio291833_PlaylistManager.isLoading(pm));
    }

    @Test
    public void cancelDuringExpandDropsTheResult() throws Exception {
        // startManager comes first because the server handler below calls into pm.
        startManager();
        // The CANCEL arrives while the list is being downloaded.
        serve(exchange -> {
            // The CANCEL reaches the service from the server's thread while the test thread is
            // inside onHandleIntent waiting for the list; the list is still sent afterwards.
            pm.onStartCommand(new Intent(PM + "action.CANCEL", null, ctx, Audio291833_PlaylistManager.class), 0, 2);
            answer(M3U).handle(exchange);
        });
        expand();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last("ERROR"));
        // The cancelled job sends exactly one broadcast: no PLAYLIST_EXPANDED and no
        // PLAYLIST_SAVED.
        assertEquals(1, broadcasts.size());
        // The seed playlist stays empty, and no file is written.
        assertEquals(0, Audio291833_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(ctx.getFileStreamPath(FILE).exists());

        // An EXPAND that was still queued when the CANCEL came is reported once, as cancelled.
        broadcasts.clear();
        expand();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last("ERROR"));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void failedDownloadIsAnExpandError() throws Exception {
        startManager();
        serve(exchange -> {
            // A 404 with length -1 sends headers and no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        expand();

        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), last("ERROR"));
    }
}
