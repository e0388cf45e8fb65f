/*
 * Handles each request on an IntentService worker thread: it reads the whole file into memory,
 * rebuilds an AudioCacheMap from its Parcel bytes, and broadcasts the map back within this
 * package. The bytes are in the format AudioCacheSaver writes with Parcel.marshall, so the two
 * classes must change together.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the app's file named in FILENAME and answers with LOADED (with
 * the map; a file not yet written gives an empty one) or ERROR, echoing FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev270583.app691654.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The reply starts as ERROR and becomes LOADED only when the read succeeds or the file is
        // missing. Any other IOException or RuntimeException, such as an unknown state name in the
        // data, leaves it as ERROR.
        Intent reply = new Intent("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.ERROR");
        try {
            AudioCacheMap map = new AudioCacheMap();
            try {
                map = read(fileName);
            } catch (FileNotFoundException e) {
                // Nothing cached yet.
            }
            reply.setAction("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.mivorio.dev270583.app691654.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // This is added after the try block, so the success reply and the error reply both carry
        // the file name.
        reply.putExtra(EXTRA_FILENAME, fileName);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        InputStream in = openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the read position at the end of the data, so the position is
            // rewound to 0 before the map is read back.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
