/*
 * Drives a playlist screen for radio streams and audio tracks: it builds or loads a Playlist,
 * shows it in a RecyclerView, and forwards play, pause, stop, skip and cache actions to a bound
 * AudioService and AudioCacheService. onStart binds both services and registers three broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache check, unbinds both services
 * and unregisters the receivers. Resource-array playlists are either built directly in onCreate or
 * handed to Radio193362_PlaylistManager, which reports back by broadcast and passes the result
 * through its static current playlist. Track details load in background tasks behind managed
 * dialogs, and setting a sound chains write-settings and storage permission requests through
 * pendingRequestCode and pendingItemIndex.
 */
package com.mivorio.dev270583.app691654;

import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Activity for the Audio layout.
 */
public class Radio193362 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnTrackContextListener {
    //region Constants
    private final static String PREF_NAME = "com.mivorio.dev270583.app691654.AudioActivity";
    /**
     * Key under which savePreferences writes the name of the playlist's playbackState into the
     * activity-private preferences, next to the "listIndex" and "currentTrack" entries written by
     * the same method.
     */
    private final static String STATE_PLAYER_STATE = "playerState";

    /**
     * Starting value of themeColor and toolbarTextColor. It stays in use only until
     * applyThemeColor runs at the end of onCreate, or later from onToolbarSwatchReady.
     */
    private final static int TOOLBAR_ALPHA = -536870913; // 0xDFFFFFFF in hex

    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission.
     * onActivityResult matches on it to resume a pending sound request. It must differ from the
     * group ids 1 to 3, which are used as runtime-permission request codes.
     */
    private final static int REQ_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the metadata fetch. DIALOG_TRACK_INFO shows the fetched result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key added on one
     * side must be added on the other, or that value resets to its default after recreation.
     */
    private final static String STATE_GETTING_TRACK = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Cache file name passed to AudioCacheService.requestCache as soon as the cache service
     * connects.
     */
    private final static String CACHE_FILE = "Radio193362_cache.dat";

    // Context menu group IDs.
    private final static int GROUP_RINGTONE       = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as runtime-permission request
     * codes in requestStorageAndSetSound, so onRequestPermissionsResult switches on the same
     * constants. In every group the menu item id carries the playlist index.
     */
    private final static int GROUP_NOTIFICATION   = 2;
    private final static int GROUP_ALARM          = 3;
    private final static int GROUP_SHARE_TRACK    = 4;
    private final static int GROUP_TRACK_INFO     = 6;
    private final static int GROUP_START_CACHE    = 11;
    private final static int GROUP_ENQUEUE        = 12;
    private final static int GROUP_STOP_CACHE     = 13;
    private final static int GROUP_PLAY_NOW       = 14;
    private final static int GROUP_PLAY_NEXT      = 15;
    private final static int GROUP_PAUSE_PLAYING  = 16;
    private final static int GROUP_STOP_PLAYING   = 17;
    private final static int GROUP_RESTART        = 18;
    private final static int GROUP_DELETE_CACHED  = 19;

    private final static String EVENT_NAME = "Radio_event";

    /**
     * Playlist file name sent with every load, save and expand request to the playlist manager, so
     * all three requests act on the same stored playlist.
     */
    private final static String PLAYLIST_FILE = "Radio193362_playlist.json";

    /**
     * Id given to every playlist built here, whether in onCreate or in expandPlaylist, so
     * playlists built at different times share one identity.
     */
    private final static String CACHE_KEY = "Radio193362/radio_playlist_691654_270583_193362";
    //endregion

    //region Variables
    private static boolean sAutoStart = true;

