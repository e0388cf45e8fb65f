/*
 * Runs on an IntentService worker thread. It flattens the map into a Parcel, writes the
 * Parcel.marshall bytes to a private app file (replacing any earlier content), and broadcasts the
 * result within this package.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map of AUDIO_CACHE to the app's file named in FILENAME and answers with
 * SAVED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev270583.app691654.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev270583.app691654.extra.AUDIO_CACHE");
        // Stays ERROR unless both the write and the close finish. A missing map throws
        // NullPointerException at writeToParcel, which is caught as a RuntimeException.
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The parcel is recycled on every path, after its bytes have been marshalled.
            parcel.recycle();
        }
        // The action name is the fixed prefix followed by the result word.
        sendBroadcast(new Intent("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast." + result)
                .putExtra(EXTRA_FILENAME, fileName).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
