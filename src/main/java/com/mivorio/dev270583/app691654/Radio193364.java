/*
 * Drives a playlist screen of audio tracks and live streams. It builds or loads the track list,
 * shows it in a RecyclerView and hands it to a bound AudioService for playback, while a bound
 * AudioCacheService keeps download and cache records. Playback reaches the screen as broadcasts
 * handled by AudioServiceReceiver, which toggles the play and pause buttons, the elapsed-time text
 * and its blink while paused. Loading and expanding the playlist run in a separate manager service
 * that reports back through PlaylistManagerReceiver, and audioService and cacheService stay null
 * until their connections report in. A track context menu offers sharing, a track-info dialog
 * filled by background lookups, downloads, and ringtone, notification or alarm assignment behind a
 * settings-then-storage permission chain.
 */
package com.mivorio.dev270583.app691654;

import android.support.v7.app.AlertDialog;
import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * row-click and row-context-menu listener, so refreshList passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Radio193364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Last text given to setTitleText; saved as "StatusText" and compared with the no_track string
     * to decide whether a stop clears the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo.getThemeId, and the share texts pass
     * it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Set from the binder when audioConnection connects and cleared in onDestroy; null before the
     * first connection, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Ringtone request held across the permission dialog or the settings screen: the context-menu
     * type and the playlist position, with -1 in both meaning nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the audio and ringtone
     * receivers.
     */
    private Radio193364.PlaylistManagerReceiver playlistReceiver;
    private Radio193364.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * True from the cache connection until onStop unbinds; guards the bind in onStart and the
     * unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Toast toast = null;
    /**
     * Only one sync task is kept; onStop cancels it, and each cache connection starts a new one.
     */
    private Radio193364.CacheSyncTask cacheSyncTask;
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true once audioConnection reports a connection; bindRequested is set as
     * soon as a bind is asked for, so onStart does not bind again while one is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or the remote lookup callback and
     * read by onPrepareDialog; each is saved and restored with the instance state so a recreated
     * dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the running fetch; the item is parceled on save so the
     * wait dialog can restart the lookup after recreation, and the task is cancelled in onDestroy
     * or when the wait dialog is cancelled.
     */
    AudioItem pendingItem;
    Cancelable pendingTask;
    /**
     * URL that shouldLookup refuses to query for stream metadata; restored from the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist the manager service can expand; it decides
     * between loading from file and building from resources, and whether onStop saves and
     * onRestart re-syncs.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the audio connection to start track 0 once both a playlist and the
     * service exist; cleared once it has been acted on.
     */
    private boolean playFirstOnConnect;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Gates for the track context-menu entries and for the share action in the toolbar; ringtone,
     * notification and alarm entries start hidden.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    private CacheListener cacheListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    /**
     * progressPending records a spinner request made before the menu existed so
     * onCreateOptionsMenu can replay it; refreshPending decides whether the refresh item stays in
     * the menu at all. Both are saved with the instance state.
     */
    private boolean progressPending;
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Phase of the paused-time blink; flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles
     * playlists. A service without a playlist receives this screen's list without autoplay; a
     * service holding an equal list makes the screen adopt the service's instance so both work on
     * one object; any other playlist is left alone so its playback goes on undisturbed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service behind a reference, and the null checks after this line
            // allow for it yielding null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // updateControls acts only when the service already plays this screen's playlist, so
            // calling it before the reconciliation refreshes just an already matching session.
            updateControls();

            // A paused session found on bind restarts the blinking time display that a Paused
            // broadcast would otherwise have started.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already holds this playlist, so adopt its instance
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                        audioService.setAutoPlay(false);
                        // The adapter switches to the same instance so its rows read the playlist
                        // the service now drives.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Reached only with a non-null playlist; the flag is cleared after starting track
                // 0 so a later reconnect does not restart playback.
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is left set; clearing serviceBound lets playTrack bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect it marks the cache service bound, asks it for this screen's cache file and starts
     * a CacheSyncTask that reconciles cache records with the playlist in the background. The task
     * reaches the activity through its activity field, which must be set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Radio193364_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio193364.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect leaves cacheService set; only the bound flag and the listener are
            // cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by commas, then the URI when the item reports a shareable one. For title "Tune",
     * artist "Band", year "1999", no album and a shareable URI u, the text is "Tune (Band, 1999)
     * u". The result is always wrapped by the listening_to format, with an empty argument for a
     * null item.
     */
    private String trackDescription(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                // A null or empty title falls back to the URI alone, or to an empty string when
                // that is missing too.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    trackTitle = item.uri;
                else
                    trackTitle = "";
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Toggles the elapsed-time text between visible and invisible on each tick to make it blink
     * during a pause; started on Paused, and stopped with the text forced visible on Preparing,
     * Playing, Stopped and in onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and updates the seek bar, when present, and the
     * elapsed-time text. It re-posts itself 1000 ms later only while the service reports playing,
     * so the loop ends on its own after a pause or stop; updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, and the text shows 0:00.
                    int position = audioService.getPosition();

                    // Update the values
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps the -1 to its minimum, so the bar shows empty.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Check again in a second
                    if (audioService.isPlaying()) {
                        // Posted on whichever view exists, seek bar or time text, so the next poll
                        // runs on the main thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // Check again in a second
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the player's broadcasts for state, position, now-playing text and errors. Each
     * broadcast is dropped unless the service currently plays this screen's playlist, so playback
     * of another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown name, so the STATE extra must carry
                // an exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A track is loading: show its now-playing text and the pause button, stop any
                    // blink and reset the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // onStop drops the seek bar reference, so it is looked up again before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayControls(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no-track text, which
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause keeps the last position on screen and starts the blink instead of
                    // resetting.
                    case Paused:
                        setPlayControls(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their per-track indicators follow
                // playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                    // Update the values
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Not registered in onStart; only the audio, ringtone and playlist-manager receivers are.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling in this screen
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs handling here
            if ("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both take the
     * manager's current playlist, force repeat off and the order from getPlaylistOrder, reconcile
     * it with the player through applyPlaylist and redraw the list; LOADED also saves the list and
     * refreshes the controls, EXPANDED stops the refresh spinner. A failed load falls back to
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needPlaylistInService = false;

            if ("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one this screen held before the load: true when the service has none or
                // holds that same playlist, false without a service.
                if (audioService == null) {
                    needPlaylistInService = false;
                } else {
                    if (audioService.getPlaylist() == null) {
                        needPlaylistInService = true;
                    } else {
                        needPlaylistInService = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio193364_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // applyPlaylist can return without touching the service, so the setPlaylist
                    // below hands the list over whenever needPlaylistInService is set.
                    applyPlaylist(playlist);

                    refreshList();

                    // Writes the freshly loaded list back to Radio193364_playlist.json through the
                    // manager.
                    savePlaylist();

                    if (needPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so expansion from the track resources starts, which also
                // shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    needPlaylistInService = false;
                } else {
                    if (audioService.getPlaylist() == null) {
                        needPlaylistInService = true;
                    } else {
                        needPlaylistInService = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio193364_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    applyPlaylist(playlist);

                    refreshList();

                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    if (needPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything
            } else if ("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING gets a reaction,
                // stopping the refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the refusal toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Below API 23 there is no runtime grant to check, so true is returned; from 23 on, the user's
     * grant for changing system settings decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than NONE;
     * used to hide and refuse plain ringtone assignment on devices reporting NONE.
     */
    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager reads the playlist from its static slot, so setPlaylist must come before
     * startService; the filename extra names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.SAVE", null, this, Radio193364_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193364_playlist.json");
        Radio193364_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * that savePreferences stored as "listIndex" (0 if none). With playFirstOnConnect set and a
     * service known, track 0 starts if the player is stopped, or paused on another playlist, and
     * the flag is cleared; without a service the flag waits for audioConnection.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193364);

                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (playFirstOnConnect && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                // Example: player paused on this same playlist gives playlistMatches true, so
                // nothing restarts and the paused session is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Supplies the order given to built, loaded and expanded playlists and to the shuffle toggle
     * when no playlist exists.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Reuses one Toast so a new message replaces the visible one rather than queuing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Assigns the track at index as ringtone, notification or alarm sound by sending the item, the
     * playlist folder and the type to SetRingtoneService. It first needs mounted external storage,
     * a playlist and a valid index; live streams are refused, and plain ringtones are refused
     * where isCellular is false. Each refusal shows a long toast naming the reason.
     */
    private void setAsRingtone(int index, int type) {
        // See if we have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // Copy the item and type to the service
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", type);

                            // Ask the service to set it for us
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the track once external-storage write access is held. The menu type doubles as the
     * permission request code, which works because CONTEXT_MENU_RINGTONE, NOTIFICATION and ALARM
     * equal the PERMISSION_REQUEST_CODE_WRITE_STORAGE constants 1, 2 and 3 that
     * onRequestPermissionsResult switches on. When Android asks for a rationale, a confirm dialog
     * comes first, and declining or cancelling it clears the pending request.
     */
    private void requestStorageAndSet(int contextType, int index) {
        pendingRequestCode = contextType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio193364.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        // pendingRequestCode and pendingIndex are reset to -1
                                        // when onRequestPermissionResult is called
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        contextType);
                // pendingRequestCode and pendingIndex are reset to -1
                // when onRequestPermissionResult is called
            }
        } else {
            // Permission already held: act at once and clear the pending request; a type outside
            // the three does nothing.
            switch (contextType) {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system screen where the user lets this package
     * change system settings. The outcome returns to onActivityResult under
     * PERMISSION_REQUEST_CODE_WRITE_SETTINGS, which continues to the storage step; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(int contextType, int index) {
        pendingRequestCode = contextType;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument; dismissing the
     * dialog with Back goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the text before touching the view, so statusText stays right while the title view is
     * absent; the view is looked up lazily because onStop and playTrack drop the reference.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Looks the time view up lazily and drops the text when the layout has none.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Applies the order to this screen's playlist and to whatever playlist the service holds, then
     * persists it as PLAYLIST_MODE in the AudioActivity preference file; commit writes
     * synchronously. A null or empty message, as the options-menu path passes, skips the toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.order = order;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is told through setRepeatMode rather than
     * by editing its playlist; the value is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the playlist cursor, asks the adapter for the item and, only with both an item and a
     * service, hands the playlist to the player and starts a play intent carrying TRACK_INDEX.
     * When unbound, the same intent is used to bind so the connection callback refreshes the
     * controls; when bound they refresh at once. recycler must exist, as onCreate sets it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updateControls write the now-playing text,
            // which it does only while trackTitle is null.
            trackTitle = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same as this screen's;
     * receiver handling and control updates are keyed on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service plays this playlist;
     * in every other case play is shown and pause hidden.
     */
    private void setPlayControls(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For this screen's session it shows the now-playing text if the title view was dropped, the
     * current position (0:00 when the service reports -1 or has no track) and the matching play or
     * pause button. While playing, progressUpdater is scheduled one second out and then keeps
     * rescheduling itself.
     */
    private void updateControls() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayControls(audioService.isPlaying());
        }
    }

    /**
     * Picks the text colour for the controls: -1 derives a contrasting colour from the toolbar
     * theme attribute, any other value is used as given. tintColor then becomes an overlay of that
     * colour on the toolbar theme colour, and the play, pause and stop icons and both texts are
     * recoloured, looked up fresh rather than through the cached fields.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resId));
            }
        } else {
            textColor = primaryColor;
        }

        tintColor = textColor;

        int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            tintColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, resId), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' background as it is; the text colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event".
     */
    private static String trackEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before the menu exists the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a spinner requested earlier is not shown once the menu
     * appears.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Row clicks start that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            trackEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids of the track context-menu entries; each entry's item id carries the playlist
     * position, which onContextItemSelected reads back.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALL = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Must equal the matching CONTEXT_MENU values, because requestStorageAndSet passes the menu
     * type as the request code.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_WRITE_STORAGE_ALARM = 3;

    /**
     * Request code for coming back from the system settings screen to onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Player type written onto the service whenever this screen hands it a playlist.
     */
    private static final int PLAYER_TYPE_PLAYLIST_AUDIO = 3;

    /**
     * Builds the long-press menu for a row: the header is the item's title plus a track-info
     * entry, or a generic title when the item is null, and an invalid position leaves the menu
     * empty. The ringtone entry additionally needs isCellular to be true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu && isCellular())
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                if (showNotificationMenu)
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarmMenu)
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                if (showShareMenu)
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Request the appropriate permissions and do whatever is needed after permissions are granted
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the entry: the group id is the action and the item id the row. Ringtone,
        // notification and alarm each check the write-settings grant first and storage second, so
        // both grants are asked for in turn, each action still gated by its show flag.
        boolean handled = true;
        int position = item.getItemId();
        int type = item.getGroupId();

        if (position != -1) {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(CONTEXT_MENU_ALARM, position);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (showShareMenu) {
                        // Share builds a plain-text send intent from trackDescription, falling
                        // back to the app-name text when the description is empty; a missing item
                        // or playlist shows an error toast instead.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem menuItem = playlist.getItem(position);

                            if (menuItem != null) {
                                String title = trackDescription(menuItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);

                        if (menuItem != null) {
                            menuItem.source.isLiveStream();

                            // The fetch itself starts in onPrepareDialog for the wait dialog,
                            // which reads pendingItem.
                            pendingItem = menuItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    break;
                // Downloadable, non-live items are downloaded with autoplay, through the bound
                // cache service or otherwise by starting it with DOWNLOAD, FROM_URI and AUTOPLAY.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);

                        if (menuItem != null && menuItem.isDownloadable() && !menuItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(menuItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", menuItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            trackEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play, with autoplay off.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);

                        if (menuItem != null && menuItem.isDownloadable() && !menuItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(menuItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", menuItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem menuItem = playlist.getItem(position);

                        if (menuItem != null) {
                            cacheService.cancelDownload(menuItem.uri);
                        }
                    }
                    break;
                // Removes the cached file through the bound service, or with a DELETE intent when
                // it is not bound.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);

                        if (menuItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(menuItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", menuItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    trackEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Handled exactly like a single play of that row.
                case CONTEXT_MENU_PLAY_ALL:
                    playTrack(position);
                    trackEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service is playing; other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track of the playing playlist the player rewinds and the cached
                // position resets to 0; for any other row only the cached position resets, which
                // needs the cache service. The list redraws when something changed.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                        boolean refreshList = false;

                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, and so do entries with item id -1 in
                    // the branch below.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * False for a null URL and for the URL held in lastBadHtml; live streams are queried only when
     * this is true.
     */
    private boolean shouldLookup(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the cache path
     * for it.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Ends a lookup: the pending state is cleared at once, then on the main thread the wait dialog
     * closes, the dialog fields are filled and DIALOG_TRACK_INFO opens. Without metadata the title
     * is the item's; otherwise a non-empty song title follows after a blank line, so "Station" and
     * "Tune" give "Station", an empty line, then "Tune". Artist, album and year are emptied
     * because this path has none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    // A null info and the ShoutcastInfo.empty() result, compared by reference,
                    // both mean there is no metadata.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero, else offline; current and
                        // unique listeners; peak; maximum; bitrate.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, since onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldLookup(item.uri);
                }
            });
        }
    }

    /**
     * Asks the manager to expand the playlist from the track resource arrays. Its static slot is
     * first seeded with a playlist built without tracks that carries this screen's id, order,
     * repeat mode and owner class; the intent then supplies the resource ids and asks for a save
     * to the same file afterwards. The spinner runs until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193364_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193364/radio_playlist_691654_270583_193364";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio193364_PlaylistManager.setPlaylist(builder.build());
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193364_track_files);
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193364_track_titles);
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193364_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193364_track_types);
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193364_playlist.json");
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved file, passing maxAge as MAX_AGE_MILLISECS; 86400000 ms is
     * 24 hours.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent managerIntent = new Intent("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.LOAD", null, this, Radio193364_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193364_playlist.json");
        managerIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) for refreshList to restore,
     * plus the playlist's playback state and current index, into this activity's private
     * preferences; nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. An item's completed flag is
     * cleared unless deleteDeleted is set and its file exists; queued items are downloaded again
     * when retryDownloads is set; a playing or streaming record that is not the service's current
     * item becomes STOPPED; the current item of this playlist takes PLAYING, STREAMING or PAUSED
     * from the service. Without a service only the completion check runs, and either loop stops
     * once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields through
         * it.
         */
        Radio193364 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean hasChanges = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteDeleted = CacheSettings.areTracksCached();
                boolean retryDownloads = CacheSettings.isDownloadContiguous();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the item each
                    // row is compared against.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Example: deleteDeleted set and the cached file missing clears
                                // the completed flag; deleteDeleted set and the file present keeps
                                // it.
                                if (cacheItem.completed && !(deleteDeleted && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCompleted(url, false);
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Only QUEUED records are retried, and only for downloadable,
                                // non-live items.
                                if (retryDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !isCurrent) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: streaming gives
                            // STREAMING, other playback PLAYING, a pause PAUSED; otherwise the
                            // record is left as it is.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).completed
                                    && !(deleteDeleted && activity.cachedFileExists(url))) {
                                activity.cacheService.setCompleted(url, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            // True if any record changed, which makes onPostExecute redraw the list.
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Cancelled runs and runs without changes leave the list alone.
            if (!isCancelled() && result) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the player while keeping the player's position. If the service holds a
     * playlist that does not match this screen's previous one, it must be the same as newPlaylist
     * or the method returns and leaves the service alone; the service's index is then kept if it
     * points at the same item in newPlaylist, else the current item is searched by item and then
     * by URI, so an item at index 2 before and 4 after moves the cursor to 4.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return; // audioService.getPlaylist() is different from what we're expecting
                    }
                    int index = currentPlaylist.getCurrentIndex();

                    // -1 means the service had no current index.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Try matching by item
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Try again using url
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // A null current item leaves -1, which isValidIndex rejects, so the
                            // cursor stays where it is.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
        }
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list, restores dialog
     * and status state and then obtains a playlist: expandable track resources start a load from
     * the saved file, others are built in place and shown at once. When the manager is already
     * busy, its result arrives through the playlist receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193364_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo;

        // Keys match those written in onSaveInstanceState; restoring the status text also puts it
        // on screen.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in progress or the track-info dialog was open.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        playFirstOnConnect = false;

        if (!Radio193364_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193364_track_types, R.array.Radio193364_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours.
                refreshPending = true;
                // Skip the cached copy's age limit while track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable resources become a playlist right here, with the id and settings
                // expandPlaylist also uses, so no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio193364/radio_playlist_691654_270583_193364";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio193364_track_files,
                        R.array.Radio193364_track_titles,
                        R.array.Radio193364_track_descriptions,
                        R.array.Radio193364_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.order = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is busy still needs these flags from the resources;
            // a restored start keeps the saved ones.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio193364_track_types, R.array.Radio193364_track_files);
            }
            if (Radio193364_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Saves dialog state, spinner flags, expandability and status text; the track-info scroll
     * offset is read from the live dialog only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately does nothing when the user leaves
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current index
     * (0 without a playlist); prev and next go through the service only when it plays this
     * playlist, otherwise they move the local cursor and redraw. Shuffle toggles SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, so ALL_TRACKS goes to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the player is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST_AUDIO;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST_AUDIO);
                    startService(serviceIntent);
                    trackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if ((playlist != null ? playlist.order : getPlaylistOrder()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances from the current mode to the next one.
                Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True while the track-info dialog is shown; set before showing it and cleared by its OK
     * button or by cancelling.
     */
    boolean showingTrackInfo;

    /**
     * Releases what onStart acquired: saves an expandable playlist, cancels the cache sync,
     * unbinds both services, unregisters the three receivers, stops the blink with the time left
     * visible, drops cached view references so they are looked up again, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding.
        if (playlistExpandable && !Radio193364_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrent != null) timeCurrent.setVisibility(View.VISIBLE);
        trackTitle = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Marks a configuration change in progress until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each pause records list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retaining = false;
    }

    /**
     * Returning to an expandable playlist refreshes ads and re-syncs with the manager's last
     * status: EXPANDED starts a new expansion, SAVED a reload with a 24-hour limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus savedStatus = Radio193364_PlaylistManager.readStatus(this);

            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player with a START intent tagged with this player type, binds the cache service,
     * registers the three receivers and refreshes the controls. Each step checks its own flag or
     * field first, so a second onStart without onStop binds and registers nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);

            playerIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST_AUDIO);
            bindService(playerIntent, audioConnection, Service.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as a toolbar action when showShareAction is set, and keeps the refresh
     * item only when refreshPending; a spinner requested earlier is replayed once refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled actions return true; shuffle choices, repeat choices without a playlist and unknown
     * items also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                trackEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                // The mode is set here, yet the item is still passed to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text and current URI, then this
            // playlist's current item, and finally the app name.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no-track text is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = trackDescription(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Back from the system settings screen: without the grant the pending request is dropped; with
     * it and a request still pending, the storage step follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            } else if (pendingRequestCode != -1 && pendingIndex != -1){
                requestStorageAndSet(pendingRequestCode, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the pending assignment when the matching storage request was granted; the pending state
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Creates the two managed dialogs. The track-info dialog inflates trackInfoView, and its OK
     * button or cancel clears showingTrackInfo. The wait dialog is an indeterminate progress
     * dialog whose cancel stops the running lookup and removes the dialog so it is created afresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                            getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is still running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog just before it shows. For track info, each section's heading, line and text
     * are visible only when its text is non-empty, and the saved scroll offset is restored by
     * posting. For the wait dialog the lookup for pendingItem starts here, so each showing
     * triggers a fresh fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Radio193364.DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View divider = null;
                    View line = null;

                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting defers scrollTo until the view has been laid out and has
                                // content to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams query stream metadata when shouldLookup allows and otherwise show the
            // basic info at once; other items read tags from an asset or a remote URL. Results
            // close the wait dialog through showTrackInfo or the onLoad runnable.
            case Radio193364.DIALOG_WAIT_FOR_TRACK_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (shouldLookup(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.OnLoadListener metadataCallback = new StreamMetadataTask.OnLoadListener() {
                                @Override
                                public final void onLoad(ShoutcastInfo result) {
                                    // A null result is handled as an error and shows the basic
                                    // info.
                                    if (result == null) {
                                        onError(null);
                                        return;
                                    }
                                    showTrackInfo(item, result);
                                }

                                public final void onError(Throwable reason) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }

                                public final void onCancelled() {
                                }
                            };
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataCallback);

                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        RemoteTrackInfoTask.OnLoadListener callback = new RemoteTrackInfoTask.OnLoadListener() {
                            @Override
                            public final void onLoad(final TrackInfo result) {
                                // The dialog work is posted to handler, the main-thread handler
                                // created with the activity.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                            if (result != null) {
                                                trackInfoTitle = result.title;
                                                // A missing tag title falls back to the no-title
                                                // string.
                                                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                                    trackInfoTitle = getString(R.string.track_has_no_title);
                                                }
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public final void onError(Throwable reason) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public final void onCancelled() {
                            }
                        };

                        // Asset paths get the playlist folder as prefix when one is set, so folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoLoader async = new AssetInfoLoader(callback);

                            pendingTask = async;
                            try {
                                String url;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    url = audioFolder + "/" + item.uri;
                                } else {
                                    url = item.uri;
                                }
                                async.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // basic info is shown instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask async = new RemoteTrackInfoTask(callback);

                            pendingTask = async;
                            async.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, as after a cancel: the wait dialog is removed by a posted
                    // runnable once this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
