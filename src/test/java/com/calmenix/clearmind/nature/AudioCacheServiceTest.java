/*
 * Tests the audio cache service end to end against an in-process HTTP server on a free loopback
 * port. The tests send the intents the screens send and check the service's broadcasts, files and
 * status queries. Each server path is one case: a good sound, an HTML page, a 404, and a response
 * that stalls after its first chunk until the test lets it go. SystemPart runs the started
 * services and their background work. Replacing it before LOAD_CACHE makes the cache record come
 * back from the saved file.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calmenix.clearmind.nature.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache, driven with the intents and calls the screens make, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The action, broadcast and extra names are built from these prefixes, so they must match the
     * service's own string constants.
     */
    private static final String HOST = "127.0.0.1";
    private static final String ACTION = "com.calmenix.clearmind.nature.AudioCache.action.";
    private static final String BROADCAST = "com.calmenix.clearmind.nature.AudioCache.broadcast.";
    private static final String EXTRA = "com.calmenix.clearmind.nature.extra.";
    private static final String CACHE_FILE = "Audio336988_cache.dat";
    /**
     * Bytes that start with "ID3" but are not a real MP3; the tests only check that they are
     * stored unchanged.
     */
    private static final byte[] SOUND = "ID3 not really an mp3".getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * slowStarted opens once the slow response has flushed its first chunk; slowRelease holds back
     * the second chunk until the test or tearDown counts it down.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private SystemPart system;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext("/rain.mp3", exchange -> {
            // Records the Accept header so the download test can check that the service asks for
            // audio.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, 200, "audio/mpeg", SOUND);
        });
        // Status 200 with an HTML content type, so the service has to judge by content type and
        // not only by status.
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8",
                "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8)));
        // The opposite case: an audio content type with status 404.
        server.createContext("/gone.mp3", exchange -> reply(exchange, 404, "audio/mpeg", SOUND));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body of unknown length, so the client can read the
            // first chunk while the handler waits.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SOUND);
                body.flush();
                slowStarted.countDown();
                // Waits at most 10 seconds, so a test that never releases the latch still lets the
                // handler finish.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(SOUND);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        system = new SystemPart();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled slow handler finish before stop closes the
        // server.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sending body.length as the response length tells the client where the body ends.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://" + HOST + ":" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        // Builds an explicit intent for AudioCacheService with the given action and no data URI.
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    /** The intent a screen sends when it is not bound to the cache service. */
    private Intent download(String url, boolean autoplay) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", autoplay);
    }

    /**
     * Sends the intents as startService would and lets the services, the delete task and the
     * downloads finish; returns the cache service's broadcasts.
     */
    private List<Intent> send(Intent... intents) {
        // Clearing first means the result holds only the broadcasts caused by this call.
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        system.run();
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the cache service's own broadcasts and drops any others the app sent.
            if (broadcast.getAction().startsWith(BROADCAST)) broadcasts.add(broadcast);
        }
        return broadcasts;
    }

    private static Intent last(List<Intent> broadcasts, String action) {
        // An empty list throws IndexOutOfBoundsException, which fails the test just as a wrong
        // action would.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + action, broadcast.getAction());
        return broadcast;
    }

    private AudioCacheService cacheService() {
        return system.service(AudioCacheService.class);
    }

    @Test
    public void downloadStoresTheFileWhoseRecordSurvivesSaveAndLoad() throws Exception {
        String url = url("/rain.mp3");
        // The AUTOPLAY flag travels unchanged from the request to the DOWNLOADED broadcast.
        Intent downloaded = last(send(download(url, true)), "DOWNLOADED");

        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        last(send(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", CACHE_FILE)), "SAVED");

        // A fresh SystemPart before LOAD_CACHE means the completed record must be read back from
        // CACHE_FILE.
        system = new SystemPart();
        last(send(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", CACHE_FILE)), "LOADED");
        assertTrue(cacheService().isCompleted(url));
        assertEquals(path, cacheService().getFilePath(url));
        // A second download of a completed URL answers ALREADY_IN_CACHE with the same path and
        // with this request's AUTOPLAY value, false.
        Intent already = last(send(download(url, false)), "ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(already.getBooleanExtra(EXTRA + "AUTOPLAY", true));
    }

    @Test
    public void deleteRemovesTheFileAndItsRecord() throws Exception {
        String url = url("/rain.mp3");
        String path = last(send(download(url, false)), "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        // DELETE is keyed by the source URL, and the DELETED broadcast returns the path that was
        // removed.
        Intent deleted = last(send(intent("DELETE").putExtra(EXTRA + "FROM_URI", url)), "DELETED");

        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService().isCompleted(url));
    }

    @Test
    public void downloadCancelledWhileItRunsEndsCancelledAndLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        // The queued starts are run one at a time by hand instead of through send, so the download
        // stays in progress rather than being run to its end.
        app.startService(download(url, false));
        system.startCommand(shadowOf(app).getNextStartedService());
        // The second started intent is one that the first start queued; both must run before the
        // download reaches the server.
        system.startCommand(shadowOf(app).getNextStartedService());
        // Once slowStarted opens, the server is partway through its response; idling the main
        // looper then delivers the status changes posted so far.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.DOWNLOADING, cacheService().getStatus(url));

        // Cancels through a direct call, as a bound screen would, and runs the start that the call
        // queues before the rest of the body is released.
        cacheService().cancelDownload(url);
        system.startCommand(shadowOf(app).getNextStartedService());
        slowRelease.countDown();
        // An empty send only lets the remaining work finish.
        send();

        assertEquals(CacheStatus.CANCELLED, cacheService().getStatus(url));
        assertFalse(new File(cacheService().getFilePath(url)).exists());
        assertFalse(new File(cacheService().getTempPath(url)).exists());
    }

    @Test
    public void htmlPageOrErrorStatusGivesErrorAndStoresNothing() throws Exception {
        // Both bad answers must end the same way: an ERROR broadcast, ERROR status, and neither
        // the final nor the temporary file left on disk.
        for (String url : Arrays.asList(url("/page.mp3"), url("/gone.mp3"))) {
            last(send(download(url, false)), "ERROR");

            assertEquals(CacheStatus.ERROR, cacheService().getStatus(url));
            assertFalse(cacheService().isCompleted(url));
            assertFalse(new File(cacheService().getFilePath(url)).exists());
            assertFalse(new File(cacheService().getTempPath(url)).exists());
        }
    }
}