    /**
     * Created in the static initializer at the end of the class. isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentChecker sParentChecker;

    /**
     * Set by the ServiceConnection callbacks and stays null until the bind completes. Nearly every
     * caller checks for null first. onDestroy clears audioService; audioCacheService is only
     * replaced on the next connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Playlist shown by this screen. It is replaced by the service's own instance when both are
     * the same playlist (onServiceConnected), and by the manager's result on load or expand.
     * setupPlaylistView then pushes the new instance into the adapter.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved across
     * recreation and compared against the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * True when the resource arrays need expansion by the playlist manager rather than a direct
     * build. It decides whether onStop saves the playlist and whether onRestart re-checks the
     * manager's status, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu. onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists. onCreateOptionsMenu then shows the
     * spinner as soon as it has the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item captured in onCreateOptionsMenu, or null when the item was removed.
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    private PendingTask pendingLoader;

    /**
     * True between the cache service connecting and onStop unbinding it. onStart binds again only
     * while this is false.
     */
    private boolean cacheBound;
    /**
     * Each receiver is registered in onStart only when its field is null, then unregistered and
     * nulled in onStop. A non-null field therefore means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false by each onPause.
     */
    private boolean retainingInstance;
    /**
     * Background scan started each time the cache service connects. onStop cancels it so it stops
     * walking the playlist after the activity stops.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * When true, the next service connection or playlist setup plays track 0 once and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Views looked up lazily by their setters. onStop nulls trackTitleView and seekBar, so the
     * next use finds them again. updatePlaybackUi only writes the title while trackTitleView is
     * null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * serviceBinding is set before bindService so that a second onStart, while the connection is
     * still pending, does not bind again. onStop clears both flags together after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resolved once from AppInfo in onCreate while still -1. Later used to fetch the app name for
     * the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Sound request waiting on a permission step; -1 in both fields means nothing is pending. The
     * request methods set them, and every result, cancel or negative answer resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made on another screen takes
     * effect when this one returns.
     */
    private StreamType streamingMode = StreamType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast, so quick successive messages replace the shown text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Colour tint applied by applyThemeColor to the transport buttons, the track title and the
     * elapsed-time text.
     */
    private int themeColor = TOOLBAR_ALPHA;
    private int toolbarTextColor = TOOLBAR_ALPHA;

    /**
     * Flipped on each blinkTimer tick. It decides whether that tick shows or hides the elapsed
     * time.
     */
    private boolean blinkOn;

    /**
     * Only the share entry starts enabled, so the ringtone, notification and alarm entries are not
     * added to the context menu unless these flags change.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it each time the dialog is shown, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info texts shown by DIALOG_TRACK_INFO. showTrackInfo sets them, and they are saved and
     * restored across recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose details are being fetched. Listeners compare it by identity with their own item,
     * so a result for a cancelled or replaced request changes nothing. It is saved in the bundle
     * so the fetch can start again after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * True while the info dialog is meant to be visible. Its OK button and cancel handler clear
     * it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. It is read from the live view on save and applied after
     * layout in onPrepareDialog. showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * Uri of the last item whose metadata lookup failed; isNewHtml compares against it. volatile
     * because the fetch listeners write it and the UI thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * Created with the activity, so its runnables run on the main thread. This is how background
     * results reach the dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    //endregion

    //region Classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * For checking the status of cached items.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Owning activity, assigned before execute. doInBackground reads the activity's playlist
         * and services through this reference on a worker thread.
         */
        Radio193362 activity;

