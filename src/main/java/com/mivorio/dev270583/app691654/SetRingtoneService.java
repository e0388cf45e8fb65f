/*
 * IntentService that handles one request at a time on its worker thread. onHandleIntent reads the
 * item, asset folder and sound type from extras, and store copies the audio into the public folder
 * for that type and registers it in the media store. The returned content Uri becomes the default
 * for the type. Every request ends in one broadcast limited to this package, with action PREFIX
 * plus RINGTONE_SET or ERROR.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager.TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2, TYPE_ALARM 4): copies its audio where the system keeps that kind of sound,
 * adds it to the media store and makes it the default; replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev270583.app691654.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent == null ? null : intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A null intent or a missing type leaves type 0, which matches none of the three types, so
        // store throws and the reply stays ERROR.
        int type = intent == null ? 0 : intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String reply = PREFIX + "ERROR";
        try {
            // Live streams and items without a uri are skipped, so nothing is written and ERROR is
            // sent.
            if (item != null && item.uri != null && !item.source.isLiveStream()) {
                Uri uri = store(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                reply = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught too, such as a SecurityException when the app may not
            // write system settings, so the broadcast below is always sent.
            e.printStackTrace();
        }
        sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        // Example: type 2, TYPE_NOTIFICATION, picks the Notifications folder and sets
        // IS_NOTIFICATION on the new row.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        } else {
            throw new IOException("Unknown sound type " + type);
        }
        // The file is named after the last segment of the item's uri, and the title falls back to
        // that name when the item has none.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title == null ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(column, true);
        Uri uri;
        OutputStream out;
        // From API 29 the media store creates the file under RELATIVE_PATH and opens it for
        // writing. Earlier versions write the file themselves and record its absolute path in
        // DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot make " + dir);
            }
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        InputStream in = null;
        try {
            in = !item.isAsset() ? new URL(item.uri).openStream()
                    : getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is always closed, and in only if it was opened.
            out.close();
            if (in != null) {
                in.close();
            }
        }
        return uri;
    }
}
