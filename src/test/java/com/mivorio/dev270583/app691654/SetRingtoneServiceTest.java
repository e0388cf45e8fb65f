/*
 * Runs SetRingtoneService's onHandleIntent directly with an AudioItem, the Radio193332 folder and
 * a ringtone type, then reads the action of the last broadcast sent. An asset track must end in
 * RINGTONE_SET, with the default ringtone pointing into external media. A live stream or a file
 * missing from the folder must broadcast ERROR.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra keys and the broadcast actions.
     */
    private static final String P = "com.mivorio.dev270583.app691654.SetRingtoneService.";

    private String send(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Radio193332").putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, so its broadcast is already recorded when
        // the list is read. If no broadcast was sent, get(-1) throws and the test fails.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() {
        AudioItem item = new AudioItem();
        // The uri is a file name inside the folder extra; TrackInfoLookupTest opens the same asset
        // at Radio193332/morning.mp3.
        item.uri = "morning.mp3";
        item.title = "Morning Tune";
        assertEquals(P + "RINGTONE_SET", send(item, RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void aBadItemIsAnError() {
        AudioItem live = new AudioItem();
        live.uri = "http://localhost:8000/";
        // A LIVE_STREAM source is an error even though it has a URL.
        live.source = AudioItem.TrackType.LIVE_STREAM;
        assertEquals(P + "ERROR", send(live, RingtoneManager.TYPE_ALARM));
        AudioItem missing = new AudioItem();
        missing.uri = "missing.mp3";
        assertEquals(P + "ERROR", send(missing, RingtoneManager.TYPE_NOTIFICATION));
    }
}
