/*
 * AsyncTask that opens the first URL on a worker thread and lets TrackInfo.read parse the stream.
 * The result goes to the listener in onPostExecute, and any IOException from connecting or reading
 * becomes null.
 */
package com.mivorio.dev270583.app691654;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of an audio file at a URL, and hands them to the listener on the UI thread; null
 * when the file cannot be reached or has no tags that can be read.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {

    public interface OnLoadListener {
        void onLoad(TrackInfo info);
    }

    private final OnLoadListener listener;

    public RemoteTrackInfoTask(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            // Only urls[0] is used, so execute must be given at least one URL.
            URLConnection connection = new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                return TrackInfo.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips onPostExecute for a cancelled task, so the listener is not called then.
        listener.onLoad(info);
    }
}
