/*
 * Drives one MediaPlayer at a time through a shared Playlist. Start commands pick a track;
 * prepare() chooses an asset, a cached file or the URL; setSource() builds a fresh player and
 * calls prepareAsync; and onPrepared starts playback, moves to the foreground and begins the
 * position broadcasts, once per second. When a track completes, the playlist is asked for the next
 * one, and playback stops when there is none. Each state change is mirrored into the playlist and
 * broadcast with the player type.
 */
package com.mivorio.dev270583.app691654;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one after another as the playlist's order
 * and repeat mode say. Screens bind to it, send it the actions of the get*Action() methods, and
 * hear about it through its broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    /**
     * Records whether focus was granted, so requestAudioFocus asks the system again only while the
     * state is not GRANTED.
     */
    enum FocusState { NONE, GRANTED }

    /**
     * Asks the system for the audio focus.
     */
    class FocusManager {
        boolean requestFocus(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Passes a null listener, so changes to focus after the grant are not reported here.
            // Returns true only for AUDIOFOCUS_REQUEST_GRANTED.
            return audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private static final String PREFIX = "com.mivorio.dev270583.app691654.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /**
     * Sent as the PLAYER_TYPE extra with every STATE_CHANGED broadcast.
     */
    public int playerType;
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in onPrepared and cleared in releasePlayer, so it is non-null only while a prepared
     * player exists.
     */
    PlaybackController playbackController;
    FocusState focusState = FocusState.NONE;
    FocusManager focusManager = new FocusManager();

    private Playlist playlist;
    private MediaPlayer player;
    private String source;
    private boolean streaming;
    private boolean autoPlay;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is used only when it is a ServiceBinder. Otherwise, and until the
            // connection arrives, cacheService stays null and remote tracks are streamed from
            // their URLs.
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder) binder).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    private String nowPlayingText = "";
    private String notificationText = "";
    private final Handler handler = new Handler();
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the state is Playing, so a pause or stop
            // ends the loop at its next run.
            if (state == PlaybackState.Playing) {
                int position = getPosition();
                onPositionChanged(source, position);
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Empty hooks that a subclass may override. They are called from stop, from onCompletion
     * before advancing, from rewind, from onError, from setSource once a source is accepted, and
     * on each positionUpdater tick.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackError() {
    }

    protected void onSourceSet(String source) {
    }

    protected void onPositionChanged(String source, long position) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the six actions of the get*Action() methods are handled. A null intent or any other
        // action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromStart(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist itself, not a copy, so that a screen holding it sees the current index
     * move. With auto-play on, its current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-play acts only inside setPlaylist, so setAutoPlay must be called first for the new
        // playlist to start.
        if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            prepare(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when there is no playlist, so set the playlist before the repeat mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track is played from a URL rather than from a file of the app.
     */
    public boolean isStreaming() {
        // The streaming flag is kept after a stop, so the state is checked as well.
        return streaming && state != PlaybackState.Stopped;
    }

    /**
     * The position in the current track in milliseconds, or -1 when it is not known.
     */
    public int getPosition() {
        // Only the Playing and Paused states read the player; Preparing and Stopped give -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /**
     * The current track's title, or its uri when it has none.
     */
    String getTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            // With no current item, this returns the source path or URL being played, or an empty
            // string before any source has been set.
            return source == null ? "" : source;
        }
        return item.title == null || item.title.isEmpty() ? item.uri : item.title;
    }

    /**
     * Plays the track at the intent's TRACK_INDEX (-1: the current track, else the first). The
     * current track carries on where it is, or resumes when paused.
     */
    void playFromStart(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: when there is no TRACK_INDEX, -1 becomes the current index, or 0 when no index
        // is current.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = playlist.getCurrentIndex() == -1 ? 0 : playlist.getCurrentIndex();
        }
        // Same track and not stopped: a paused player resumes where it was, and a Playing or
        // Preparing player is left alone. In any other case the index is selected and that track
        // is prepared from its start, which releases the old player.
        if (player != null && playlist.isCurrentIndex(index) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                requestAudioFocus();
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
                // Restarts the position loop, which ended at its first run after the pause.
                handler.post(positionUpdater);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getCurrentItem());
    }

    /**
     * Plays the URL in the intent's data on its own.
     */
    void loadUrl(Intent intent) {
        if (intent.getDataString() != null) {
            // No item is passed, so the title comes from the playlist's current track when there
            // is one, and from this URL otherwise. Stream is true, so seeking is not offered.
            setSource(intent.getDataString(), null, false, true);
        }
    }

    void pause(boolean updateNotification) {
        // Only a Playing player is paused; a player that is still Preparing is not interrupted.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            if (updateNotification) {
                setNotificationText(getTitle());
                showNotification();
            }
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            playFromStart(intent);
        }
    }

    void stop() {
        // Does nothing when already stopped, so onPlaybackStopped is never called twice in a row.
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            onPlaybackStopped();
            // stopForeground(true) removes the foreground notification and cancel removes the
            // ordinary one, because the two use different ids.
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        }
    }

    /**
     * Goes to the previous track, and plays it when something is playing.
     */
    void previous() {
        if (playlist != null && playlist.size() != 0) {
            playlist.previous();
            changeTrack();
        }
    }

    /**
     * Goes to the next track, and plays it when something is playing.
     */
    void skip() {
        // When next reports no track for a MANUAL advance, the track and the playback stay as they
        // are.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    /**
     * Stops the current track and puts it back to its start.
     */
    void rewind() {
        // Unlike stop, this runs even when already stopped, and it calls onPlaybackReset. The
        // playlist index is kept, so the next play prepares the same track from its start.
        releasePlayer();
        setState(PlaybackState.Stopped);
        onPlaybackReset();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }

    private void changeTrack() {
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Paused and Preparing count as active here, so a paused track is replaced by the new one,
        // which starts playing once it is prepared.
        if (state == PlaybackState.Stopped) {
            nowPlayingText = getTitle();
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * Opens the track: an asset from the playlist's folder, the cache's file of it when it has
     * one, else its URL.
     */
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        if (item.isAsset()) {
            // Example: folder radio1 and uri intro.mp3 give the asset path radio1/intro.mp3. An
            // empty or missing folder uses the uri as it is.
            String folder = playlist == null ? "" : playlist.folder;
            setSource(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri, item, true, false);
        } else if (cacheService != null && cacheService.isCached(item.uri) && new File(cacheService.getPath(item.uri)).exists()) {
            setSource(cacheService.getPath(item.uri), item, false, false);
        } else {
            setSource(item.uri, item, false, true);
        }
    }

    private void setSource(String path, AudioItem item, boolean asset, boolean stream) {
        // Releasing first keeps at most one MediaPlayer alive and stops the old position loop.
        releasePlayer();
        source = path;
        streaming = stream;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (!asset) {
                player.setDataSource(path);
            } else {
                // Assets sit inside the package, so they are opened by descriptor using the
                // asset's offset and length instead of a path.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that fails to load is handled like a player error: the player is released,
            // the state becomes Stopped and ERROR is broadcast. prepareAsync is never reached.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        onSourceSet(path);
        nowPlayingText = getTitle();
        // Preparing and both broadcasts come before prepareAsync, so screens hear about the new
        // track before onPrepared can set Playing.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player.prepareAsync();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        playbackController = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Focus is requested before start, and a refused request does not stop playback.
        requestAudioFocus();
        mp.start();
        playbackController = new PlaybackController() {
            @Override
            public boolean supports(PlaybackAction.Action action) {
                // Seeking is offered only for files, not for a track streamed from its URL.
                return action == PlaybackAction.Action.SEEK_TO && !streaming;
            }

            @Override
            public void seekTo(int position) {
                player.seekTo(position);
            }
        };
        setState(PlaybackState.Playing);
        setNotificationText(getTitle());
        showNotification();
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the playlist moves on, so the finished track is still current when
        // it runs.
        onPlaybackCompleted();
        // When next reports no further track for a COMPLETED advance, stop ends playback and
        // clears the notifications.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        onPlaybackError();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_error, getTitle())));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    void requestAudioFocus() {
        if (focusState != FocusState.GRANTED && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.GRANTED;
        }
    }

    /**
     * The ordinary notification (id 1) and the foreground one (id 2) have different ids, so each
     * can be cleared separately.
     */
    int getNotificationId() {
        return 1;
    }

    int getForegroundId() {
        return 2;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text; while playing, the service runs in the foreground with it.
     */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // API 26 and later need a channel. Creating one that already exists again has no
            // effect, and IMPORTANCE_LOW keeps it silent.
            manager.createNotificationChannel(new NotificationChannel("audio", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "audio");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).setContentText(notificationText).build();
        // The ordinary notification is cancelled before going foreground, and foreground is
        // dropped before it is posted, so only one of the two shows at a time.
        if (state == PlaybackState.Playing) {
            manager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        } else {
            stopForeground(true);
            manager.notify(getNotificationId(), notification);
        }
    }

    private void broadcast(Intent intent) {
        // The category and package limit every broadcast to receivers in this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
