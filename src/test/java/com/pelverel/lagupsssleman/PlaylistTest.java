/*
 * Tests Playlist on its own, built from parallel arrays through PlaylistExpander without the
 * manager service. build passes title and description arrays full of nulls, so any title must come
 * from the entry itself or its file name. One test checks that shuffle keeps every item and the
 * current item; the other serves a .pls and an .m3u from a local HttpServer and checks how their
 * entries become tracks on either side of an asset.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** Playlist's own rules: shuffle, and the .pls and .m3u forms of a "playlist" entry. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist build(String[] files, String[] types) {
        return new Playlist.PlaylistExpander("id", "title")
                .expand(files, new String[files.length], new String[files.length], types).build();
    }

    @Test
    public void shuffleKeepsTheItemsAndTheCurrentItem() {
        // Six distinct file names, so a lost or duplicated item after shuffling shows up as fewer
        // than six distinct URIs.
        String[] files = {"a", "b", "c", "d", "e", "f"};
        Playlist playlist = build(files, new String[] {"url", "url", "url", "url", "url", "url"});
        // Index 2 is "c"; shuffle must leave that same instance as the current item.
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();

        // assertSame compares instances, so a copy with equal fields would fail.
        assertSame(current, playlist.getCurrentItem());
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        assertEquals(6, uris.size());
    }

    @Test
    public void remoteListEntriesTakeTheirTitleElseTheFileName() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known before start because create already binds the socket.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Entry 1 has a Title1 line; entry 2 has only Length2=-1, so its title falls back to the
        // file name with the query dropped, "second.ogg".
        String pls = "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/x/first.ogg\nTitle1=First\n"
                + "File2=" + base + "/second.ogg?x=1\nLength2=-1\n";
        server.createContext("/list.pls", exchange -> {
            byte[] bytes = pls.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // An .m3u line whose URL has a query is a track too.
        String m3u = "#EXTM3U\n#EXTINF:-1,Live\n" + base + "/live?id=7\n";
        server.createContext("/list.m3u", exchange -> {
            byte[] bytes = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Two .pls entries, one asset and one .m3u entry give the 2 + 1 + 1 = 4 items checked
            // below, in that order.
            Playlist playlist = build(new String[] {base + "/list.pls", "c.wav", base + "/list.m3u"},
                    new String[] {"playlist", "asset", "playlist"});
            assertEquals(4, playlist.size());
            assertEquals("First", playlist.getItem(0).title);
            assertEquals("second.ogg", playlist.getItem(1).title);
            // The query is dropped from the title only; the URI keeps it.
            assertEquals(base + "/second.ogg?x=1", playlist.getUri(1));
            assertEquals("c.wav", playlist.getUri(2));
            assertEquals("Live", playlist.getItem(3).title);
            assertEquals(base + "/live?id=7", playlist.getUri(3));
        }
        finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
