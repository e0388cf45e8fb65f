/*
 * Runs as an AsyncTask. The background step opens the first descriptor's stream and parses it with
 * TrackInfo.read, and the UI-thread step hands the result to the listener.
 */
package com.mivorio.dev270583.app691654;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file in the app's assets, and hands them to the listener on the UI
 * thread; null when the file has no tags that can be read.
 */
public class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {

    private final RemoteTrackInfoTask.OnLoadListener listener;

    public AssetInfoLoader(RemoteTrackInfoTask.OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // Only files[0] is read. Any IOException from opening, reading or closing gives a null
            // result instead of a crash.
            InputStream in = files[0].createInputStream();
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
        listener.onLoad(info);
    }
}
