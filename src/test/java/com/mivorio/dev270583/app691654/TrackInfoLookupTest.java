/*
 * Runs the app's background lookups against a local HttpServer that serves a status page at
 * /7.html and the asset morning.mp3 at /files/morning.mp3. Every listener writes into one shared
 * result slot, which starts as "nothing". That lets a task that never calls back be told apart
 * from one that delivers null. finish waits for the task, then idles the main looper so the
 * callback runs before the slot is read.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    private String base;
    /**
     * The "nothing" marker means no callback has run; tests reset the slot between tasks so each
     * check sees only the latest callback.
     */
    private final Object[] result = {"nothing"};

    @Before
    public void setUp() throws IOException {
        // Copies the asset into memory byte by byte so the server can answer with exactly the same
        // bytes the asset loader reads.
        InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("Radio193332/morning.mp3");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = asset.read()) != -1; ) {
            bytes.write(c);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The song title holds a comma, so the test shows that the fields after the sixth are kept
        // together as one title.
        server.createContext("/7.html", answer("<html><body>3,1,5,32,4,128,Song, with a comma</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/files/morning.mp3", answer(bytes.toByteArray()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static HttpHandler answer(final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }

    /**
     * get waits for the background work. A cancelled task throws CancellationException instead,
     * which is swallowed so the slot is returned unchanged. The looper idle then delivers any
     * result callback.
     */
    private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            task.get();
        } catch (CancellationException e) {
            // A cancelled task has no result.
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private StreamMetadataTask statusTask() {
        return new StreamMetadataTask(new StreamMetadataTask.OnLoadListener() {
            @Override
            public void onLoad(ShoutcastInfo info) {
                result[0] = info;
            }
        });
    }

    private final RemoteTrackInfoTask.OnLoadListener tagListener = new RemoteTrackInfoTask.OnLoadListener() {
        @Override
        public void onLoad(TrackInfo info) {
            result[0] = info;
        }
    };

    @Test
    public void streamStatusIsReadFromTheStatusPage() throws Exception {
        // Only /7.html serves the page, so a correct result shows the task fetches that path on
        // the stream's host rather than the stream URL itself.
        ShoutcastInfo info = (ShoutcastInfo) finish(statusTask().execute(base + "stream"));
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNotAStatusOrARefusedConnectionIsAFailure() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/7.html", answer("<html><body>Not a status</body></html>".getBytes(StandardCharsets.UTF_8)));
        other.start();
        // The slot held "nothing" before this call, so a null here shows the listener was called,
        // with null.
        assertNull(finish(statusTask().execute("http://127.0.0.1:" + other.getAddress().getPort() + "/stream")));
        other.stop(0);
        int closedPort;
        ServerSocket socket = new ServerSocket(0);
        closedPort = socket.getLocalPort();
        socket.close();
        // Resetting the slot means this second null proves a second callback, not a value left
        // over from the first.
        result[0] = "nothing";
        assertNull(finish(statusTask().execute("http://127.0.0.1:" + closedPort + "/")));
    }

    @Test
    public void tagsAreReadFromAnAssetAndFromAUrl() throws Exception {
        // The same file is read here through an asset file descriptor, and then over HTTP; both
        // must give the same title and year.
        TrackInfo info = (TrackInfo) finish(new AssetInfoLoader(tagListener)
                .execute(RuntimeEnvironment.getApplication().getAssets().openFd("Radio193332/morning.mp3")));
        assertEquals("Morning Tune", info.title);
        assertEquals("Mivorio Band", info.artist);
        assertEquals("Radio Tunes", info.album);
        assertEquals("2026", info.year);
        // Clearing the slot means a missing second callback leaves null, and the test then fails
        // on info.title.
        result[0] = null;
        info = (TrackInfo) finish(new RemoteTrackInfoTask(tagListener).execute(base + "files/morning.mp3"));
        assertEquals("Morning Tune", info.title);
        assertEquals("2026", info.year);
    }

    @Test
    public void aCancelledTaskCallsNothingBack() throws Exception {
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(tagListener);
        task.execute(base + "files/morning.mp3");
        // The task is cancelled right after it starts. The slot stays "nothing", so onLoad is
        // never called for it.
        assertTrue(task.cancel(true));
        assertEquals("nothing", finish(task));
    }
}
