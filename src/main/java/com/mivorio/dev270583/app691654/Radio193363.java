/*
 * Shows a playlist of radio tracks in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks downloaded copies. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by Radio193363_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver applies. The activity, the service connections, the broadcast receivers
 * and CacheRefreshTask all share the playlist, audioService and cacheService fields, and most UI
 * updates apply only when the service holds this activity's playlist. onStart binds both services
 * and registers the receivers, and onStop undoes that, saves the playlist and cancels the cache
 * task, so every callback here runs between those two calls or checks for null service references.
 */
package com.mivorio.dev270583.app691654;

import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the player buttons and the adapter's row click and
 * row context-menu listener, so all playlist interaction is routed back into this class.
 */
public class Radio193363 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the live
     * playback state, off the UI thread. It is started each time the cache service connects and
     * cancelled in onStop, and its Boolean result tells onPostExecute whether any row needs
     * repainting.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it at once;
         * cacheConnection sets it just before starting the task.
         */
        Radio193363 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.areTracksCached();
                boolean autoDownload = CacheSettings.isDownloadContiguous();
                // With the audio service bound, the pass also syncs playing, streaming and paused
                // states; without it, only stale completed flags are cleared.
                if (activity.audioService != null) {
                    // When the service holds another playlist, the empty item is used as the
                    // current item, so no track of this playlist is compared against a track from
                    // the other one.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled() is checked on every pass, so a cancel(true) from onStop ends
                    // the loop between items instead of running through the whole playlist.
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem audioitem = activity.playlist.getItem(k);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean isCurrentItem = audioitem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // A completed download counts only while caching is enabled and
                                // the cached file still exists. For example, with caching on and
                                // the file deleted from storage, the entry is marked not completed
                                // and the row is repainted.
                                if (cacheitem.completed && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With contiguous downloading enabled, queued entries start
                                // downloading, but only for downloadable items that are not live
                                // streams; this is the same call the download-only context action
                                // makes.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isDownloadable() && !audioitem.source.isLiveStream()) {
                                        activity.cacheService.download(audioitem.uri, false, false);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING
                                        || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state is overwritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the entry keeps whatever state it already had.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, playback states cannot be checked, so only the
                    // completed-flag check from the other branch is applied.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem audioitem = activity.playlist.getItem(k);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).completed
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The result comes from doInBackground as a Boolean; a cancelled task or an unchanged
            // cache leaves the list alone.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // The whole list is refreshed because the loop does not record which positions
                    // changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the audio service's state, position, now-playing text and error broadcasts into
     * updates of the title, time, buttons and list. Broadcasts are ignored unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState and NullPointerException when the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // While a track is preparing, the pause button is shown, blinking stops
                        // and the position display is reset to zero before any progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // On stop, progress is reset and the title is cleared, unless it already
                        // shows the no-track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi also posts progressRunnable, so the time display
                            // starts ticking again once playback resumes.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused playback is signalled by blinking the elapsed time through
                            // blinkTicker until another state stops it.
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so the whole list is repainted after
                    // every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0, which shows as the start of the
                        // track.
                        int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty text is
                    // blanked while the service is stopped, matching the Stopped case, unless the
                    // title already shows the no-track text.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared when the service is not bound or already holds a different playlist, so the
            // service keeps playing its own playlist instead of being handed this one. A service
            // with no playlist still receives the loaded one.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // A loaded playlist always starts with repeat off, and its order comes from
                // getPlaylistMode rather than from the saved file.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistorder = getPlaylistMode();
                // The manager hands over the playlist through a static holder, not through the
                // intent; a null value leaves the current playlist and the UI as they were.
                Playlist loadedPlaylist = Radio193363_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.order = playlistorder;
                    // Syncing comes first so the new playlist inherits the service's current track
                    // and playback state before the adapter shows it and before it is saved.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // Writes the loaded playlist back through the manager's SAVE action, which
                    // reads it from the same static holder.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores the paused blink, because swapping the playlist does not send a new
                    // state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save follows, since the expand
                // request already asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistorder = getPlaylistMode();
                Playlist loadedPlaylist = Radio193363_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.order = playlistorder;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when no playlist was handed over, so a failed
                // hand-over does not leave it spinning.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not declare.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error needs handling, because only expansion starts
                        // the spinner; other error statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            if (!"com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * File name given to the playlist manager for loading, saving and expanding the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio193363_playlist.json";
    /**
     * Used as the id of each playlist built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_SAVED_FILENAME = "Radio193363/radio_playlist_691654_270583_193363";
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view. It is saved across recreation and compared
     * against the no-track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared only in onDestroy; onServiceDisconnected
     * clears serviceBound but leaves this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * The fields down to trackInfoDescription hold the contents of the track info dialog.
     * setTrackInfo or the remote-info listener fills them, onPrepareDialog reads them, and they
     * are saved and restored so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set by the track info context action, saved as a
     * parcelable, and cleared once the info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    Cancelable trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch returned nothing; hasNewHtml compares against it
     * so that stream is not fetched again. It is volatile so a write made on another thread is
     * visible here.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as the service connects or the adapter is updated;
     * onCreate clears it.
     */
    private boolean pendingPlaylistRestore;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until the options menu is created with a refresh action, so spinner requests made
     * earlier are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask playlistCache;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId before it is used for
     * the app name in share texts.
     */
    int appNameId = -1;
    /**
     * Type and track index of a ringtone request that is waiting on a permission dialog or the
     * system settings screen; -1 means none is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private StreamType playerType = StreamType.STREAM;
    /**
     * One Toast is reused so a quick series of mode changes replaces the text on screen instead of
     * queueing messages.
     */
    private Toast toast = null;
    /**
     * These start values are replaced by applyThemeColors, which onCreate calls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
     * does not bind a second time while the first bind is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the UI thread's looper; track info
     * results are shown through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connects the activity to the playback service and reconciles the two playlists: the
     * service's copy is adopted when it is the same playlist, and this playlist is pushed when the
     * service has none.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service object, so calls below go straight to
            // the service instance.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first so the title, time and buttons reflect whatever the
            // service was already doing.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is left alone; only a matching
                // playlist is adopted, and only an empty or missing one is replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means this activity and the service
                        // share one playlist object, including its current index and playback
                        // state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A restore request waits for the service, because playTrack does nothing without
                // it; the flag is cleared after one use.
                if (pendingPlaylistRestore) {
                    playTrack(0);
                    pendingPlaylistRestore = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    /**
     * Each cache service connection requests the cache file and starts a fresh CacheRefreshTask;
     * the task is created new each time because an AsyncTask can be executed only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            // The cache file is requested before the refresh task starts.
            cacheService.requestCache("Radio193363_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Radio193363.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            // The cacheService reference is kept after a disconnect; only the bound flag and
            // playlistCache are cleared.
            cacheBound = false;
            playlistCache = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinkTicker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick shows or hides the elapsed time and flips blinkVisible, so successive
                // ticks alternate between visible and hidden.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself one second later
     * only while the service is playing, so the ticking stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time display falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to the analytics layer for this screen.
        return getString(R.string.Radio193363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play pushes this playlist into the service and sends the play action with the
            // current index, or index 0 when there is no playlist; nothing happens while the
            // service is unbound.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent names the service's class explicitly, so startService delivers
                    // the action to that service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                // Pause and stop are sent to the service as actions; they are ignored while the
                // service is unbound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself;
                // otherwise only the local playlist cursor moves and the list is repainted, and no
                // playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                // Mirrors the previous button, advancing the local cursor with the MANUAL reason
                // when the service is not playing this playlist.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, starting from the playlist's order or,
                // without a playlist, from getPlaylistMode.
                if ((playlist != null ? playlist.order : getPlaylistMode()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // The repeat cycle goes OFF to ONE_TRACK to ALL_TRACKS to OFF. The starting mode
                // is the playlist's current one, or OFF without a playlist.
                Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatmode) {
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
     * The group id selects the action and the item id carries the track position, as added in
     * onCreateTrackContextMenu. Any known group reports the item as handled even when its action
     * does nothing, and an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuitem.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. With
                // system-settings write access the request goes on to the storage permission
                // check; without it, the user is first sent to the settings screen and
                // onActivityResult resumes the request.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(1, itemId);
                            // The break inside the if keeps a granted request from also opening
                            // the settings screen.
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    // Shares the track's formatted now-playing text, falling back to the app name
                    // when it is empty; a missing item or playlist shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null) {
                                String nowPlaying = formatNowPlaying(audioitem);
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                        : nowPlaying;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Records the item and opens the progress dialog; onPrepareDialog starts the
                    // actual fetch for the recorded item.
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            audioitem.source.isLiveStream();
                            pendingTrackItem = audioitem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download and autoplay, only for downloadable non-live items. The bound cache
                    // service is called directly; otherwise the same request is sent to
                    // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioitem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioitem.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download without autoplay, with the same fallback to a DOWNLOAD intent, here
                    // with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioitem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            cacheService.cancelDownload(audioitem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service holds, so a context action on another row cannot stop unrelated
                    // playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinding the current track rewinds the service and resets its cached
                    // position to 0. Any other track only has its cached position reset, which
                    // needs the cache service, and the list repaints only when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the item's cached copy through the bound service or, when unbound,
                    // through a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioitem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioitem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the controls, restores any saved state, then decides where the playlist comes
        // from: the playlist manager when it is busy or the playlist is expandable, otherwise the
        // resource arrays.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Radio193363_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, View.NO_ID, leaves the inflated controls with the id from
            // their own layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        // The button fields are looked up only when null, the same lazy pattern
        // updatePlayPauseButtons uses.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout is expected to contain the recycler view; the code below calls it without a
        // null check.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getThemeId(this);
        boolean restoringTrackInfo;
        // The keys read here must match those written in onSaveInstanceState. The track info
        // dialog counts as being restored when it was showing or when a fetch was still pending.
        if (bundle != null) {
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is put back at once, and setTrackTitle also stores it in statusText
            // again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingPlaylistRestore = false;
        // While the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file and any other playlist is built at once from the resource arrays.
        if (!Radio193363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193363_track_types, R.array.Radio193363_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The maximum age passed to the load is 0 while the track info dialog is showing
                // or being restored, and the larger constant otherwise.
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = PLAYLIST_SAVED_FILENAME;
                Playlist.PlaylistBuilder trackBuilder = playlistbuilder.addTracks(this, R.array.Radio193363_track_files, R.array.Radio193363_track_titles, R.array.Radio193363_track_descriptions, R.array.Radio193363_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.order = this.getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                // A resource-built playlist exists immediately, so the adapter is set up here
                // rather than waiting for a manager broadcast.
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // When the manager is already busy, the result will arrive by broadcast. A fresh start
            // recomputes the expandable flags, since no bundle can supply them, and a running
            // expansion shows the spinner, deferred until the menu exists.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio193363_track_types, R.array.Radio193363_track_files);
            }
            if (Radio193363_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 applies the theme's default contrast colour; onToolbarSwatchReady can apply a
        // computed colour later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not reopen a dismissed dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling stops the fetch and removes the dialog, so onCreateDialog
                        // builds a fresh one next time; removal happens only when a fetch was
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar instead of in
        // the overflow menu.
        if (shareMenuVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Storing it lets a spinner
        // requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info fetch is cancelled so its listener does not later show dialogs for a destroyed
        // activity; the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        int itemId = menuitem.getItemId();
        switch (itemId) {

            default:
                break;

            // Share text priority: the service's now-playing text plus a shareable uri, then the
            // playlist's current item, then the app name. For example, now-playing text "Song"
            // with a shareable uri gives the listening_to text for "Song", a space, and the uri.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                        : nowPlayingText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Scroll and playback state are saved before the refresh replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also receives them
                // after the mode changes.
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Items this switch did not mark as handled still go to the superclass.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are persisted on every pause, so they survive the
        // process being killed while the activity is in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the track info dialog (artist, album, year, stream stats, description)
        // is shown only when its text is non-empty and hidden together with its heading and
        // divider otherwise; an empty title shows the no-title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem audioitem = pendingTrackItem;
            if (audioitem != null) {
                // A live stream gets stream metadata unless its uri is the last one whose fetch
                // failed, in which case empty metadata is shown at once. Other items get tag info,
                // from the asset file or from the remote uri.
                if (audioitem.source.isLiveStream()) {
                    if (hasNewHtml(audioitem.uri)) {
                        pendingTrackItem = audioitem;
                        StreamMetadataTask.OnLoadListener listener = new StreamMetadataTask.OnLoadListener() {
                            @Override
                            public final void onLoad(ShoutcastInfo shoutcastinfo) {
                                if (shoutcastinfo == null) {
                                    // A null result records the uri, so the next request for this
                                    // stream skips the fetch; the dialog is still shown, without
                                    // metadata.
                                    lastBadHtml = audioitem.uri;
                                }
                                showTrackInfo(audioitem, shoutcastinfo);
                            }
                        };
                        StreamMetadataTask streammetadatatask = new StreamMetadataTask(listener);
                        trackInfoTask = streammetadatatask;
                        streammetadatatask.execute(new String[]{audioitem.uri});
                    } else {
                        showTrackInfo(audioitem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioitem;
                    RemoteTrackInfoTask.OnLoadListener listener = new RemoteTrackInfoTask.OnLoadListener() {
                        @Override
                        public final void onLoad(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The tag title is preferred when present and non-empty, otherwise the
                            // item's own title; missing tags leave artist, album and year empty.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : audioitem.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioitem.description;
                            trackInfoScrollY = 0;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (audioitem.isAsset()) {
                        AssetInfoLoader assetinfoloader = new AssetInfoLoader(listener);
                        trackInfoTask = assetinfoloader;
                        try {
                            String uri = audioitem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are resolved relative to the playlist folder: folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty
                            // folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetinfoloader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Dialog removal and the toast are posted, so they run after this
                            // prepare call has returned.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Radio193363.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        RemoteTrackInfoTask remotetrackinfotask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remotetrackinfotask;
                        remotetrackinfotask.execute(new String[]{audioitem.uri});
                    }
                }
            } else if (handler != null) {
                // A missing pending item, for example after a restore that had none, closes the
                // progress dialog with an error toast instead of leaving it spinning.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Radio193363.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int results[]) {
        // Request codes are the ringtone request types 1 to 3 passed to requestPermissions; a
        // result of 0 is PERMISSION_GRANTED. Type 3 maps to ringtone type 4, the alarm case in
        // getRingtoneTypeName.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0)
                    setRingtone(pendingRequestIndex, 1);
                break;
            case 2:
                if (results.length > 0 && results[0] == 0)
                    setRingtone(pendingRequestIndex, 2);
                break;
            case 3:
                if (results.length > 0 && results[0] == 0)
                    setRingtone(pendingRequestIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists consult the manager's saved status: an expanded playlist is
        // expanded again and a saved one is reloaded with the nonzero maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Radio193363_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here must match those read in onCreate; the pending item is written
        // only when a fetch is running.
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the preferred play mode each time the activity becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds the playback service once per start/stop cycle, with the START action and player
        // type extra in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev270583.app691654.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations never pile up across restarts.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Refreshes the player UI from a service reference kept from an earlier connection; a
        // first start updates later, in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would overwrite or race with that work.
        if (playlistExpandable && !Radio193363_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        // View references are dropped here and looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int recommendedTextColor) {
        // -1 means no swatch colour, so the controls keep their current background; the text
        // colour is applied in either case.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(recommendedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats title and tags for sharing. Title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)"; a shareable uri is appended after a space. With no title the uri
     * alone is used, and the result is always wrapped in the listening_to string, with an empty
     * text for a null item.
     */
    private String formatNowPlaying(AudioItem audioitem) {
        String text;
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withTags = text + " (";
                    if (hasArtist) {
                        withTags = withTags + artist;
                        if (hasAlbum) {
                            withTags = withTags + ", " + album;
                        }
                        if (hasYear) {
                            withTags = withTags + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withTags = withTags + album;
                        if (hasYear) {
                            withTags = withTags + ", " + year;
                        }
                    } else if (hasYear) {
                        withTags = withTags + year;
                    }
                    text = withTags + ")";
                }
                if (audioitem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Setting a sound needs external storage access. Without it (a check result other than 0), the
     * request type becomes the permission request code and onRequestPermissionsResult finishes the
     * job; with it, the sound is set at once and the pending request is cleared.
     */
    private void requestSetRingtone(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, a confirm dialog explains the request first.
            // Its positive button (-1) requests the permission; the negative button (-2), any
            // other button and cancelling clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener;
                DialogInterface.OnCancelListener oncancellistener;
                onclicklistener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(
                                        Radio193363.this,
                                        new String[]{
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                oncancellistener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(message, onclicklistener, oncancellistener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist if it is not older than the given age; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long paramLong) {
        Intent localIntent = new Intent("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.LOAD", null, this, Radio193363_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        localIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Clears the fetch state at once and posts the dialog switch to the handler, so it runs on the
     * handler's thread whatever thread called this method.
     */
    void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo shoutcastinfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(audioitem, shoutcastinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioitem.uri);
                }
            });
        }
    }

    void setTrackInfo(AudioItem audioitem, ShoutcastInfo shoutcastinfo) {
        // The info is compared to ShoutcastInfo.empty() by reference. Real metadata adds the
        // current song below the station title, separated by two line separators, and builds the
        // stream stats block, with online shown for a nonzero status.
        if (shoutcastinfo != null && shoutcastinfo != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (shoutcastinfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioitem.title + property + property + shoutcastinfo.getSongTitle();
            } else {
                trackInfoTitle = audioitem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastinfo.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastinfo.currentListeners),
                            Integer.valueOf(shoutcastinfo.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastinfo.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastinfo.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastinfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioitem.title;
            trackInfoShoutcast = "";
        }
        // Stream items have no tag fields, so artist, album and year are cleared and only the
        // item's description is kept.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, then stores it
     * under PLAYLIST_MODE. A null message, as the menu items pass, changes the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistorder, String message) {
        if (playlist != null) {
            playlist.order = playlistorder;
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistorder;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistorder.name());
                // commit() writes synchronously, so the new mode is on disk before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode: service, local playlist, then REPEAT_MODE in the shared
     * preferences, with a toast only for non-empty messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onclicklistener,
            DialogInterface.OnCancelListener oncancellistener) {
        // The same listener serves OK and Cancel; it tells them apart by the which value, -1 for
        // positive and -2 for negative.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing from the service's copy of this playlist; in
        // every other case the play button shows.
        boolean playPausePressed = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playPausePressed)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playPausePressed)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache service, a non-empty uri and an existing file at the cache service's
        // path for that uri; CacheRefreshTask calls it from its background thread.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private boolean hasNewHtml(String html) {
        // With no recorded failure, any non-null uri counts as new; a null uri never does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the ringtone request pending while the user is sent to the system write-settings
     * screen for this package; request code 50 is matched in onActivityResult to resume it.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;

                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(message, onclicklistener, oncancellistener);
    }

    // Copies the current position and state of the service's playlist onto a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three outcomes once the service holds a playlist: a service playlist that matches
        // neither the old nor the new playlist is left untouched; one that matches the old
        // playlist only passes on its playback state; and one that is the same as the new playlist
        // also passes on its current index. In all but the first case the new playlist is then
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is re-found when the new playlist has a different item at it. For
                    // example, if the service is at index 3 but the playing track is now at index
                    // 4, indexOf finds 4, and matching by uri is the last resort.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // A track that is not found gives -1, which isValidIndex rejects, so the new
                    // playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then has its text swapped on every
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily; a layout without it makes every time update a no-op.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, a granted request resumes at the storage
        // permission step with the stored type and index; a refused one is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestSetRingtone(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void applyThemeColors(int color) {
        // -1 picks a contrast colour for the toolbar theme's colour; any other value is used as
        // is. The result tints the play, pause and stop icons and colours the title and time text.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // Setting a sound needs mounted external storage, a valid track and a non-live item, and a
        // ringtone (type 1) also needs a phone radio. The item, its folder and the type go to
        // SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioitem = playlist.getItem(trackIndex);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The index is set even when playback cannot start. Playback needs an adapter item at that
     * index and a service reference; trackTitleView is nulled so that updatePlaybackUi, which sets
     * the title only when that field is null, shows the new track.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistadapter != null ? (AudioItem) playlistadapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Without a bound service, the play intent itself is used for binding and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other type throws
        // IllegalArgumentException.
        if (type != 1) {
            if (type == 2) {
                String notification_sound = getString(R.string.notification_sound);
                return notification_sound;
            }
            if (type == 4) {
                String alarm_sound = getString(R.string.alarm_sound);
                return alarm_sound;
            }
        } else {
            String ringtone = getString(R.string.ringtone);
            return ringtone;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist skeleton through its static holder and asks it to fill
     * the skeleton from the track resource arrays and save it; the outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio193363_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = PLAYLIST_SAVED_FILENAME;
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.order = getPlaylistMode();
        playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistbuilder.ownerClassName = getClass().getName();
        Radio193363_PlaylistManager.setPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio193363_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio193363_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio193363_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio193363_track_types);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.SAVE", null, this, Radio193363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager's static holder before the SAVE intent is sent, so
        // the manager has it when it processes the action.
        Radio193363_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder playlistorder = Playlist.PlaylistOrder.SEQUENTIAL;
        if (playlistorder == null) {
            if (playlist != null) {
                playlistorder = playlist.order;
            } else if (audioService != null) {
                playlistorder = audioService.getPlaylistOrder();
            } else {
                playlistorder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistorder;
    }

    private void updatePlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only has its playlist swapped, and the
            // list scroll saved by savePlaybackState under listIndex is restored.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio193363));
            } else {
                PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingPlaylistRestore && playlist != null && audioService != null) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so the first track starts when the service is
                // stopped, or when it is paused on a different playlist; playing from any
                // playlist, or paused on this one, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(0);
                }
                pendingPlaylistRestore = false;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                // Every entry carries the track position as its item id, which
                // onContextItemSelected passes on. A missing item gets the generic header and no
                // info entry, and the ringtone entry needs a phone radio.
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead; the playback state and
            // current index are saved as well when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23, write access to system settings needs no runtime grant, so it counts as
        // granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        // Stopping forces the time view visible, so the blink cannot leave it hidden; with no time
        // view found yet, the ticker keeps running.
        if (blinkTicker != null && timeCurrentView != null) {
            blinkTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startRefreshProgress() {
        // Before the menu exists, the request is stored in startProgressWhenReady, which
        // onCreateOptionsMenu checks and onSaveInstanceState keeps across recreation.
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
    }

    void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    private boolean hasPhone() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a phone, so the ringtone option stays
        // available.
        return telephonymanager == null
                || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this playlist, whether or not it is currently playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is set only while
        // trackTitleView is null, the time shows the service position or 0:00, and
        // progressRunnable starts ticking while playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
