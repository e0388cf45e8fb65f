/*
 * A soundboard audio service that turns start commands into playback calls by matching the intent
 * action. Each get*Action method returns one of the strings onStartCommand matches, so commands
 * built from them come back to this dispatcher. The playback hooks are empty. onPrepared moves the
 * state to Playing and shows a notification. playFromStart seeks to zero when already playing,
 * then defers to the superclass.
 */
package com.mivorio.dev270583.app691654;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {
        // nothing to do
    }

    @Override
    protected final void onPlaybackReset() {
        // nothing to do
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onSourceSet(String source) {
        // nothing to do
    }

    @Override
    protected final void onPositionChanged(String source, long position) {
        // nothing to do
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent skips dispatch entirely. An action matching none of the strings below is
        // ignored without error.
        if (intent != null) {
            String action = intent.getAction();
            // These action strings must match the values returned by the get*Action methods below,
            // or the commands built from them will be silently ignored.
            if ("com.mivorio.dev270583.app691654.soundboard.action.PLAY".equals(action)) {
                playFromStart(intent);
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev270583.app691654.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(PlaybackState.Playing);
        // The text is the title plus the playing string, such as "Drum (Playing)".
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    final void playFromStart(Intent intent) {
        // Only when already playing is the current sound rewound to 0, and only if the controller
        // supports SEEK_TO. The superclass call then runs in every case.
        if (state == PlaybackState.Playing) {
            if (playbackController != null && playbackController.supports(PlaybackAction.Action.SEEK_TO)) {
                playbackController.seekTo(0);
            }
        }
        super.playFromStart(intent);
    }

    @Override
    final int getNotificationId() {
        // Fixed notification id 1, distinct from foreground id 2 below.
        return 1;
    }

    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only while not granted. A failed request leaves the state unchanged,
        // so the next call tries again.
        if (focusState != FocusState.GRANTED) {
            if (focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.GRANTED;
            }
        }
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev270583.app691654.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev270583.app691654.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev270583.app691654.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev270583.app691654.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev270583.app691654.soundboard.action.REWIND";
    }
}
