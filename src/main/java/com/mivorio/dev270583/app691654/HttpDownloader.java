/*
 * Fetches a URL's body into a file in three steps. First openConnection() sends the request with
 * the given headers and timeouts and rejects error answers. Then the caller may check
 * hasUnacceptableContentType() on that connection. Last, downloadToFile() streams the body to
 * disk, reporting the byte count to a ProgressCallback that can stop it, and always closes and
 * disconnects the connection.
 */
package com.mivorio.dev270583.app691654;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class HttpDownloader {

    /**
     * Hears how a download goes.
     */
    public interface ProgressCallback {
        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesDownloaded);

        /**
         * Called once, before any data is read, with the body length the server announced, and
         * only when that length is known and above zero.
         */
        void addTotalBytes(long bytes);
    }

    /**
     * Connects to the URL, asking for the accepted types.
     *
     * @param userAgent sent as the User-Agent when not null
     * @return null when the URL is not an HTTP one
     * @throws IOException when the server cannot be reached or answers with an error
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // Creating the connection sends nothing yet; the request goes out at getResponseCode()
        // below, so every header and timeout must be set before that call.
        URLConnection connection = new URL(url).openConnection();
        // A URL whose scheme does not give an HttpURLConnection gives null rather than an
        // exception, so callers must check for null.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeoutMillis);
        http.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        // Reading the code sends the request and waits for the answer, so a connection this method
        // returns has already been answered with a code below 400.
        int code = http.getResponseCode();
        // Any 4xx or 5xx code disconnects and throws, with the code and message in the text; for
        // example a 404 gives "HTTP 404" followed by the server's message.
        if (code >= 400) {
            http.disconnect();
            throw new IOException("HTTP " + code + " " + http.getResponseMessage());
        }
        return http;
    }

    /**
     * True when the answer's content type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // Only the part before the first ';' is compared, trimmed and lower-cased, so "Text/HTML;
        // charset=utf-8" is matched as "text/html". The set must therefore hold lower-case types.
        // A missing content type gives false.
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the answer's body to the file, telling the callback each step. When the callback
     * asks to stop, the partial file is deleted and this returns quietly.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // getContentLength() is -1 when the server sends no length, so the total is then never
        // reported.
        if (connection.getContentLength() > 0) {
            callback.addTotalBytes(connection.getContentLength());
        }
        InputStream in = connection.getInputStream();
        boolean stopped = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // The stop flag is checked before each read, so once the callback asks to stop no
                // more bytes are read or written.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // The callback gets the running total, not the size of this chunk: after reads
                    // of 8192 and 100 bytes it sees 8192, then 8292.
                    stopped = callback.onProgress(total);
                }
            } finally {
                out.close();
            }
        } finally {
            // The input is closed and the connection dropped even when writing fails. The output
            // stream was already closed by the inner finally.
            in.close();
            connection.disconnect();
        }
        // The partial file is removed only after both streams are closed. A download ended by an
        // exception is not removed here.
        if (stopped) {
            file.delete();
        }
    }
}
