/*
 * AsyncTask that fetches /7.html from the stream's server on a worker thread and gives at most a
 * few kilobytes of it to ShoutcastInfo.parse. onPostExecute hands the result to the listener, and
 * that result is null on any failure.
 */
package com.mivorio.dev270583.app691654;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's server from its /7.html page, and hands it to the listener
 * on the UI thread; null when the server cannot be reached or its answer is not a status.
 */
public class StreamMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {

    public interface OnLoadListener {
        void onLoad(ShoutcastInfo info);
    }

    private final OnLoadListener listener;

    public StreamMetadataTask(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            // The absolute path /7.html replaces the stream URL's path but keeps scheme, host and
            // port, so path /live on port 8000 becomes /7.html on port 8000. A URL whose
            // connection is not HTTP throws ClassCastException, and the result is null.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTCAST servers answer a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 gives null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size is checked before each 1024-byte read, so reading stops once 4096 bytes
                // are held (at most 5119) or when the task is cancelled.
                for (int n; page.size() < 4096 && !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                in.close();
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onLoad(info);
    }
}
