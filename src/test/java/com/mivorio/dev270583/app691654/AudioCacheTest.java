/*
 * Runs the audio cache service and the file downloader against a local HTTP server and checks the
 * broadcasts they send back. Commands go in as intents on the cache service, and
 * runStartedServices then runs each service that was started along the way on the test thread. The
 * server's paths each give one case: a good audio file, an HTML page, a server error, and a slow
 * body that cancels the running downloader partway through. Each test builds its own services, so
 * one test's cache state does not carry into the next.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline cache and the downloader, through their intents, against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name, so "AudioCache.action.DOWNLOAD" becomes a full
     * package-qualified action.
     */
    private static final String P = "com.mivorio.dev270583.app691654.";

    /**
     * Filled with a repeating 0..255 byte pattern, so a shifted or truncated copy fails the array
     * comparison; e.g. tune[256] is 0 again and tune[200] is (byte) 200, which is -56.
     */
    private final byte[] tune = new byte[50000];
    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Set by runStartedServices before onHandleIntent runs, so the slow handler on the server
     * thread can send it a cancel while it is still reading.
     */
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < tune.length; i++) {
            tune[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/tune.mp3", answer(200, "audio/mpeg"));
        server.createContext("/files/page.mp3", answer(200, "text/html; charset=utf-8"));
        server.createContext("/files/gone.mp3", answer(500, "audio/mpeg"));
        server.createContext("/files/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares 200000 bytes but sends only 8192 before cancelling, so the downloader
                // is cancelled while more of the body is still expected.
                exchange.sendResponseHeaders(200, tune.length * 4);
                OutputStream body = exchange.getResponseBody();
                body.write(tune, 0, 8192);
                body.flush();
                // A second start id (2) separate from the one used for the download, sent straight
                // to the running service rather than through the started-service queue.
                downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
                try {
                    for (int i = 0; i < 4; i++) {
                        body.write(tune);
                    }
                } catch (IOException e) {
                    // The downloader hung up.
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpHandler answer(final int code, final String type) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(code, tune.length);
                exchange.getResponseBody().write(tune);
                exchange.close();
            }
        };
    }

    /**
     * Runs the services that were started, as the system would, and delivers their broadcasts.
     */
    private void runStartedServices() throws Exception {
        // Re-polls after each run, so a service started by another service's handling (the cache
        // starting the downloader) is picked up in the same call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, next).create().get();
            if (service instanceof FileDownloader) {
                downloader = (FileDownloader) service;
            }
            // onHandleIntent is protected, so reflection is needed to run it synchronously instead
            // of on the IntentService worker thread.
            java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, next);
            // Idling the main looper delivers broadcasts and posted work before the next service
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the actions sent so far in send order, with the prefix stripped; intents with no
     * action are skipped.
     */
    private List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /**
     * Searches from the newest broadcast back, so repeated actions yield the latest one; null if
     * none was sent.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void command(AudioCacheService service, String action, String uri) throws Exception {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.FILENAME", "Radio193332_cache.dat"), 0, 1);
        runStartedServices();
    }

    @Test
    public void downloadsKeepsDeletesAndSavesTracks() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "tune.mp3";
        command(service, "DOWNLOAD", uri);
        // Status-change broadcasts are interleaved, so removing them leaves the real sequence;
        // e.g. "[STATUS_CHANGE, DOWNLOADING, STATUS_CHANGE, DOWNLOADED]" becomes "[DOWNLOADING,
        // DOWNLOADED]".
        assertEquals("[DOWNLOADING, DOWNLOADED]", broadcasts(P + "AudioCache.broadcast.").toString().replace("STATUS_CHANGE, ", ""));
        File file = new File(service.getPath(uri));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(tune, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));

        command(service, "DOWNLOAD", uri);
        assertEquals(file.getPath(), last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        command(service, "SAVE_CACHE", null);
        assertTrue(broadcasts(P + "AudioCache.broadcast.").contains("SAVED"));
        // A fresh service instance proves the saved cache file, not in-memory state, supplies the
        // entry after LOAD_CACHE.
        AudioCacheService another = Robolectric.buildService(AudioCacheService.class).create().get();
        command(another, "LOAD_CACHE", null);
        assertTrue(broadcasts(P + "AudioCache.broadcast.").contains("LOADED"));
        assertTrue(another.isCached(uri));
        assertEquals(file.getPath(), another.getPath(uri));

        command(service, "DELETE", uri);
        // DELETED arrives after the command returns, so this waits up to about 2 seconds (200 × 10
        // ms), idling the main looper each time.
        for (int i = 0; i < 200 && last(P + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(uri, last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aServerErrorAPageOrANonHttpUriIsAnError() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        command(service, "DOWNLOAD", base + "gone.mp3");
        // The error's FILE extra carries the HTTP status text, so a 500 answer must mention 500.
        assertTrue(last(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("500"));
        assertEquals(CacheItem.CacheState.ERROR, service.getState(base + "gone.mp3"));
        command(service, "DOWNLOAD", base + "page.mp3");
        assertEquals(CacheItem.CacheState.ERROR, service.getState(base + "page.mp3"));
        assertFalse(service.isCached(base + "page.mp3"));
        // A file: URI to a file that does not exist here, used to show that only HTTP sources are
        // downloaded.
        String local = new File(app.getFilesDir(), "tune.mp3").toURI().toString();
        command(service, "DOWNLOAD", local);
        assertEquals(CacheItem.CacheState.ERROR, service.getState(local));
        assertFalse(service.isCached(local));
    }

    @Test
    public void theDownloaderNamesTheFileAndCanBeCancelled() throws Exception {
        File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "tune.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        runStartedServices();
        assertTrue(broadcasts(P + "FileDownloader.broadcast.").contains("PROGRESS"));
        Intent downloaded = last(P + "FileDownloader.broadcast.DOWNLOADED");
        // With only a folder as TO_PATH, the file is named from the URL's last segment.
        assertEquals(new File(folder, "tune.mp3").getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(tune.length, new File(folder, "tune.mp3").length());

        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "slow.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        runStartedServices();
        List<String> sent = broadcasts(P + "FileDownloader.broadcast.");
        // The cancel must be the final broadcast and the partial file must be gone.
        assertEquals("CANCELLED", sent.get(sent.size() - 1));
        assertFalse(new File(folder, "slow.mp3").exists());
    }
}
