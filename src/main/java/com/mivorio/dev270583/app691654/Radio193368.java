/*
 * Shows a radio playlist in a list, drives a bound audio service to play, pause, stop and step
 * through its tracks, and mirrors the service's state in the on-screen controls. The playlist is
 * built in one of two ways. It is built straight from resource arrays in onCreate, or it is loaded
 * or expanded by Radio193368_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver handles. Both paths end in refreshList. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes all of it, so service-dependent
 * code checks mAudioService and mAudioCacheService for null. Long-press menu entries lead to
 * setting a system sound through a write-settings then write-storage permission chain, sharing,
 * cache downloads, or a track-info dialog filled by background tasks.
 */
package com.mivorio.dev270583.app691654;

import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.Manifest;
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * long-press listener for PlaylistAdapter. refreshList passes it three times to the adapter's
 * constructor.
 */
public class Radio193368 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * Last text given to setTrackTitle, even when the title view could not be found. It is saved
     * in onSaveInstanceState and restored in onCreate. The receivers compare it with the no_track
     * string so that a stop or an empty update does not wipe out that message.
     */
    private String mStatusText;
    /**
     * Shared preferences file that setPlaylistMode and setRepeatMode write to. It is separate from
     * getPreferences(MODE_PRIVATE), which saveListState and refreshList use for the scroll index.
     */
    private static final String PREFS_FILE = "com.mivorio.dev270583.app691654.AudioActivity";
    /**
     * Keys in the activity's own preferences written by saveListState. refreshList reads
     * SAVED_LIST_INDEX back to restore the scroll position when a playlist is shown.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Broadcast actions sent by the audio service. onStart registers AudioServiceReceiver for all
     * five of these, and the receiver dispatches on the action string.
     */
    private static final String ACTION_TRACK_CHANGED     =
        "com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED";
    private static final String ACTION_STATE_CHANGED     =
        "com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_CHANGED     =
        "com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED  =
        "com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED";
    private static final String ACTION_ERROR             =
        "com.mivorio.dev270583.app691654.broadcast.ERROR";

    /**
     * Action on the intent that onStart hands to bindService. That intent is used for binding only
     * and is not delivered as a start command.
     */
    private static final String ACTION_START =
            "com.mivorio.dev270583.app691654.audio.action.START";
    /**
     * Extra carrying the player type. Every intent this activity sends with it carries 3, the same
     * value written to mAudioService.playerType throughout the class.
     */
    private static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev270583.app691654.extra.PLAYER_TYPE";
    /**
     * Index of the playlist track that the audio service should play.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev270583.app691654.extra.TRACK_INDEX";
    /**
     * Extra holding the name of an AudioService.PlaybackState constant. AudioServiceReceiver turns
     * it back into the enum with valueOf.
     */
    private static final String EXTRA_STATE =
            "com.mivorio.dev270583.app691654.extra.STATE";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_CHECK_SETTINGS = 50;
    
    /**
     * Now-playing text extra read by AudioServiceReceiver. An empty or missing value is shown as
     * the no_track string.
     */
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT";
    /**
     * Playback position extra of POSITION_CHANGED broadcasts. It goes to the seek bar and the
     * formatted time, and defaults to 0 when absent.
     */
    private static final String EXTRA_SEEK_POSITION =
            "com.mivorio.dev270583.app691654.extra.SEEK_POSITION";

    /**
     * Permission request codes, one per sound target. They are passed to
     * ActivityCompat.requestPermissions and come back in onRequestPermissionsResult, where they
     * are mapped to a RINGTONE_TYPE_* value.
     */
    private static final int PERMISSION_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_STORAGE_ALARM = 3;

    /**
     * Sound type codes sent to SetRingtoneService and accepted by getSoundTypeName. The alarm code
     * is 4 while its permission code is 3, so every switch maps permission code to type explicitly
     * rather than reusing the number.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. onCreateTrackContextMenu adds items under these groups with the
     * track index as the item id, and onContextItemSelected dispatches on the group and reads the
     * index back from the id.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_INFO = 6;

    /**
     * Managed dialog ids for showDialog: TRACK_INFO shows gathered details, and
     * TRACK_INFO_GATHERER is the progress dialog whose preparation starts the background read.
     */
    private static final int TRACK_INFO = 2;
    private static final int TRACK_INFO_GATHERER = 3;

    /** Current playlist state */
    private Playlist mPlaylist;

    /**
     * Requests understood by Radio193368_PlaylistManager. LOAD is sent with a file name and a
     * maximum age, SAVE with the file name after setCurrentPlaylist, and EXPAND with the resource
     * array ids.
     */
    private static final String ACTION_LOAD_PLAYLIST         =
            "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST         =
            "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST       =
            "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.EXPAND";
    /**
     * Error text extra of the audio service's ERROR broadcast. When present it replaces the track
     * title.
     */
    private static final String EXTRA_ERROR_MESSAGE          =
            "com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE";

    /**
     * Every playlist manager request carries PLAYLIST_FILENAME under this key, so load, save and
     * expand all work on the same file.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_FILENAME = "Radio193368_playlist.json";
    /**
     * Used as the playlist builder id both in onCreate and in reloadPlaylist, so a list built
     * directly and one expanded by the manager carry the same id.
     */
    private static final String PLAYLIST_PATH = "Radio193368/radio_playlist_691654_270583_193368";

    /**
     * Result broadcasts of SetRingtoneService. SetRingtoneReceiver is registered for both in
     * onStart.
     */
    private static final String ACTION_RINGTONE_SET =
            "com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR =
            "com.mivorio.dev270583.app691654.SetRingtoneService.ERROR";

    /**
     * Cache requests sent as intents to AudioCacheService when the cache service is not bound. The
     * bound path calls the service methods directly instead.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE =
            "com.mivorio.dev270583.app691654.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev270583.app691654.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev270583.app691654.extra.AUTOPLAY";

    /**
     * Set up in onCreate. refreshList attaches the adapter, and saveListState reads the first
     * fully visible row from mLayoutManager.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /** Menu item that shows/hides indeterminate progress indicator */
    private MenuItem mRefreshMenuItem;

    /** Whether to start progress indicator when refresh button is available */
    private boolean mStartProgressWhenReady;

    /** Whether the refresh button should be shown */
    private boolean mNeedRefreshAction;

    /** True if this instance is retained for re-create */
    private boolean mRetainingInstance;

    /** True if the first track should be played once the playlist is ready */
    private boolean mRefreshPending;

    /** Whether the playlist contains expandable tracks */
    private boolean mPlaylistIsExpandable;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and it is passed to
     * AppInfo.getAppName when the share text falls back to the app name.
     */
    int mThemeColor = -1;

    /**
     * View references are looked up lazily by the helpers that use them. onStop clears
     * mTrackTitleView and mSeekBar, so they are found again after a restart.
     */
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * State of the track info dialog. onPrepareDialog reads these fields to fill the sections, and
     * onSaveInstanceState stores them so a re-created activity has the same content.
     */
    boolean mShowingTrackInfo;
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Track whose details are being gathered. It is set before showDialog(TRACK_INFO_GATHERER),
     * read when that dialog is prepared, and cleared when results arrive, the gatherer is
     * cancelled, or onDestroy runs.
     */
    AudioItem mGettingTrackInfo;
    /**
     * Running background reader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    Cancelable mTrackInfoGatherer;
    /**
     * Uri of the last stream whose metadata read came back empty. It is written in the stream
     * metadata callback and saved across re-creation, and isNewHtml compares against it to avoid
     * repeating the same read.
     */
    volatile String mLastBadHtml;
    private View mTrackInfoView;
    /**
     * Set when appConnection connects and cleared only in onDestroy. Between onStop and the next
     * connection it can still point at the service even though mBound is false.
     */
    private AudioService mAudioService;
    /**
     * Handshake with the audio service. It stores the service, syncs the controls, restarts
     * blinking for a paused track, then decides whose playlist object both sides share.
     */
    private ServiceConnection appConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference. This relies on AudioService returning that binder type from
            // onBind.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mBound = true;

            // Read the current values of Now Playing text, seek position and
            // play state from the service and update the view as appropriate.
            syncPlayerUi();

            // Restart the blink task if playback of this playlist is paused.
            if (mAudioService != null)
                if (isPlayingThisPlaylist())
                    if (mAudioService.getState() ==
                            AudioService.PlaybackState.Paused)
                        startBlinking();

            // If the service already holds a non-empty playlist that isSameAs ours, its object is
            // adopted so both sides share one current index and playback state. A different
            // non-empty playlist on the service is left in place. An empty or missing one is
            // replaced by ours.
            if (mPlaylist != null && mAudioService != null) {
                // If there is already a playlist on the audio service,
                // decide whether to take it over
                Playlist servicesPlaylist = mAudioService.getPlaylist();
                if (servicesPlaylist != null && servicesPlaylist.size() != 0) {
                    boolean updatePlaylist = mPlaylist.isSameAs(servicesPlaylist);

                    if (updatePlaylist) {
                        // After this assignment mPlaylist and the service's playlist are the same
                        // object, so later order, repeat and index changes are seen by both.
                        mPlaylist = servicesPlaylist;
                        mAudioService.playerType = 3;
                        // Autoplay is switched off each time the activity adopts or hands over a
                        // playlist here, in playTrackAt and in the pause, stop and rewind menu
                        // cases.
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicesPlaylist);
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                }

                // mRefreshPending asks for track 0 once both a playlist and the service exist.
                // Whichever of this callback and refreshList sees both first starts playback and
                // clears the flag, so the track is not started twice.
                if (mRefreshPending) {
                    playTrackAt(0);
                    mRefreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset here. mAudioService keeps its reference, and mBindRequested
            // stays set, so onStart will not rebind until onStop clears it.
            mBound = false;
        }
    };
    /**
     * mBindRequested stops onStart or playTrackAt from binding a second time while a bind is in
     * flight. onStop resets both flags after unbinding.
     */
    private boolean mBound = false;
    private boolean mBindRequested = false;

    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Pending sound request kept across the asynchronous permission dialogs.
     * mPermissionRequestCode holds a PERMISSION_* constant and mPermissionRequestType holds the
     * track index. -1 in either means nothing is pending, and every exit path of the flow resets
     * both.
     */
    private int mPermissionRequestCode = -1;
    private int mPermissionRequestType = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private StreamType mStreamType = StreamType.STREAM;
    /**
     * One toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast mToast = null;

    /** Resolved theme text color */
    private int mResolvedColor = -536870913;

    /** Resolved toolbar theme text color (as it will be seen against current
     * theme) */
    private int mResolvedToolbarColor = -536870913;

    /**
     * Title color delivered by onToolbarSwatchReady, used as the background of the music_controls
     * layout.
     */
    private int mToolbarColor;

    /**
     * Broadcasts from the playlist manager. onStart registers PlaylistManagerReceiver for all
     * five, and the receiver handles loaded, not loaded, expanded and error.
     */
    private static final String TRACK_LOADED_ACTION = "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String TRACK_NOT_LOADED_ACTION = "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.ERROR";

    /**
     * Feature switches for the long-press menu. Each entry is added only when its switch is on,
     * and onContextItemSelected checks the same switch again before acting on ringtone,
     * notification, alarm or share.
     */
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item and shows it as an always-visible action
     * with its icon. When false it removes the item.
     */
    private boolean mShowShareAction = true;

    /**
     * Created with the activity, so it posts to the main thread's looper. Task callbacks use it to
     * remove and show dialogs on the thread that owns them.
     */
    private final Handler handler = new Handler();

    /**
     * Static and shared by all instances. isParentReachable asks it whether up-navigation has a
     * target.
     */
    private static MivorioActivity.ParentChecker sParentChecker =
            new MivorioActivity.ParentChecker();

    private static boolean sFlagEnabled = true;
    /**
     * Filled in onCreate from the default display's rotation.
     */
    private int mLastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask mCacheHandle;

    /**
     * Started on every cache service connection and cancelled in onStop, so at most one instance
     * is referenced at a time.
     */
    private CacheStatusTask mCacheStatusTask;

    private AudioCacheService mAudioCacheService;
    private boolean mCacheBound;
    private static final String STATUS_CACHE_FILENAME = "Radio193368_cache.dat";
    /**
     * After binding, asks the cache service to load its status file, then runs CacheStatusTask to
     * reconcile each cached record with this playlist and the current playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheBound = true;
            mAudioCacheService.requestCache(STATUS_CACHE_FILENAME);
            mCacheStatusTask = new CacheStatusTask();
            mCacheStatusTask.activity = Radio193368.this;
            mCacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            mCacheBound = false;
            mCacheHandle = null;
        }
    };

    /**
     * Toggled on each blink tick. It starts false, so the first tick hides the time view and the
     * second shows it again.
     */
    private boolean mBlinkVisible = false;

    /** Blinks the current time view while playback is paused */
    private RepeatingTask mBlinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing while the time view has not been looked up, so blinking only
            // affects a view that setCurrentTime has already found.
            if (mCurrentTimeView != null) {
                if (mBlinkVisible)
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                else
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the chain ends on the first tick after playback stops. syncPlayerUi starts it.
     */
    private Runnable mPositionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int pos = mAudioService.getPosition();
                    // getPosition returns -1 when there is no position. The seek bar is still
                    // given that value, and the time text reads 0:00 rather than a formatted
                    // negative time.
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        mSeekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The seek bar and time view paths differ only in which view carries the next
                    // delayed post, so the updater stays tied to a view that exists.
                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(mPositionUpdater, 1000);
                } else {
                    int pos = mAudioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying())
                        mCurrentTimeView.postDelayed(mPositionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the fixed event name radio_event from a lower-cased literal.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * As written, mode starts as SEQUENTIAL and is never null, so the fallbacks below do not run
     * and the result is SEQUENTIAL. reloadPlaylist, the playlist receivers and onCreate therefore
     * give new playlists sequential order.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
        if (mode == null) {
            if (mPlaylist != null)
                mode = mPlaylist.order;
            else if (mAudioService != null)
                mode = mAudioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Maps RINGTONE_TYPE_* codes 1, 2 and 4 to user-facing names for toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent is started, so
     * the manager finds the current list when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST,
                null, // no Uri
                this, // the context
                Radio193368_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio193368_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION, for
     * example an empty or very short list). With a playlist it also stores the playback state name
     * and current index. commit writes synchronously before returning.
     */
    private void saveListState() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (mPlaylist != null) {
                        editor.putString(SAVED_PLAYER_STATE,
                                mPlaylist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK,
                                mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pause is visible and play hidden only when playing is true and the service holds this
     * playlist. Every other case shows play. For example, the service playing a different playlist
     * gives a visible play button here.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = false;
        if (playing)
            isPlaying = isPlayingThisPlaylist();

        if (mPlayButton == null)
            mPlayButton = (ImageButton)findViewById(R.id.play);
        if (mPlayButton != null) {
            if (isPlaying)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        }

        if (mPauseButton == null)
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        if (mPauseButton != null) {
            if (isPlaying)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The maximum age lets the manager decide whether the saved file is fresh enough. onCreate
     * passes a day normally and 0 when track info was showing, and onRestart passes a day.
     */
    private void loadPlaylistIfStale(long staleMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, // no Uri
                this, // the context
                Radio193368_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
        startService(intent);
    }

    /**
     * True only when the service and mPlaylist both exist and mPlaylist isSameAs the service's
     * playlist. It compares playlists only and does not look at the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (mAudioService != null && mPlaylist != null) {
            Playlist servicesPlaylist = mAudioService.getPlaylist();
            playingThisPlaylist = mPlaylist.isSameAs(servicesPlaylist);
        }
        return playingThisPlaylist;
    }

    /**
     * Storage step of setting a sound. It remembers the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (with an explanation dialog when the system asks for one) or, if the
     * permission is already granted, calls setAsSound at once.
     */
    private void requestWriteStoragePermission(int ringtoneType, int trackIndex) {
        mPermissionRequestCode = ringtoneType;
        mPermissionRequestType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the
                // user sees the explanation, request the permission.
                String message = getString(R.string.file_save_permission_request);
                // Both buttons share one listener. Only OK continues to the system request,
                // passing the saved code so onRequestPermissionsResult can route the answer.
                // Cancel, other buttons and dismissal clear the pending request.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request dialog
                                        ActivityCompat.requestPermissions(Radio193368.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        mPermissionRequestCode = -1;
                                        mPermissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPermissionRequestCode = -1;
                                mPermissionRequestType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // ringtoneType is an app-defined int constant. The callback
                // method gets the result of the request.
            }

        } else {
            // Permission previously granted:
            switch (ringtoneType) {
                // Maps permission code to sound type: 1 to ringtone (1), 2 to notification (2), 3
                // to alarm (4). An unknown code calls nothing but still clears the pending request
                // below.
                case PERMISSION_WRITE_STORAGE_RINGTONE:
                    setAsSound(trackIndex,
                        RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex,
                        RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_STORAGE_ALARM:
                    setAsSound(trackIndex,
                        RINGTONE_TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow a synchronous grant.
            mPermissionRequestCode = -1;
            mPermissionRequestType = -1;
        }
    }

    /**
     * First step when the app may not change system settings. After confirmation it opens the
     * system write-settings screen for this package. onActivityResult re-checks canWriteSettings
     * and continues with the storage step using the stored code and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        mPermissionRequestCode = ringtoneType;
        mPermissionRequestType = trackIndex;

        // Show dialog to user asynchronously, asking whether they want to give
        // the app permission to modify system settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Package uri naming this app, so the settings screen opens on its
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                                startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestCode = -1;
                                mPermissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPermissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so this returns true. From 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The same listener is attached to OK and Cancel, and it tells them apart by the which
     * argument. Back or an outside tap triggers the cancel listener instead.
     */
    private void showConfirmDialog(String dialogMessage,
            DialogInterface.OnClickListener pressedListener,
            DialogInterface.OnCancelListener canceledListener) {
        new AlertDialog.Builder(this)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, pressedListener)
            .setNegativeButton(android.R.string.cancel, pressedListener)
            .setOnCancelListener(canceledListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored. The shared toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Applies the order to both our playlist and the service's, which may be separate objects when
     * the service holds another list. It then persists the order under PLAYLIST_MODE. A null or
     * empty message skips the toast, which is how the options menu uses it.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder newMode, String message) {
        if (mPlaylist != null)
            mPlaylist.order = newMode;
        Playlist servicesPlaylist = null;
        if (mAudioService != null)
            servicesPlaylist = mAudioService.getPlaylist();
        if (servicesPlaylist != null)
            servicesPlaylist.order = newMode;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode. The service is updated through its setRepeatMode method
     * rather than by writing a playlist field, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (mAudioService != null)
            mAudioService.setRepeatMode(newMode);
        if (mPlaylist != null)
            mPlaylist.repeatMode = newMode;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Only the stop button is listened to for R.id.stop in onCreate. Prev, next and the indicator
     * ids are handled here when their views route clicks to this activity.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (mAudioService != null) {
                        // Play always gives the service this playlist first. Pressing play
                        // therefore switches the service to this list, starting at our current
                        // index, or 0 when there is no playlist.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                        Intent intent = new Intent(mAudioService.getPlayAction(),
                                null, this, mAudioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX,
                                mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (mAudioService != null) {
                        startService(new Intent(
                                mAudioService.getPauseAction(),
                                null, this, mAudioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (mAudioService != null) {
                        startService(new Intent(
                                mAudioService.getStopAction(),
                                null, this, mAudioService.getClass()));
                    }
                    break;
                // When the service holds this playlist the step is delegated to it. Otherwise only
                // the local current index moves, and the list redraws to show the new selection
                // without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(mAudioService.getPreviousAction(),
                                null, this, mAudioService.getClass()));
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.previous();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(mAudioService.getNextAction(),
                                null, this, mAudioService.getClass()));
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Reads the order from our playlist, or getPlaylistMode when there is none.
                    // SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
                    if ((mPlaylist != null ? mPlaylist.order : getPlaylistMode()) == Playlist.PlaylistOrder.SEQUENTIAL)
                        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves on from the current mode: off, one track, all tracks, off.
                    switch (mPlaylist != null && mPlaylist.repeatMode != null
                            ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        // A repeat mode outside the three cycled values leaves the setting
                        // unchanged.
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. A missing playlist or invalid index gives a menu
     * with no items. Each item carries the row index as its id and a GROUP_ID_* as its group.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int longClickedIndex) {
        if (mPlaylist != null && mPlaylist.isValidIndex(longClickedIndex)) {
            AudioItem longClickedItem = mPlaylist.getItem(longClickedIndex);
            if (longClickedItem != null) {
                menu.setHeaderTitle(longClickedItem.title);
                // The track info entry is added only when the item is available. Without it the
                // header falls back to a generic title, but the sound and share entries are still
                // offered.
                menu.add(GROUP_ID_INFO, longClickedIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled) {
                // The ringtone entry also requires telephony, matching the check in setAsSound.
                if (hasTelephony())
                    menu.add(GROUP_ID_SET_RINGTONE, longClickedIndex, 0,
                            R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled)
                menu.add(GROUP_ID_SET_NOTIFICATION, longClickedIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (mAlarmEnabled)
                menu.add(GROUP_ID_SET_ALARM, longClickedIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (mShareEnabled)
                menu.add(GROUP_ID_SHARE, longClickedIndex, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index, and -1 goes straight to the superclass. Groups 11 to 19
     * cover cache and playback actions. Any group not listed returns the superclass result instead
     * of claiming the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem selectedAudioItem;
            switch (item.getGroupId()) {
                case GROUP_ID_SET_RINGTONE:
                    if (mRingtoneEnabled) {
                        // With settings permission the flow goes straight to the storage step.
                        // Without it the write-settings step runs first and later resumes the
                        // storage step from onActivityResult.
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(PERMISSION_WRITE_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_SET_NOTIFICATION:
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(PERMISSION_WRITE_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_SET_ALARM:
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(PERMISSION_WRITE_STORAGE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_STORAGE_ALARM, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_SHARE:
                    if (mShareEnabled) {
                        String message;
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            selectedAudioItem = mPlaylist.getItem(trackIndex);
                            if (selectedAudioItem != null) {
                                // The share text is built by describeTrack from title, artist,
                                // album, year and a shareable uri. The app-name text is used when
                                // that comes back empty.
                                message = describeTrack(selectedAudioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, mThemeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case GROUP_ID_INFO:
                    if (mPlaylist != null) {
                        selectedAudioItem = mPlaylist.getItem(trackIndex);
                        if (selectedAudioItem != null) {
                            selectedAudioItem.source.isLiveStream();
                            // The item is stashed for onPrepareDialog, which picks and starts the
                            // right background reader when the progress dialog is prepared.
                            mGettingTrackInfo = selectedAudioItem;
                            showDialog(TRACK_INFO_GATHERER);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when done
                    if (mPlaylist != null) {
                        selectedAudioItem = mPlaylist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service is called directly, otherwise the same request goes to
                        // AudioCacheService as an intent.
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable()
                                && !selectedAudioItem.source.isLiveStream()) {
                            if (mAudioCacheService != null) {
                                // The third argument is true here and false in the next case,
                                // matching the EXTRA_AUTOPLAY value sent on the intent path.
                                mAudioCacheService.download(selectedAudioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selectedAudioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download the track without playing it
                    if (mPlaylist != null) {
                        selectedAudioItem = mPlaylist.getItem(trackIndex);
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable()
                                && !selectedAudioItem.source.isLiveStream()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(selectedAudioItem.uri, false, false);
                                // This break leaves the switch, so the intent fallback below runs
                                // only when no cache service is bound. handled is still set to
                                // true afterwards.
                                break;
                            }
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedAudioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service and has no intent fallback, so it
                    // does nothing while unbound.
                    if (mPlaylist != null && mAudioCacheService != null) {
                        selectedAudioItem = mPlaylist.getItem(trackIndex);
                        if (selectedAudioItem != null)
                            mAudioCacheService.cancelDownload(selectedAudioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the long-pressed row is the current track of the
                    // playlist the service holds. Pausing from another row does nothing.
                    if (mAudioService != null && mPlaylist != null
                            && mPlaylist.isSameAs(mAudioService.getPlaylist())
                            && mPlaylist.isCurrentIndex(trackIndex)) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        startService(new Intent(mAudioService.getPauseAction(),
                                null, this, mAudioService.getClass()));
                    }
                    break;
                case 17:
                    if (mAudioService != null && mPlaylist != null
                            && mPlaylist.isSameAs(mAudioService.getPlaylist())
                            && mPlaylist.isCurrentIndex(trackIndex)) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        startService(new Intent(mAudioService.getStopAction(),
                                null, this, mAudioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinding the current track of the service's playlist rewinds the player and
                    // also resets the cached position. For other rows only the cached position is
                    // reset, which needs the cache service. changed decides whether the list
                    // redraws.
                    if (mAudioService != null && mPlaylist != null) {
                        boolean changed;
                        if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(trackIndex)) {
                            // Stop playback of the current track first
                            mAudioService.playerType = 3;
                            mAudioService.setAutoPlay(false);
                            mAudioService.rewind();
                            if (mAudioCacheService != null)
                                mAudioCacheService.setPosition(mPlaylist.getUri(trackIndex), 0);
                            changed = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setPosition(mPlaylist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete the cached copy of the track
                    if (mPlaylist != null) {
                        selectedAudioItem = mPlaylist.getItem(trackIndex);
                        if (selectedAudioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteCachedFile(selectedAudioItem.uri);
                                break;
                            }
                            Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedAudioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // return rather than break, so handled is not forced to true for groups this
                    // class does not know.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts and appending the uri when
     * it is shareable. Without a title it uses the uri alone. For example, title T, artist A, no
     * album and year Y give "T (A, Y)". The result is wrapped in listening_to even when the
     * description is empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (track.hasShareableUri()) {
                    if (description.length() > 0)
                        description += " ";
                    description += track.uri;
                }
            } else {
                if (track.uri != null
                        && track.uri.length() > 0)
                    description = track.uri;
            }
        }

        String message = getString(R.string.listening_to, description);
        return message;
    }

    /**
     * Pulls the now-playing text, position and play state from the service, but only while the
     * service holds this playlist. It also starts the once-a-second position poller when playing.
     */
    private void syncPlayerUi() {
        if (mAudioService != null && isPlayingThisPlaylist()) {
            if (mAudioService.hasCurrentTrack()) {
                // Only set the now-playing text when the view has not been
                // looked up yet; broadcasts keep it up to date afterwards.
                if (mTrackTitleView == null) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int pos = mAudioService.getPosition();
                if (pos != -1)
                    setCurrentTime(TimeFormatter.format(pos));
                else
                    setCurrentTime("0:00");

                // Starting the poller here needs the time view, because the first delayed post is
                // attached to it. The updater then keeps reposting on its own.
                if (mAudioService.isPlaying() && mCurrentTimeView != null)
                    mCurrentTimeView.postDelayed(mPositionUpdater, 1000);
            } else {
                setCurrentTime("0:00");
            }
            // updateControls repeats the playlist check, which is already known to pass here, so
            // the buttons follow the service's isPlaying value.
            updateControls(mAudioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True when html is non-null and differs from the last failed uri. null counts as not new. For
     * example, after uri U fails, isNewHtml(U) stays false until a different uri fails.
     */
    private boolean isNewHtml(String html) {
        boolean isNew;
        if (html != null)
            isNew = html.equals(mLastBadHtml) == false;
        else
            isNew = false;
        return isNew;
    }

    /**
     * Fills the dialog fields from a stream metadata result. The empty case is tested by reference
     * against ShoutcastInfo.empty(). A song title goes two line separators below the track title,
     * and artist, album and year are cleared on every path.
     */
    private void applyShoutcastInfo(AudioItem track, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
                mTrackInfoTitle = track.title + lineSep + lineSep
                        + shoutcastInfo.getSongTitle();
            else
                mTrackInfoTitle = track.title;
            // A non-zero status is shown as online. The listener counts, peak, maximum and bitrate
            // follow, each on its own line.
            mTrackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(
                    R.string.metadata_status_online) : getString(
                    R.string.metadata_status_offline))
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
        } else {
            mTrackInfoTitle = track.title;
            mTrackInfoShoutcast = "";
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = track.description;
    }

    /**
     * Called from task callbacks. It clears the gatherer fields at once, then posts to the
     * main-thread handler, which removes the progress dialog before showing TRACK_INFO so only one
     * dialog is on screen. The scroll offset starts at 0 for new content.
     */
    void showTrackInfo(final AudioItem track,
            final ShoutcastInfo shoutcastInfo) {
        mTrackInfoGatherer = null;
        mGettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_GATHERER);
                    applyShoutcastInfo(track, shoutcastInfo);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Last step after the permissions. It needs mounted external storage, a valid item that is not
     * a live stream, and telephony for ringtones. It then hands the item, the playlist folder and
     * the type to SetRingtoneService. Each failure shows a long toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(trackIndex))
                   item = mPlaylist.getItem(trackIndex);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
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
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
     * telephony, for example on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Looks the time view up on first use. If the layout has no such view the text is silently
     * dropped.
     */
    private void setCurrentTime(String str) {
        if (mCurrentTimeView == null)
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        if (mCurrentTimeView != null)
            mCurrentTimeView.setText(str);
    }

    /**
     * Sets the current index, then acts only if the adapter yields an item and the service is
     * known. It hands over the playlist and sends a play intent with the index. Clearing
     * mTrackTitleView makes the following syncPlayerUi refresh the title, and when unbound the
     * same intent is used to bind.
     */
    private void playTrackAt(int listIndex) {
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(listIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (adapter != null)
            currentTrack = (AudioItem) adapter.getItem(listIndex);
        if (currentTrack != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoPlay(false);
            Intent intent = new Intent(mAudioService.getPlayAction(),
                    null, this, mAudioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, listIndex);
            startService(intent);
            mTrackTitleView = null;
            if (mBound == false) {
                mBindRequested = true;
                bindService(intent, appConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * mStatusText is updated even when the view cannot be found, so the receivers' no_track
     * comparison still sees the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        mStatusText = trackTitle;
        if (mTrackTitleView == null)
            mTrackTitleView = (TextView)findViewById(R.id.track_title);
        if (mTrackTitleView != null)
            mTrackTitleView.setText(trackTitle);
    }

    /**
     * Starts the repeating blink of the time view. stopBlinking undoes it.
     */
    private void startBlinking() {
        if (mBlinkTask != null)
            mBlinkTask.start();
    }

    /**
     * Needs the time view. Forcing it visible after stopping means a stop during a hidden tick
     * does not leave the time invisible.
     */
    private void stopBlinking() {
        if (mBlinkTask != null && mCurrentTimeView != null) {
            mBlinkTask.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and time text to 0 when playback stops.
     */
    private void resetSeekBar() {
        if (mSeekBar == null)
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
            mSeekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /** Whether the cached file for the given track exists on the device */
    private boolean isTrackCached(String itemUri) {
        // Needs a bound cache service and a non-empty uri, then checks whether the file at the
        // cache service's path for that uri exists. CacheStatusTask calls it from its background
        // thread.
        return mAudioCacheService != null && itemUri != null && itemUri.length() > 0
                && new File(mAudioCacheService.getPath(itemUri)).exists();
    }

    /**
     * Before the options menu exists there is no item to attach the spinner to, so the request is
     * remembered and onCreateOptionsMenu starts it once the item is found.
     */
    private void showRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any remembered request. It is called when an expansion
     * finishes or fails, and in onStop.
     */
    void hideRefreshAction() {
        if (mRefreshMenuItem != null)
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        mStartProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives audio service broadcasts and updates the view as appropriate.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action decides which branch runs after the playlist check below.
            String action = intent.getAction();

            /*
             * Ignore all audio events unless audio service is playing this
             * playlist.
             */
            if (isPlayingThisPlaylist() == false)
                return;

            // valueOf throws for a null or unknown name, so STATE_CHANGED broadcasts must carry a
            // PlaybackState constant name in EXTRA_STATE.
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // While preparing, the pause button shows early, blinking stops, and the seek
                    // bar and time return to zero for the new track.
                    case Preparing:
                        if (mAudioService != null)
                            setTrackTitle(mAudioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // On stop the seek bar resets and play shows. The title is cleared unless it
                    // currently reads no_track, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        /*
                         * Don't overwrite the 'No Track' message
                         */
                        if (mStatusText != null
                                && mStatusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;
                    // syncPlayerUi refreshes the position and starts the once-a-second poller,
                    // because position broadcasts alone do not drive the time display between
                    // updates.
                    case Playing:
                        syncPlayerUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // A pause shows the play button and makes the time text blink until playback
                    // resumes or stops.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every row is redrawn after any state change.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (mSeekBar != null) {
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    mSeekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if (ACTION_NOW_PLAYING_CHANGED.equals(action)) {
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // replaced by an empty string, unless the current status is null or already
                // no_track, in which case the incoming text is shown.
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (mAudioService != null &&
                        mAudioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Nothing is playing, so clear the text unless it shows 'No Track'
                    if (mStatusText != null
                            && mStatusText.equals(getString(R.string.no_track)) == false)
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // Error text replaces the track title. A broadcast without the extra changes
                // nothing.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists are taken from the
     * manager's static holder, a failed load falls back to expanding from resources, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TRACK_LOADED_ACTION.equals(action)) {
                // Computed before mPlaylist is replaced, so it compares with the old list. It is
                // true when there is no service, when the service has no playlist, or when its
                // playlist isSameAs ours.
                boolean playingThisPlaylist = !(mAudioService == null
                    || (mAudioService.getPlaylist() != null
                        && !mAudioService.getPlaylist().isSameAs(mPlaylist)));

                // Loaded lists get repeat OFF and the order from getPlaylistMode, overriding what
                // was stored in the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio193368_PlaylistManager.getPlaylist();
                boolean updatePlaylistAdapter = newPlaylist != null;

                if (updatePlaylistAdapter) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = playlistMode;

                    // Let the audio service switch to the loaded playlist
                    tryUpdateServicesPlaylist(mPlaylist);

                    // refreshList binds or updates the adapter with the new list, then
                    // savePlaylist writes it back through the manager.
                    refreshList();
                    savePlaylist();

                    // Repeats the hand-over done by tryUpdateServicesPlaylist when the old list
                    // was the one in use, so the service ends up on the new object.
                    if (playingThisPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }

                    // Brings the controls in line with the service and restarts blinking for a
                    // paused track, as in the connection callback.
                    syncPlayerUi();
                    if (mAudioService != null)
                        if (isPlayingThisPlaylist())
                            if (mAudioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                                startBlinking();
                }
            } else if (TRACK_NOT_LOADED_ACTION.equals(action)) {
                // A load that found no usable file falls back to building the list from the
                // resource arrays via EXPAND.
                reloadPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean playingThisPlaylist = !(mAudioService == null
                    || (mAudioService.getPlaylist() != null
                        && !mAudioService.getPlaylist().isSameAs(mPlaylist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio193368_PlaylistManager.getPlaylist();
                boolean updatePlaylistAdapter = newPlaylist != null;

                if (updatePlaylistAdapter) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = playlistMode;

                    // Let the audio service switch to the expanded playlist
                    tryUpdateServicesPlaylist(mPlaylist);

                    refreshList();

                    if (playingThisPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (ERROR_ACTION.equals(action)) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING has a reaction
                // here.
                String statusStr = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    /**
     * The first call creates the adapter, and later calls swap its playlist. It then scrolls to
     * the saved row (0 by default). If a refresh is pending and the service is stopped, or paused
     * on another list, it starts track 0 and clears the flag.
     */
    void refreshList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, mPlaylist, R.layout.audio_list_row_radio193368));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(mPlaylist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
                if (mLayoutManager != null)
                    mLayoutManager.scrollToPosition(listIndex);
            }

            // Both conditions need the service, so a pending refresh waits for onServiceConnected
            // when the service is not yet bound.
            if (mRefreshPending && mPlaylist != null && mAudioService != null) {
                boolean thisPlaylistUp = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped()
                        || (mAudioService.isPaused() && !thisPlaylistUp))
                    playTrackAt(0);
                mRefreshPending = false;
            }
        }
    }

    /**
     * Carries the selection across when the service holds an older copy of this list, one that
     * isSameAs the new list but does not match it. A different list returns early and leaves the
     * service alone. Otherwise the playback state is copied and the service is given the new list.
     */
    private void tryUpdateServicesPlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicesPlaylist = mAudioService.getPlaylist();
            if (servicesPlaylist != null) {
                if (!servicesPlaylist.matches(mPlaylist)) {

                    boolean updatePlaylist = servicesPlaylist.isSameAs(playlist);

                    if (!updatePlaylist)
                        return;

                    /*
                     * Playlist modified; carry the selected track over to
                     * the new copy
                     */
                    int selectedIndex = servicesPlaylist.getCurrentIndex();
                    // For example, the service's index 3 points at song X, but the reloaded list
                    // inserted a track, so getItem(3) is another song. indexOf then finds X at 4.
                    // If the item search fails, the uri search runs, and -1 leaves the index
                    // alone.
                    if (selectedIndex == -1
                            || !AudioItem.areSame(playlist.getItem(selectedIndex),
                                    mAudioService.getCurrentItem())) {
                        AudioItem selectedAudioItem = mAudioService.getCurrentItem();
                        if (selectedAudioItem != null) {
                            selectedIndex = playlist.indexOf(selectedAudioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = playlist.indexOfUri(selectedAudioItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's current index as it came
                    // from the manager.
                    if (playlist.isValidIndex(selectedIndex))
                        playlist.setCurrentIndex(selectedIndex);
                }

                // The state is copied even when the lists match, so the new object reports the
                // same playing, paused or stopped state as the service.
                playlist.playbackState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }

    /**
     * Reconciles each playlist item's cache record with the current playback state, reading
     * activity fields from a background thread. It clears completed flags unless the cached file
     * is kept, resumes queued downloads, resets stale playing records to STOPPED, and stamps the
     * current track. The boolean result tells onPostExecute whether to redraw.
     */
    final class CacheStatusTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Assigned by cacheConnection before execute, so doInBackground can read it without a null
         * check.
         */
        Radio193368 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean madeChanges = false;

            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {

                int count;

                boolean autoRemove = CacheSettings.areTracksCached();
                boolean autoResume = CacheSettings.isDownloadContiguous();

                if (activity.mAudioService != null) {
                    boolean playingThisPlaylist =
                            activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    // isCurrentItem only matters when playingThisPlaylist is true, because the
                    // tests below combine the two. The item chosen for another list affects
                    // nothing else.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

                    count = activity.mPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        // onStop cancels the task with cancel(true), and this check ends the loop
                        // at the next item.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.mAudioCacheService.hasItem(itemUri)) {
                                CacheItem status = activity.mAudioCacheService.getItem(itemUri);
                                // Clear the completed flag unless the cached file is kept
                                if (status.completed && !(autoRemove && activity.isTrackCached(itemUri))) {
                                    activity.mAudioCacheService.setCompleted(itemUri, false);
                                    madeChanges = true;
                                }
                                CacheItem.CacheState action = status.state;
                                // Queued entries resume only when CacheSettings reports contiguous
                                // downloading, and only for downloadable, non-live items.
                                if (autoResume && action == CacheItem.CacheState.QUEUED) {
                                    // Resume a queued download
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        activity.mAudioCacheService.download(item.uri, false, false);
                                } else if ((action == CacheItem.CacheState.PLAYING
                                        || action == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // A record that says playing or streaming but is not the
                                    // service's current track on this list is reset to STOPPED.
                                    activity.mAudioCacheService.setState(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }

                            // Update playing status of the current item
                            if (playingThisPlaylist && isCurrentItem) {
                                // The current track becomes STREAMING or PLAYING while playing,
                                // and PAUSED while paused. A stopped service leaves its record as
                                // it is.
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mAudioCacheService.setState(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        madeChanges = true;
                                    } else {
                                        activity.mAudioCacheService.setState(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        madeChanges = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setState(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completed-flag check runs, and playback
                    // states are left untouched.
                    count = activity.mPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.mAudioCacheService.hasItem(itemUri)
                                    && activity.mAudioCacheService.getItem(itemUri).completed
                                    && !(autoRemove && activity.isTrackCached(itemUri))) {
                                activity.mAudioCacheService.setCompleted(itemUri, false);
                                madeChanges = true;
                            }
                        }
                    }
                }
            }

            return madeChanges;
        }

        @Override
        protected final void onPostExecute(Boolean madeChanges) {
            // A cancelled run does not redraw, since the activity may already be stopped.
            if (isCancelled() == false) {
                if (madeChanges && activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying the id, order, repeat
     * mode and owner class. It then sends EXPAND with the four resource arrays and
     * SAVE_AFTER_EXPANDING, and the spinner runs until an expanded or error broadcast arrives.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST,
                null, // no Uri
                this.getApplicationContext(), // the context
                Radio193368_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // Same id as the list built directly in onCreate.
        builder.id = PLAYLIST_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // Must come before startService, so the manager has this seed when it handles EXPAND.
        Radio193368_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193368_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193368_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193368_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193368_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME, so a later LOAD can
        // read it.
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Keeps or removes the share and refresh items. mRefreshMenuItem is set only when a refresh
     * action is needed, and a spinner request made before the menu existed is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (mShowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // mNeedRefreshAction is set in onCreate for expandable playlists and restored from saved
        // state.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady)
                showRefreshAction();
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text plus a shareable uri, then the local current
     * track, then the app name. Shuffle items return false so the superclass also sees them, and
     * repeat items return false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.share:
            String message = "";
            // The service's current track is used whenever it has one, even if it belongs to
            // another playlist.
            if (mAudioService != null && mAudioService.hasCurrentTrack()) {
                String name = mAudioService.getNowPlayingText();
                if (name != null && name.length() > 0
                        && name.equals(getString(R.string.no_track)) == false)
                    message = getString(R.string.listening_to, name);
                AudioItem track = mAudioService.getCurrentItem();
                if (track != null && track.hasShareableUri())
                    message += (message.length() > 0 ? " " : "") + track.uri;
            } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                // Reached only when the service has no current track and our list has a selection.
                AudioItem track = mPlaylist.getCurrentItem();
                message = describeTrack(track);
            }
            // An empty message, such as when the service text reads no_track and the uri is not
            // shareable, falls back to the app name.
            if (message.length() == 0)
                message = getString(R.string.listening_to,
                        AppInfo.getAppName(this, mThemeColor));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.stop:
            if (mAudioService != null) {
                startService(new Intent(
                        mAudioService.getStopAction(),
                        null, this, mAudioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // list arrives.
            saveListState();
            reloadPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // Order changes from the menu go through the same path as the shuffle indicator but
            // without a toast.
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Shows a toast and makes no change to scroll position or playback.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text with savedColor.
     * savedToolbarColor is only cached in mResolvedToolbarColor.
     */
    private void setToolbarColor(int savedColor, int savedToolbarColor) {
        // Cache the themed color
        mResolvedColor = savedColor;
        mResolvedToolbarColor = savedToolbarColor;
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(savedColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(savedColor, PorterDuff.Mode.SRC_IN);
        TextView playingView = (TextView)findViewById(R.id.track_title);
        if (playingView != null)
            playingView.setTextColor(savedColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(savedColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(savedColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means derive the color: the contrast color against the toolbar theme color when the theme
     * attribute resolves to non-zero, otherwise the previous mResolvedColor stays. Any other value
     * is used as given.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // Derive the text color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                mResolvedColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemeColor(this, toolbarTheme));
        } else {
            mResolvedColor = textColor;
        }
        // With no toolbar theme the toolbar color equals the text color. Otherwise it is the text
        // color overlaid on the toolbar background.
        mResolvedToolbarColor = mResolvedColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarBackgroundColor =
                    ThemeUtils.getThemeColor(this, toolbarTheme);
            mResolvedToolbarColor =
                ThemeUtils.getOverlayColor(toolbarBackgroundColor, mResolvedColor);
        }
        setToolbarColor(mResolvedColor, mResolvedToolbarColor);
    }

    /**
     * A title color of -1 leaves the controls background unchanged. The text color is passed on,
     * where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        if (titleColor != -1) {

            mToolbarColor = titleColor;

            final LinearLayout controlsView = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(mToolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Dialogs are managed by showDialog. onCreateDialog runs once per id until removeDialog, while
     * onPrepareDialog runs on every show, so the progress dialog is removed after each use to
     * start a fresh read next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            mTrackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops onSaveInstanceState from recording a scroll
                            // offset and onPrepareDialog from refilling the closed dialog.
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    })
                    .create();
            break;

            case TRACK_INFO_GATHERER:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(
                    R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running reader. With no reader yet the
            // dialog just closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (mTrackInfoGatherer != null) {
                        mTrackInfoGatherer.cancel(true);
                        mTrackInfoGatherer = null;
                        mGettingTrackInfo = null;
                        removeDialog(TRACK_INFO_GATHERER);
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
     * For TRACK_INFO it fills each section and hides the heading, divider and text of any empty
     * field. For TRACK_INFO_GATHERER it starts the background reader that fits the stashed item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            if (mShowingTrackInfo) {
                View layout = mTrackInfoView;
                if (layout != null) {
                    TextView titleTextView = (TextView) layout
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (mTrackInfoTitle != null
                                && mTrackInfoTitle.length() > 0)
                            titleTextView.setText(mTrackInfoTitle);
                        else
                            titleTextView
                                    .setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = layout
                            .findViewById(R.id.artist_heading);
                    View artistLine = layout.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) layout
                            .findViewById(R.id.artist_text);
                    // Artist, album and year follow the same show-or-hide rule. The stream
                    // metadata path always leaves them empty, so they are hidden there.
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(mTrackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = layout
                            .findViewById(R.id.album_heading);
                    View albumLine = layout.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) layout
                            .findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(mTrackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = layout
                            .findViewById(R.id.year_heading);
                    View yearLine = layout.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) layout
                            .findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(mTrackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = layout
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = layout.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) layout
                            .findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(mTrackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descrHeading = layout
                            .findViewById(R.id.description_heading);
                    View descrLine = layout
                            .findViewById(R.id.description_line);
                    TextView descrTextView = (TextView) layout
                            .findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descrHeading != null)
                            descrHeading.setVisibility(View.VISIBLE);
                        if (descrLine != null)
                            descrLine.setVisibility(View.VISIBLE);
                        if (descrTextView != null) {
                            descrTextView.setText(mTrackInfoDescription);
                            descrTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, after layout, and only
                            // when the description section is visible.
                            final ScrollView scrollView = (ScrollView) mTrackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descrHeading != null)
                            descrHeading.setVisibility(View.GONE);
                        if (descrLine != null)
                            descrLine.setVisibility(View.GONE);
                        if (descrTextView != null)
                            descrTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_GATHERER) {
            // Live streams read stream metadata, skipped when this uri failed last time. Asset
            // files are read through AssetInfoLoader, and other uris through RemoteTrackInfoTask.
            // Every path ends in showDialog(TRACK_INFO) or showTrackInfo.
            final AudioItem trackInfoItem = mGettingTrackInfo;
            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLiveStream()) {
                    // Stream: read shoutcast metadata
                    if (isNewHtml(trackInfoItem.uri)) {
                        mGettingTrackInfo = trackInfoItem;
                        StreamMetadataTask.OnLoadListener callback =
                                new StreamMetadataTask.OnLoadListener() {

                            @Override
                            public void onLoad(ShoutcastInfo result) {
                                // A null result is treated as empty. An empty result records the
                                // uri as bad, so the next request for it shows generic info
                                // without reading again.
                                if (result == null)
                                    result = ShoutcastInfo.empty();
                                if (result == ShoutcastInfo.empty()) {
                                    // Bad url
                                    mLastBadHtml = trackInfoItem.uri;
                                }
                                showTrackInfo(trackInfoItem, result);
                            }
                        };
                        StreamMetadataTask streamMetadataTask =
                                new StreamMetadataTask(callback);
                        mTrackInfoGatherer = streamMetadataTask;
                        streamMetadataTask
                                .execute(trackInfoItem.uri);
                    } else {
                        // Last html read failed, show generic text
                        showTrackInfo(trackInfoItem,
                                ShoutcastInfo.empty());
                    }
                } else {
                    // The same item is used by the callback below, which fills title, artist,
                    // album and year from the file's tags.
                    mGettingTrackInfo = trackInfoItem;
                    RemoteTrackInfoTask.OnLoadListener callback =
                            new RemoteTrackInfoTask.OnLoadListener() {

                                @Override
                                public void onLoad(TrackInfo audioInfo) {
                                    // Cleared in the callback, before posting, so a cancel from
                                    // the progress dialog finds nothing left to cancel.
                                    mTrackInfoGatherer = null;
                                    mGettingTrackInfo = null;
                                    final TrackInfo trackInfo = audioInfo;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public final void run() {
                                                removeDialog(TRACK_INFO_GATHERER);
                                                // Show dialog with track info
                                                if (trackInfo != null) {
                                                    mTrackInfoTitle = trackInfo.title;
                                                    mTrackInfoArtist = trackInfo.artist;
                                                    mTrackInfoAlbum = trackInfo.album;
                                                    mTrackInfoYear = trackInfo.year;
                                                    mTrackInfoShoutcast = "";
                                                    mTrackInfoDescription = trackInfoItem.description;
                                                    mTrackInfoScrollY = 0;
                                                    mShowingTrackInfo = true;

                                                    showDialog(TRACK_INFO);
                                                } else {
                                                    // A null result falls back to showTrackInfo with
                                                    // empty metadata, which shows the item's own title
                                                    // and description.
                                                    showTrackInfo(
                                                            trackInfoItem,
                                                            ShoutcastInfo.empty());
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                    // Read track info for local file
                    if (trackInfoItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        mTrackInfoGatherer = loader;
                        try {
                            String path = trackInfoItem.uri;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // For example, folder f and uri a.mp3 open f/a.mp3.
                            String folderName = mPlaylist != null ? mPlaylist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                                path = folderName + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            loader.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, generic info is shown instead of
                            // leaving the progress dialog up.
                            e.printStackTrace();
                            mTrackInfoGatherer = null;
                            mGettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_GATHERER);
                                        showTrackInfo(trackInfoItem,
                                                ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Read track info from the remote file
                        RemoteTrackInfoTask trackTask =
                                new RemoteTrackInfoTask(callback);
                        mTrackInfoGatherer = trackTask;
                        trackTask.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // With no item to read, for example after re-creation without a saved item, the
                // progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_GATHERER);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the answer back to setAsSound with the stored track index. A denial or empty result
     * does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(mPermissionRequestType, RINGTONE_TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(mPermissionRequestType, RINGTONE_TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(mPermissionRequestType, RINGTONE_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPermissionRequestCode = -1;
        mPermissionRequestType = -1;
    }

    /**
     * Returning from the system write-settings screen. If writing is now allowed and a request is
     * pending, the flow continues to the storage step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (canWriteSettings()) {
                if (mPermissionRequestCode != -1 && mPermissionRequestType != -1)
                    requestWriteStoragePermission(mPermissionRequestCode, mPermissionRequestType);
            } else {
                mPermissionRequestCode = -1;
                mPermissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the stashed item and the dialog text so onCreate can restore them. The scroll offset
     * is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);

        // The same key string is read in onCreate, so both places must change together.
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView2 = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView2 != null) {
                mTrackInfoScrollY = scrollView2.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag instance as being retained for a configuration change
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service once, guarded by both flags, and binds the cache service. It
     * registers each of the three receivers once, guarded by null. syncPlayerUi does nothing until
     * the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again at each start, so a changed preference takes effect after returning.
        mStreamType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent names ACTION_START and player type 3, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (mBound == false && mBindRequested == false) {
            mBindRequested = true;
            Intent intent = new Intent(
                    ACTION_START,
                    null,
                    this, AudioService.class);
            intent.putExtra(
                    EXTRA_PLAYER_TYPE,
                    3);
            bindService(intent, appConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's callback starts CacheStatusTask on every bind.
        if (!mCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
                registerReceiver(mAudioServiceReceiver, filter);
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
            ringtoneFilter.addAction(ACTION_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(TRACK_LOADED_ACTION);
            filter.addAction(TRACK_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
                registerReceiver(mPlaylistManagerReceiver, filter);
        }

        // Calls in this position only work when the service reference survived from an earlier
        // connection, since the new bind has not completed yet.
        syncPlayerUi();
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache task, unbinds both services, unregisters the receivers, stops blinking and drops view
     * references. mAudioService itself stays set.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save expanded playlist, unless the playlist manager is busy with it
        if (mPlaylistIsExpandable && !Radio193368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling here ends the background loop at its next item, and onPostExecute skips the
        // redraw.
        if (mCacheStatusTask != null) {
            mCacheStatusTask.cancel(true);
            mCacheStatusTask = null;
        }

        // Resetting mBindRequested lets onStart bind again next time.
        if (mBound) {
            unbindService(appConnection);
            mBound = false;
            mBindRequested = false;
        }
        if (mCacheBound) {
            unbindService(cacheConnection);
            mCacheBound = false;
        }

        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Called before mTrackTitleView and mSeekBar are cleared. It still needs mCurrentTimeView,
        // which is kept.
        stopBlinking();
        // Release UI references
        mTrackTitleView = null;
        mSeekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running info reader and drops the service reference kept across stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTrackInfoGatherer != null) {
            mTrackInfoGatherer.cancel(true);
            mTrackInfoGatherer = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
    }

    /**
     * Class names of possible parent activities, read from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks whether it is possible to go up to a parent activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the fixed key material.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193368_activity_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here means a refresh or re-creation after any pause can restore the scroll row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        mRetainingInstance = false;
    }

    /**
     * Only expandable playlists react. EXPANDED status triggers a fresh expansion, SAVED loads the
     * file when it is older than a day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio193368_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                reloadPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Sets up controls and the list, restores saved dialog and status state, then obtains a
     * playlist. Non-expandable lists are built at once, expandable ones are requested from the
     * manager, and a request already running is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio193368_activity_title);

        // Set the source for the inflated view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is given the radio_controls layout, and setInflatedId(-1) (View.NO_ID) lets the
        // inflated root keep its own id. If inflation returns null the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play Button
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);

        // Pause Button
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);

        // Stop Button
        if (mStopButton == null)
            mStopButton = (ImageButton) findViewById(R.id.stop);
        if (mStopButton != null)
            mStopButton.setOnClickListener(this);

        // Used without a null check, so audio_main must contain the recycler view. Fixed size
        // skips relayout when the adapter content changes.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Resolved only once, on the first create of this instance.
        if (mThemeColor == -1)
            mThemeColor = AppInfo.getThemeId(this);

        boolean savedShowingTrackInfo;

        // Restores the track info fields and status text. A stashed item means the info dialog was
        // on its way, so it counts as showing for the load decision below.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            mLastBadHtml = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfo = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // Either flag being true makes the load request below use a maximum age of 0 instead
            // of a day.
            savedShowingTrackInfo = mGettingTrackInfo != null ? true : mShowingTrackInfo;

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again right away, before any broadcast arrives.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            mStartProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }

        // Starts false. onServiceConnected and refreshList act on it only when it is true.
        mRefreshPending = false;
        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is made and its broadcast delivers the playlist.
        boolean loadAlreadyPending = Radio193368_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadAlreadyPending) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio193368_track_types,
                    R.array.Radio193368_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                long staleMillis = !mShowingTrackInfo && !savedShowingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(staleMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_PATH;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio193368_track_files,
                        R.array.Radio193368_track_titles,
                        R.array.Radio193368_track_descriptions,
                        R.array.Radio193368_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();

                // Built with the same id, order and repeat settings that reloadPlaylist uses for
                // expandable lists.
                mPlaylist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // A load or expand is already in progress; don't overwrite the playlist.
            if (savedInstanceState == null) {
                // Saved state already holds these flags. A fresh start recomputes them from the
                // resource arrays.
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio193368_track_types,
                        R.array.Radio193368_track_files);
            }
            // Resumes the spinner when an expansion started before re-creation is still running.
            if (Radio193368_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation in mLastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            mLastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

}
