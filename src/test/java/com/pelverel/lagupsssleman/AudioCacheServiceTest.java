/*
 * Exercises AudioCacheService's download, delete, save, load and merge jobs against a local HTTP
 * server. The server serves a seeded 40000-byte tone as audio/x-wav and an HTML page. Every
 * AudioCache broadcast is collected in arrival order by a LocalBroadcastManager receiver, and
 * last() picks the newest one of a given action. Each test starts the service with start(), then
 * runs the queued helper work with drain() or waitFor() before it checks file bytes, cache map
 * state and broadcast extras. Each service built is kept in running so tearDown can destroy it.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache jobs through AudioCacheService's own intents. The test plays the system's part: it
 * delivers the intents the service starts its helpers with, running an IntentService's work on
 * the test thread in place of its worker thread (see drain()).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes to which the action, broadcast and extra names are appended, e.g. ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.pelverel.lagupsssleman.AudioCache.action.";
    private static final String BROADCAST = "com.pelverel.lagupsssleman.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelverel.lagupsssleman.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from a fixed seed, so the served body is the same on every run and can be
     * compared byte for byte.
     */
    private final byte[] audio = new byte[40000];
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One entry per request for /tone.wav, so its size counts real downloads.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String toneUri;
    /**
     * Destroyed in tearDown; a test that destroys one early removes it from this list first.
     */
    private final List<ServiceController<AudioCacheService>> running = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port; toneUri reads it back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            serve(exchange, "audio/x-wav", audio);
        });
        server.createContext("/page.html", exchange -> serve(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        toneUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An IntentFilter rejects any intent carrying a category it does not list, so broadcasts
        // that carry the default category need this to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : running) {
            controller.destroy();
        }
    }

    @Test
    public void downloadStoresTheFileAtTheMapsPathWithTheNotificationShown() throws Exception {
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", toneUri);
        // Checked before drain(), so the notification is expected from onStartCommand itself,
        // before any download work runs.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        drain();

        String path = service.getFilePath(toneUri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(toneUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(toneUri).state);
        // The single request asked for any audio type.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSecondDownloadReportsAlreadyInCache() throws Exception {
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", toneUri);
        drain();
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", toneUri);
        drain();

        // Only one request reached the server, so the second job answered from the map; its state
        // then moves from DOWNLOADED to READY.
        assertEquals(1, acceptHeaders.size());
        assertEquals(service.getFilePath(toneUri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(toneUri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlResponseIsRefused() throws Exception {
        String pageUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", pageUri);
        drain();

        Intent error = last("ERROR");
        assertEquals(pageUri, error.getStringExtra(EXTRA + "FILE"));
        // The error text is expected to name the refused content type, and no file may be left at
        // the path reserved for the page.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(pageUri).state);
        assertFalse(service.isCached(pageUri));
        assertFalse(new File(service.getFilePath(pageUri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", toneUri);
        drain();
        File file = new File(service.getFilePath(toneUri));
        start(service, "DELETE", EXTRA + "FROM_URI", toneUri);
        // The delete is not waited for with drain() alone.
        waitFor("DELETED");

        assertFalse(file.exists());
        assertFalse(service.isCached(toneUri));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aSavedMapIsLoadedBackByANewInstance() throws Exception {
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", toneUri);
        drain();
        String path = service.getFilePath(toneUri);
        start(service, "SAVE_CACHE", EXTRA + "FILENAME", "audio_cache.dat");
        drain();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Index 0 is the service from setUp; removing it keeps tearDown from destroying it a
        // second time.
        running.remove(0).destroy();
        // A new process: the static caches are empty, only the file remains.
        AudioCacheService.putCache("audio_cache.dat", null);

        AudioCacheService second = newService();
        start(second, "LOAD_CACHE", EXTRA + "FILENAME", "audio_cache.dat");
        drain();
        // The loaded map is the one a client's setActiveFile then makes current.
        second.setActiveFile("audio_cache.dat");
        assertTrue(second.isCached(toneUri));
        assertEquals(path, second.getFilePath(toneUri));
    }

    @Test
    public void generatedPathsNeverOverwriteAFile() throws Exception {
        // A file of the same name that the map does not know of stays as it is.
        File other = new File(service.cacheMap.getDirectory(), "tone.wav");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[] {1, 2, 3});
        start(service, "DOWNLOAD", EXTRA + "FROM_URI", toneUri);
        drain();

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(other.toPath()));
        // The taken name "tone.wav" gets "-1" before its extension, and the map stores that new
        // path.
        assertEquals(new File(other.getParent(), "tone-1.wav").getPath(), service.getFilePath(toneUri));
        assertTrue(service.isCached(toneUri));
    }

    @Test
    public void mergeBringsAnotherFilesItemsIntoTheCurrentMapAndDeletesThatFile() throws Exception {
        // Another cache file on disk knows the tone as cached; the current map knows another item.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(toneUri, "/music/tone.wav");
        old.setCached(toneUri, true);
        AudioCacheSaver.write(app, "old_cache.dat", old);
        service.setActiveFile("current.dat");
        drain();
        // An item only the current map knows; the merge must keep it alongside the tone from the
        // old file.
        service.setItemStatus("http://127.0.0.1/other.mp3", CacheItem.CacheState.QUEUED);

        service.mergeCache("old_cache.dat");
        waitFor("LOADED");
        assertTrue(service.isCached(toneUri));
        assertEquals("/music/tone.wav", service.getFilePath(toneUri));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://127.0.0.1/other.mp3").state);
        // The old file's deletion is not tied to the LOADED broadcast, so this polls for up to 100
        // rounds of 20 ms.
        for (int i = 0; i < 100 && app.getFileStreamPath("old_cache.dat").exists(); i++) {
            idleAndSleep();
        }
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());
    }

    /**
     * Sends a fixed-length 200 reply; closing the body stream in try-with-resources completes the
     * exchange.
     */
    private static void serve(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private AudioCacheService newService() {
        running.add(Robolectric.buildService(AudioCacheService.class).create());
        // The controller just added is the last one in the list.
        return running.get(running.size() - 1).get();
    }

    private void start(AudioCacheService target, String action, String key, String value) {
        // Calls onStartCommand directly with flags 0 and start id 1, carrying just one string
        // extra.
        target.onStartCommand(new Intent(ACTION + action).putExtra(key, value), 0, 1);
    }

    /**
     * Delivers the intents started services were given until none are left: the cache service's
     * helpers are created and their work runs here, on the test thread.
     */
    private void drain() throws Exception {
        // onHandleIntent is protected, so reflection with setAccessible lets the test call it in
        // place of the worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Runs main-looper work first, so services started from posted work are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so the loop also picks up intents
        // started by the work it runs and ends when none are left.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // Created with its intent, as the system would, before its work is handed over.
            IntentService helper = Robolectric.buildService(type, next).create().get();
            onHandleIntent.invoke(helper, next);
            helper.onDestroy();
            // LocalBroadcastManager delivers through the main looper, so idling here hands each
            // job's broadcasts to the receiver before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drains until the named AudioCache broadcast arrives (FileDeleter works on its own thread). */
    private void waitFor(String name) throws Exception {
        // Up to 100 rounds of drain and a 20 ms pause, about two seconds plus the work itself.
        for (int i = 0; i < 100 && last(name) == null; i++) {
            drain();
            idleAndSleep();
        }
        // Fails with the action name as its message if the broadcast never arrived.
        assertNotNull(name, last(name));
    }

    private static void idleAndSleep() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String name) {
        // Searches from the end, so the newest broadcast of that action wins; it returns null when
        // none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
