/*
 * Drives the player service with start intents while Robolectric's media player shadow stands in
 * for playback, then reads the state, text and position broadcasts it sends. Each command advances
 * the main looper by 200 ms, so preparation has finished before the checks. The tests cover play,
 * pause, resume and stop, the end of the list under each repeat mode, a source that fails to open,
 * and the soundboard's actions.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev270583.app691654.";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's player: every source plays for 2 s after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 100);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding must return a binder whose serviceReference resolves to this very instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceReference.get());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio193332/radio_playlist_691654_270583_193332";
        // Tracks are built from four parallel resource arrays; the tests rely on index 1 being
        // Morning Tune and index 2 Evening Tune.
        playlist = builder.addTracks(app, R.array.Radio193332_track_files, R.array.Radio193332_track_titles,
                R.array.Radio193332_track_descriptions, R.array.Radio193332_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    private void command(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        // 200 ms covers the 100 ms of preparing, so the track is already playing when the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Gathers the STATE extra of every STATE_CHANGED broadcast in send order, giving the full
     * history since setUp.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Keeps the last match while scanning, or returns null if the action never went out.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesAndStopsAnAssetTrack() {
        // Plays track 1; later commands pass -1 and act on the current track.
        command(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Morning Tune", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // A further second of playback gives the position updates a value above 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1) > 0);

        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing drops the foreground state, and playing again restores it.
        assertTrue(shadowOf(service).isForegroundStopped());
        command(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertFalse(shadowOf(service).isForegroundStopped());
        command(service.getStopAction(), -1);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // After a stop the position reads -1, which TimeFormatter shows as 0:00.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfTheListRepeatsOnlyWithRepeatAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last track, so 2500 ms of idling lets it finish, and ALL_TRACKS then
        // wraps back to index 0.
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, playlist.getCurrentIndex());
        // Track 0 is the live stream, so the service reports it as streaming.
        assertTrue(service.isStreaming());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Two nexts from index 0 reach the last track, and with repeat off its end stops playback
        // there.
        command(service.getNextAction(), -1);
        command(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        // Previous moves the index back one and does not restart playback while stopped.
        command(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackIsReported() {
        // The shadow throws the registered IOException when this URI is set as the data source, so
        // the track cannot be opened.
        playlist.getItem(2).uri = "http://localhost:8000/files/bad.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(2).uri), new java.io.IOException("bad"));
        command(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // The error text names the track by its title.
        assertEquals("Cannot play Evening Tune", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardActionsPlayPauseAndStop() {
        // The soundboard uses the same playlist but its own action strings; pause and stop take
        // effect without idling the looper.
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(playlist);
        soundboard.onStartCommand(new Intent(soundboard.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(soundboard.isPlaying());
        soundboard.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 2);
        assertTrue(soundboard.isPaused());
        soundboard.onStartCommand(new Intent(P + "soundboard.action.STOP"), 0, 3);
        assertTrue(soundboard.isStopped());
    }
}