        /**
         * Cancellation needs no cleanup. onPostExecute also checks isCancelled, so a cancelled
         * scan never refreshes the list.
         */
        @Override protected final void onCancelled() { }
        /**
         * Receives the Boolean from doInBackground and redraws every row only when some cache
         * entry changed. The null checks cover a list view or adapter that does not exist yet.
         */
        @Override protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean)arg;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Brings cache entries in line with the player and the disk. The result is true if any
         * entry was written. With a player bound, it also queues downloads and moves entries
         * between STOPPED, PLAYING, STREAMING and PAUSED. Without a player, it only clears
         * completed flags. Both loops stop early when the task is cancelled.
         */
        @Override protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.areTracksCached();
                boolean autoDownload = CacheSettings.isDownloadContiguous();

                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() takes the place
                    // of the current item, so the isSameAs comparison below has an argument.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item so that onStop's cancel(true) ends a long playlist
                        // walk between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.uri;
                        boolean playlistItemIsPlaying = playlistItem.isSameAs(serviceItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Clear the completed flag of items whose cached file is not confirmed on disk.
                            if (cacheItem.completed && !(autoDelete && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCompleted(url, false);
                                changed = true;
                            }
                            // Check items that may need to auto download or requeue
                            CacheItem.CacheState state = cacheItem.state;
                            // Only QUEUED entries start downloading, only when the
                            // contiguous-download setting is on, and never for live streams or
                            // non-downloadable items. The flags match the Enqueue menu action.
                            // Example: the player is on another track and an entry still says
                            // PLAYING; the else branch marks it STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Start the downloads of queued items.
                                if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isPlayingThisPlaylist && playlistItemIsPlaying)) {
                                // Stop playing/streaming items that are no longer playing.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirrors the live player onto the cache entry of the current track:
                        // playing and streaming gives STREAMING, playing gives PLAYING, paused
                        // gives PAUSED, and any other player state leaves the entry alone. changed
                        // is set even when the state written is unchanged, so the list redraws
                        // after every scan while this playlist plays.
                        if (isPlayingThisPlaylist) {
                            if (playlistItemIsPlaying) {
                                // Check current item and change state accordingly.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService is null.
                    // No player is bound, so only the completed-flag check from the branch above
                    // runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Clear the completed flag of items whose cached file is not confirmed on disk.
                            if (cacheItem.completed && !(autoDelete && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask is used raw here; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }
    }

    /**
     * Reacts to playlist-manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding the resource arrays, and ERROR may end the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service has no playlist or holds the one being
                // replaced. In that case the loaded playlist is handed to the service below, even
                // if transferPlaylistToService returned before doing so.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                // A loaded playlist always starts with repeat off and takes its order from
                // getPlaylistMode, whatever the stored file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio193362_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Hands the new instance to the service first, keeping the service's current
                    // track when it is found in the loaded list. setupPlaylistView then shows it.
                    transferPlaylistToService(playlist);

                    setupPlaylistView();
                    // Saved only after a plain load. The expand request already asks the manager
                    // to save after expanding, so the EXPANDED branch below skips this.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The blink timer does not run after onStop, so it is restarted here when the
                    // service is paused on this playlist.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays; the manager answers with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio193362_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    transferPlaylistToService(playlist);

                    setupPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException for a
                // name PlaylistStatus does not define. Only ERROR_EXPANDING stops the spinner;
                // other errors leave it running.
                String status = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus value = PlaylistStatus.valueOf(status);

                    switch (value) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the transport bar from AudioService broadcasts. Every action is ignored unless the
     * service's playlist is this screen's playlist, so another screen's playback does not change
     * this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must hold a PlaybackState name; Enum.valueOf throws
                    // NullPointerException when it is missing and IllegalArgumentException for an
                    // unknown name.
                    String state = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: show its title, switch to the pause button,
                        // stop any blinking, and reset the seek bar and time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getTitle();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // The play button returns and the elapsed time starts blinking until
                        // playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The seek bar is looked up again because onStop nulls the field. The
                        // title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row after a state change so row indicators follow the player.
                    // recyclerView is found in onCreate and is not null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra goes straight to the seek bar and TimeFormatter, so both
                    // must use the same units. Without a seek bar only the time text updates.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the player is stopped is blanked unless the title currently shows no_track.
                    // Example: stopped, title shows an error message, extra says "Song" gives an
                    // empty title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String no_track = getString(R.string.no_track);
                            if (statusText != null) {
                                if (statusText.equals(no_track) == false) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the track title. A missing message leaves
                    // the title unchanged.
                    String msg = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }
    //endregion

    //region Method overrides

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is the app's ServiceBinder, and the service is taken from its reference,
        // which may yield null. On connect the UI is refreshed, blinking resumes for a paused
        // player, the playlists are reconciled, and a pending autoplay starts track 0.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            AudioService s = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioService = s;
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Transfer any pending playlist.
            if (playlist != null && s != null) {
                // An empty service receives this playlist without autoplay. If the service already
                // holds the same playlist, its instance replaces the local one, so the activity,
                // adapter and service share one current index.
                Playlist servicePlaylist = s.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    s.setPlaylist(playlist);
                    s.playerType = 3;
                    s.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    s.playerType = 3;
                    s.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Plays only after the reconciliation above, so the service already holds this
                // playlist when the play intent arrives.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Asks the service to load this screen's cache file, then starts a fresh CacheCheckTask
        // that refreshes the rows once the scan finishes.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            AudioCacheService s = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheService = s;
            cacheBound = true;
            audioCacheService.requestCache(CACHE_FILE);
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Radio193362.this;
            cacheCheckTask.execute();
        }
        // Cache service lost: clear the bound flag so the next onStart binds again, and drop
        // pendingLoader.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Toggles the elapsed-time view on each tick to signal a paused player. Every stop() in this
     * class is followed by setting the view VISIBLE, so stopping never leaves the time hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position, writes it to the seek bar and time text, and reposts itself
     * after 1000 ms only while the service reports playing. A position of -1 shows 0:00. It posts
     * through the seek bar, or through the time view when the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Don't update the next iteration if playback has stopped.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Don't update the next iteration if playback has stopped.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with "material" as its second argument and returns its
     * answer unchanged.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = sParentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193362_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent class names come from a resource array, so they can change without code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * requestStorageAndSetSound uses the group id as the request code, so the code identifies the
     * sound type. Only the first grant result is read because one permission is requested. Pending
     * state is cleared afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbarColor of -1 leaves the controls background unchanged. textColor goes to
     * applyThemeColor, where -1 means the colour is resolved from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Returning from the write-settings screen: the result code is ignored and the permission is
     * checked again directly. The flow continues to the storage step only if a request is still
     * pending; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls and list, restores saved state, and then chooses the playlist source. If
     * the manager is already loading or expanding, it waits for its broadcast. Otherwise it
     * requests a load for expandable arrays or builds the playlist directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193362_activity_title);

        // The transport controls come from a ViewStub. With setInflatedId(NO_ID), the inflated
        // root keeps the id from its own layout. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null and gets this activity as its click
        // listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed-size rows and a vertical linear layout. layoutManager is kept for restoring and
        // saving the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeId(this);
        }

        // True when the info dialog was open or a fetch was in progress before recreation. The
        // load below then passes a max age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK);
            restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        autoPlayPending = false;

        // While the manager is busy, no second request is started. Only on a fresh start are the
        // expandable flags recomputed, and the spinner is shown if an expansion is running. The
        // PLAYLIST_* broadcasts deliver the result.
        if (!Radio193362_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193362_track_types, R.array.Radio193362_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable arrays are built in place with AUTOMATIC expansion, no repeat and
                // this class as owner; no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = CACHE_KEY;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio193362_track_files,
                        R.array.Radio193362_track_titles, R.array.Radio193362_track_descriptions,
                        R.array.Radio193362_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio193362_track_types,
                        R.array.Radio193362_track_files);
            }
            if (Radio193362_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor resolve the colour from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Scroll position and playlist state are written on every pause, so they survive the process
     * being killed while in the background.
     */
    @Override protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Back from a stop with an expandable playlist: if the manager has expanded, the arrays are
     * expanded again; if it has only saved, the file is reloaded when older than a day. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check playlist expansion in case it was updated.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio193362_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // reload automatic every day.
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
     * is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK, gettingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Binds the player with a START intent carrying PLAYER_TYPE 3, binds the cache service, and
     * registers the receivers. BIND_AUTO_CREATE starts either service if it is not running. The UI
     * is then refreshed from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getDefaultPlayMode(this);

        // The serviceBinding guard stops a second bind while an earlier bindService is still
        // waiting for onServiceConnected.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Every receiver filter adds CATEGORY_DEFAULT; broadcasts sent with a different category
        // do not match these filters.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Order matters: save first while the playlist is still current, then cancel the cache scan
     * before unbinding the service it reads, then unbind, unregister, stop blinking with the time
     * left visible, and drop cached views so the next start looks them up again.
     */
    @Override protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, which avoids a save request
        // overlapping its work.
        if (playlistExpandable) {
            if (Radio193362_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A running metadata fetch is cancelled and the fetch target cleared, so a late callback finds
     * no matching item and does nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
    }

    /**
     * Marks a configuration change in progress; the next onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean b = super.onPrepareOptionsMenu(menu);
        return b;
    }

    /**
     * With the menu built, the refresh item shows an indeterminate progress view. Without a menu,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Restores the plain refresh icon and drops any remembered request, so a later menu rebuild
     * does not show the spinner again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses MivorioActivity's overload that takes the inflater and a flag.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Each handled case sets handled so super is skipped. The shuffle cases leave it false, so
     * super also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                handled = true;
                // Share text priority: the service's current title, with the item's shareable uri
                // appended after the formatted text; otherwise the local current item through
                // buildNowPlayingText; otherwise "listening to" plus the app name. Titles equal to
                // no_track are not shared.
                String songInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String shareText = audioService.getTitle();
                    if (shareText != null && shareText.length() > 0 && shareText.equals(getString(R.string.no_track)) == false) {
                        songInfo = getString(R.string.listening_to, shareText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (songInfo.length() > 0) {
                                songInfo += " ";
                            }
                            songInfo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track but the local playlist has a
                    // current index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    songInfo = buildNowPlayingText(currentItem);
                }
                if (songInfo.length() == 0) {
                    songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                startActivity(sendIntent);
                break;
            // Saves the scroll state, then rebuilds from the resource arrays; expandPlaylist
            // starts the spinner.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns the listening_to string formatted with a title line. A titled item adds the album,
     * artist and year that exist, then any shareable uri. Example: title T, album A, year Y, no
     * artist gives "T (A, Y)". An untitled item uses its uri or an empty string, and a null item
     * formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String songInfo = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url == null || url.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
                songInfo = title;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                songInfo = title;
                // Only the parts that exist are joined with ", ", so the parentheses never contain
                // an empty part or a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    songInfo += " (";
                    if (hasAlbum) {
                        songInfo += album;
                        if (hasArtist) {
                            songInfo += ", ";
                            songInfo += artist;
                        }
                        if (hasYear) {
                            songInfo += ", ";
                            songInfo += year;
                        }
                    } else if (hasArtist) {
                        songInfo += artist;
                        if (hasYear) {
                            songInfo += ", ";
                            songInfo += year;
                        }
                    } else if (hasYear) {
                        songInfo += year;
                    }
                    songInfo += ")";
                }
                if (item.hasShareableUri()) {
                    if (songInfo.length() > 0) {
                        songInfo += " ";
                    }
                    songInfo += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songInfo);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info view is
     * inflated here, while its contents are filled in onPrepareDialog each time it is shown. Both
     * OK and cancel mark the info as no longer showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the target
                // item, so a late result is ignored. removeDialog then forces a fresh dialog on
                // the next showDialog. This happens only when a task exists.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the title and shows each detail row only when its text is
     * non-empty. For DIALOG_GETTING_TRACK_INFO it starts the fetch, so every showDialog of the
     * progress dialog starts a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the flag is false, so the view keeps whatever it showed last.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a row are shown or hidden together, so an empty
                    // field leaves no stray heading. The same pattern repeats for album, year,
                    // stream details and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out; an
                            // immediate scrollTo could be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            } // if: showingTrackInfo
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream tries stream metadata unless its uri failed last time. Other items
            // read tags from a bundled asset or a remote file. With no item, an error dialog
            // replaces the progress dialog.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // A stream whose uri equals lastBadHtml goes straight to an empty-info dialog
                // without a network request.
                if (item.source.isLiveStream()) {
                    // If the html matches the bad html last seen, don't check for metadata again.
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamMetadataTask.OnLoadListener listener = new StreamMetadataTask.OnLoadListener() {
                            @Override
                            public void onLoad(final ShoutcastInfo info) {
                                if (info == null) {
                                    onNotFound();
                                    return;
                                }
                                // Only the request that is still current may show its result; the
                                // identity check drops results from cancelled or replaced fetches.
                                if (gettingTrackItem == item) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, info);
                                }
                            }
                            public void onNotFound() {
                                if (gettingTrackItem == item) {
                                    // Remembers the failing uri so reopening info for the same
                                    // stream skips the lookup.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Stored again so the listener comparisons below refer to this fetch.
                    gettingTrackItem = item;
                    RemoteTrackInfoTask.OnLoadListener listener = new RemoteTrackInfoTask.OnLoadListener() {
                        @Override
                        public void onLoad(final TrackInfo mp3) {
                            if (mp3 == null) {
                                onNotReceived();
                                return;
                            }
                            if (gettingTrackItem == item) {
                                lastBadHtml = null;
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // This path bypasses showTrackInfo, so it clears the fetch state
                                // itself before handing the tags to TrackInfoLoadedCallback.
                                new TrackInfoLoadedCallback(Radio193362.this, item).onLoad(mp3);
                            }
                        }
                        public void onNotReceived() {
                            if (gettingTrackItem == item) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        }
                    };
                    // Asset paths are resolved under the playlist folder when one is set: folder
                    // "music" and uri "a.mp3" open "music/a.mp3". An IOException from openFd
                    // clears the fetch state and shows a failure dialog naming the item.
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        trackInfoTask = assetLoader;
                        try {
                            String url = item.uri;
                            String file = url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && "".equals(folder) == false) {
                                file = folder + "/" + url;
                            }
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    new AlertDialog.Builder(Radio193362.this)
                                            .setMessage(getString(R.string.cannot_get_track_info_failed, item.title))
                                            .create()
                                            .show();
                                }
                            };
                            // Posted, so the progress dialog is removed after onPrepareDialog
                            // returns rather than from inside its own preparation.
                            if (handler != null) {
                                handler.post(runnable);
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        new AlertDialog.Builder(Radio193362.this)
                                .setMessage(getString(R.string.cannot_get_track_info_no_track))
                                .create()
                                .show();
                    }
                };
                if (handler != null) {
                    handler.post(runnable);
                }
            }
        } // if: DIALOG_GETTING_TRACK_INFO
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main thread. There it drops
     * the progress dialog, fills the info fields and shows DIALOG_TRACK_INFO. Artist, album and
     * year are cleared because stream metadata carries none of them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String line = System.getProperty("line.separator");
                    // Compared by reference, so only the exact object returned by
                    // ShoutcastInfo.empty() selects the plain branch. A non-empty song title is
                    // placed two line breaks below the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline (status non-zero counts as online),
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        trackInfoShoutcast =
                                    (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + line
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + line
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + line
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + line
                                + getString(R.string.metadata_bitrate, info.bitrate)
                                ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index. Pause
     * and stop send intents. Prev and next drive the service only when it holds this playlist;
     * otherwise they move the local cursor. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Defaults to index 0 only when there is no playlist; otherwise the playlist's
                    // current index is sent as is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next only move this playlist's cursor
                // and redraw the rows, without touching the service.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE. Any order other than SEQUENTIAL
                // counts as shuffled, so the next tap turns shuffle off.
                Playlist.PlaylistOrder order = playlist != null ? playlist.order : getPlaylistMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or mode treated as OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    mode = playlist.repeatMode;
                }
                switch (mode) {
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
     * True only for a non-null uri that differs from the last failed one. Example: lastBadHtml
     * null and any uri gives true; a null uri gives false.
     */
    private boolean isNewHtml(String htmlCode) {
        boolean isNew = false;
        if (htmlCode != null) {
            if (htmlCode.equals(lastBadHtml) == false) {
                isNew = true;
            }
        }
        return isNew;
    }

    //endregion

    //region Class methods

    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, whose switch on the button id tells OK apart from Cancel;
        // cancelListener covers back-button dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist; every other case shows play. Buttons are looked up again if their fields are null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then only
     * gets new text.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The mode goes to the service, to the local playlist and to the PREF_NAME preferences under
     * REPEAT_MODE. commit writes synchronously. A toast appears only for a non-empty message, so
     * menu callers passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This is a different preferences file from the activity-private one used by
        // savePreferences.
        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) showToast(msg);
        }
    }

    /**
     * The order is set on both the local and the service playlist, which may be the same object
     * after onServiceConnected adopted the service's instance.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String msg) {
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The order is also stored under PLAYLIST_MODE in the PREF_NAME preferences.
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) showToast(msg);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has phone hardware. Each
     * failure shows its own toast; success starts SetRingtoneService with the item, the playlist
     * folder and the sound type.
     */
    private void setItemAsSound(int index, int type) {
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need phone hardware; notification and alarm sounds are
                        // still set on devices without it.
                        if (hasPhoneHardware() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then either sets the sound at once if storage permission is
     * held, or asks for the permission with the group id as request code. The rationale dialog
     * shows first when the system asks for one. onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSetSound(int groupId, int itemIndex) {
        pendingRequestCode = groupId;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio193362.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // No rationale needed, so the system prompt appears straight away; its answer
                // arrives in onRequestPermissionsResult under groupId.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission already held: map the group to its RingtoneManager type, set the sound
            // now, and clear the pending state.
            switch (groupId) {
                case GROUP_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * maxAgeMillis is forwarded to the manager, and onCreate passes 0 while restoring track info.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.LOAD", null, this, Radio193362_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Every entry uses the playlist index as its item id, which onContextItemSelected reads back
     * through getItemId. An invalid index adds nothing, and a null item gets a generic header
     * without the info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, itemIndex,0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneHardware() == true) {
                        menu.add(GROUP_RINGTONE,itemIndex,0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION,itemIndex,0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    menu.add(GROUP_SHARE_TRACK, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Sets the local current index, then plays only if the adapter returns an item and the service
     * is bound. Before setupPlaylistView has installed an adapter, nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the following updatePlaybackUi write the
                // new track's title.
                trackTitleView = null;
                // If the binding was lost, the play intent doubles as the bind intent; the UI
                // refresh then happens in onServiceConnected.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Negative positions are ignored, so callers can pass -1 for "no row" without starting
     * playback.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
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
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. Callers here pass only the three types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String getEventName() {
        return EVENT_NAME.toLowerCase();
    }

    /**
     * The item id is the playlist index set in onCreateTrackContextMenu; -1 and unknown groups go
     * to super. Sound groups first ask for write-settings permission if needed, then for storage
     * permission, then set the sound. Play, pause, stop and restart act through the player; cache
     * groups go to the cache service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // The sound cases still return handled when the matching menu flag is off, but
                // then they do nothing.
                case GROUP_RINGTONE:
                    handled = true;
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    handled = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    handled = true;
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM, index);
                        }
                    }
                    break;
                // Shares the selected row's text rather than the playing track. A missing playlist
                // or item shows a toast and no chooser.
                case GROUP_SHARE_TRACK:
                    handled = true;
                    if (shareTrackEnabled) {
                        Intent trackIntent = null;
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(index);
                            if (i != null) {
                                String songInfo = buildNowPlayingText(i);
                                if (songInfo.length() == 0) {
                                    songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                trackIntent = new Intent();
                                trackIntent.setAction(Intent.ACTION_SEND);
                                trackIntent.setType("text/plain");
                                trackIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (trackIntent != null) {
                            startActivity(trackIntent);
                        }
                    }
                    break;
                // Opening the progress dialog is what starts the fetch, in onPrepareDialog, for
                // the item stored here.
                case GROUP_TRACK_INFO:
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            playlistItem.source.isLiveStream();
                            gettingTrackItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Start Cache passes true as the third download flag, Enqueue passes false.
                // Without a bound cache service, the same request goes out as a DOWNLOAD intent
                // whose AUTOPLAY extra carries the same true or false.
                case GROUP_START_CACHE: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && playlistItem.source.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", playlistItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                    startService(dlIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ENQUEUE: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && playlistItem.source.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, false);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", playlistItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                                    startService(dlIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the action does nothing.
                case GROUP_STOP_CACHE:
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Play Now and Play Next behave the same here: both start the selected track
                // immediately.
                case GROUP_PLAY_NOW: {
                    handled = true;
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break; }
                case GROUP_PLAY_NEXT: {
                    handled = true;
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break; }
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track; other rows do nothing.
                case GROUP_PAUSE_PLAYING: {
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break; }
                case GROUP_STOP_PLAYING: {
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break; }
                // For the current track of a playing playlist, the player rewinds and the cached
                // position is reset to 0. For any other row only the cached position resets. Rows
                // are redrawn only if one of these happened.
                case GROUP_RESTART: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean handledLocal = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            handledLocal = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            handledLocal = true;
                        }
                        if (handledLocal) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break; }
                // Deletes through the bound cache service, or sends a DELETE intent when it is not
                // bound.
                case GROUP_DELETE_CACHED:
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent delIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", playlistItem.uri);
                                startService(delIntent);
                            }
                        }
                    }
                    break;
                // Returning directly skips the handled result for groups this activity does not
                // define.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the cache path
     * for that url.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Hands a loaded playlist to the service while keeping its current track. If the service holds
     * an unrelated playlist, nothing is handed over. If it has no playlist, the loaded one is
     * installed without copying state. Otherwise the playback state is copied and, if needed, the
     * current index is found again in the loaded list.
     */
    private void transferPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Used when the service's playlist no longer matches the local one; only a
                // playlist with the same identity as the loaded one may have its position carried
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // First the same index is tried: if the loaded item there equals the service's
                    // current item, that index is kept. Example: service at 4 and the loaded list
                    // still holds the track at 4 gives 4.
                    int servicePlaylistCurrent = servicePlaylist.getCurrentIndex();
                    int currentIndex = -1;
                    if (servicePlaylistCurrent != -1) {
                        AudioItem loadedItem = loadedPlaylist.getItem(servicePlaylistCurrent);
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (AudioItem.areSame(loadedItem, currentServiceItem)) {
                            currentIndex = servicePlaylistCurrent;
                        }
                    }
                    // Otherwise the item is searched by identity, then by uri. Example: the track
                    // moved to 2 gives setCurrentIndex(2); when it is not found, the index is left
                    // unchanged.
                    if (currentIndex == -1) {
                        // Try to find by identity.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            int i = loadedPlaylist.indexOf(serviceItem);
                            if (i == -1) {
                                i = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                            if (i != -1) {
                                currentIndex = i;
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copy state from the service.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Replaces the service playlist even when the current index could not be carried over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks up the time view on first use, so calls before the controls are inflated do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the row layout and
     * listeners are kept. It restores the "listIndex" scroll position written by savePreferences
     * and runs a pending autoplay.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193362));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay runs only when the player is stopped, or paused on another playlist, so a
            // paused session of this playlist is not restarted. The flag clears either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is actually playing;
     * callers check the play state separately.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * -1 derives the colour as the contrast of the toolbar theme colour, keeping the old colour if
     * the attribute does not resolve. Any other value is used directly. toolbarTextColor becomes
     * an overlay of theme and colour. The colour then tints play, pause, stop, the title and the
     * elapsed time.
     */
    private void applyThemeColor(int themeOrColor) {
        if (themeOrColor == -1) {
            int resolvedId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resolvedId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resolvedId));
            }
        } else {
            themeColor = themeOrColor;
        }
        toolbarTextColor = themeColor;
        int resolvedId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (resolvedId != 0) {
            toolbarTextColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, resolvedId), themeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so the saved state and the
     * stopped-player checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while no title
     * view is cached, so playTrack and onStop force a rewrite by clearing it. While playing, the
     * position poller starts after 1000 ms.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Don't update the next iteration if playback has stopped.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                // The play and pause buttons follow the live player even when no current track
                // exists.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is stored in the manager before the SAVE intent is sent, because the manager
     * saves its static current playlist rather than reading it from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.SAVE", null, this, Radio193362_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio193362_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playback state name
     * and the current index into the activity-private preferences. Without a layout manager
     * nothing is written.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, order and owner, sends
     * the resource array ids to expand from, and asks for a save afterwards. The spinner runs
     * until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193362_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = CACHE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Set before startService, so the manager has a target playlist when the EXPAND intent
        // arrives.
        Radio193362_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193362_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193362_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193362_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193362_track_types);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Write-settings permission is checked at runtime only from API 23; lower levels report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as a phone.
     */
    private boolean hasPhoneHardware() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, whose return reaches onActivityResult as REQ_WRITE_SETTINGS. Cancel
     * or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int groupId, int itemIndex) {
        pendingRequestCode = groupId;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.mivorio.dev270583.app691654");
                        writeSettingsIntent.setData(packageUri);
                        startActivityForResult(writeSettingsIntent, REQ_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    //endregion

    //region System initialization

    /**
     * Perform class's static initialization.
     */
    static {
        // Runs once when the class loads, so isParentReachable can use the checker from the first
        // activity instance on.
        sParentChecker = new ParentChecker();
    }

    //endregion
}
