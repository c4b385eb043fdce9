/*
 * Runs MediaResolver against a loopback HTTP server on a free port that answers /7.html with the
 * status and page each test sets, and records every listener call in order. Each test sets the
 * response, executes a resolver on the stream URL of that host and port, then calls finish. finish
 * blocks on the task and idles the loopers, so the listener has run before the assertions.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups, started as the screens start them from the track context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** The stream server's stand-in, serving its stats page with the status and body set here. */
    private HttpServer server;
    private String streamUrl;
    /**
     * Volatile because the test thread writes these and the server's handler thread reads them.
     */
    private volatile int status;
    private volatile String page;

    /** What the screen's listener heard, in order. */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Results and errors go into one list, so the tests can assert their relative order; an error
     * is recorded as "url code".
     */
    private final MediaResolver.ResolveListener listener = new MediaResolver.ResolveListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            heard.add(info);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so any non-ASCII
            // page is still framed right.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the task's work, then runs its delivery on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() rethrows a failure of the background work wrapped in ExecutionException, so such a
        // failure fails the test.
        task.get();
        SystemPart.idleLoopers();
    }

    @Test
    public void aLiveStreamGivesItsServerStats() throws Exception {
        status = 200;
        // The expectation below reads 12,1,40,100,9,128 as current 12, online 1, peak 40, max 100,
        // unique 9 and 128 kbps; the title keeps its own commas after the sixth field.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Rain, Thunder and Wind</body></html>";

        finish(new MediaResolver(listener).execute(streamUrl));

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals("online 1, 12 current, 9 unique, 40 peak, 100 max, 128 kbps, Rain, Thunder and Wind",
                "online " + info.online + ", " + info.currentListeners + " current, " + info.uniqueListeners
                        + " unique, " + info.peakListeners + " peak, " + info.maxListeners + " max, "
                        + info.bitrate + " kbps, " + info.getSongTitle());
    }

    @Test
    public void aStreamWithoutStatsReportsTheCodeAndUrlThenAnEmptyResult() throws Exception {
        status = 404;
        page = "<html><body>Not Found</body></html>";
        finish(new MediaResolver(listener).execute(streamUrl));

        status = 200;
        page = "<html><body>It works!</body></html>";
        finish(new MediaResolver(listener).execute(streamUrl));

        // Each failed lookup gives two calls: onError with its code, then onTrackInfo with the
        // single shared empty TrackInfo that assertSame checks; 404 gives HTTP_ERROR, and a 200
        // page without stats gives NOT_STATS.
        assertEquals(4, heard.size());
        assertEquals(streamUrl + " " + MediaResolver.HTTP_ERROR, heard.get(0));
        assertSame(TrackInfo.empty(), heard.get(1));
        assertEquals(streamUrl + " " + MediaResolver.NOT_STATS, heard.get(2));
        assertSame(TrackInfo.empty(), heard.get(3));
    }
}
