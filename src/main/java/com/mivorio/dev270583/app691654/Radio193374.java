/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip, shuffle and repeat choices to a bound
 * AudioService through start intents. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves, unbinds and unregisters them again. Playlist
 * data comes either straight from resource arrays in onCreate or, for expandable playlists,
 * through Radio193374_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist
 * and resync the service. Track context items set sounds after permission checks, share, manage
 * cache entries, or open a track-info dialog filled by a background loader.
 */
package com.mivorio.dev270583.app691654;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the play, pause and stop buttons and as both adapter callbacks, which
 * is why setupList passes this activity to the PlaylistAdapter constructor more than once. Most
 * state lives in instance fields shared by the lifecycle callbacks, the two service connections,
 * the broadcast receivers and the background cache task. The static helpers taking a Radio193374
 * argument mostly reset those fields or forward to instance methods for the anonymous and inner
 * classes.
 */
public class Radio193374 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the fixed style string.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls layout; it keeps
     * its default until a swatch colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText and written back in onCreate,
     * and the Stopped and now-playing-text branches of AudioServiceReceiver compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder. It is null before the first connection, when the
     * binder's reference has been cleared, and after onDestroy, so nearly every use checks it
     * first. onStop unbinds without clearing it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheServiceConnection. The download, cancel and delete context actions
     * call it directly when set; download and delete otherwise fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started afresh each time the cache service connects and cancelled in onStop; its
     * onPostExecute redraws the list only when it was not cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its child views, so both skip that work until the dialog has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared; resetTrackInfoScroll sets it to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog. Each null or empty value hides its heading, divider
     * and text in onPrepareDialog. All of them are saved and restored across recreation, so a
     * reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. The track-info context item
     * sets it; the result callbacks, a failed asset open and a cancel of the dialog clear it. A
     * non-null value is saved under GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * Running loader for pendingTrack. The progress dialog's cancel listener and onDestroy cancel
     * it, and the result paths clear it before dialog 2 is shown.
     */
    Cancelable trackInfoTask;
    /**
     * Uri for which no live metadata is fetched. hasNewHtml is false for it, so onPrepareDialog
     * shows the info at once with empty stream data. It is volatile for access from several
     * threads and persisted under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that Radio193374_PlaylistManager must load or
     * expand; it decides whether onCreate, onRestart and onStop go through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available. onCreate resets
     * it to false, and setupList and the service connection each clear it after acting, so it
     * fires at most once per request.
     */
    private boolean pendingPlayTrack;
    private boolean retainedForConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when needRefreshAction is true; showRefreshItem and
     * hideRefreshItem swap a progress spinner in and out of it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before the options menu existed; onCreateOptionsMenu
     * applies it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be open. The dialog's OK and cancel listeners
     * reset it, and while it is set onCreate requests the playlist with a max age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's loaded or expanded playlist. It stays null
     * until loading finishes, which is why many paths check it.
     */
    private Playlist playlist;
    private PendingTask cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Set-sound request waiting for a permission: the type (1 ringtone, 2 notification, 3 alarm,
     * as onContextItemSelected passes them) and the track index. -1 in either means nothing is
     * pending. Both must survive the rationale dialog and the system settings screen, and are
     * reset once the request ends either way.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamType playbackMode = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated shuffle or repeat messages replace each
     * other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time labels. applyToolbarColors
     * overwrites it, except when called with -1 on a theme without a toolbar_theme attribute, in
     * which case this starting value stays.
     */
    private int controlColor = -536870913;
    /**
     * Overlay of the toolbar theme colour and controlColor, computed by applyToolbarColors; it
     * equals controlColor when the theme has no toolbar_theme attribute.
     */
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind that has been
     * requested. onStart binds only when both are false, and onStop clears both after unbinding a
     * bound service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-screen feature switches. The ringtone, notification and alarm context items are added
     * only when their flag is true, and onContextItemSelected checks the same flags again;
     * shareEnabled gates the share context item and showShareItem the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Phase of the paused blink; each blinkTimer tick shows or hides the time label according to
     * it and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks
     * change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService, used by onStart and by playTrack when it has to bind.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is assumed to be a ServiceBinder whose reference still points at a live
            // service. If the service is gone, audioService becomes null, and every later step
            // checks for that.
            Radio193374.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Each (re)connection first refreshes the controls, then restarts a paused blink, then
            // reconciles the playlists.
            Radio193374.this.serviceBound = true;
            Radio193374.showsElapsedTime();
            Radio193374.this.refreshPlayback();
            // A paused service playing this playlist starts the blink straight away, so the label
            // signals the pause without waiting for a STATE_CHANGED broadcast.
            if (Radio193374.this.audioService != null && Radio193374.this.isPlayingThisPlaylist()
                    && Radio193374.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio193374.startBlinking(Radio193374.this);
            }
            // If the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's instance and points the adapter at it, so current index and
            // state are shared. If the service holds none or an empty one, this playlist is handed
            // to it. A non-empty playlist of another screen is left in the service untouched.
            if (Radio193374.this.playlist != null && Radio193374.this.audioService != null) {
                final Playlist servicePlaylist = Radio193374.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio193374.this.playlist.isSameAs(servicePlaylist)) {
                        Radio193374.this.playlist = servicePlaylist;
                        Radio193374.this.audioService.playerType = 3;
                        Radio193374.this.audioService.setAutoPlay(Radio193374.isAudioCacheEnabled());
                        Radio193374.isAudioCacheEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio193374.this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Radio193374.this.audioService.setPlaylist(Radio193374.this.playlist);
                    Radio193374.this.audioService.playerType = 3;
                    Radio193374.this.audioService.setAutoPlay(Radio193374.isAudioCacheEnabled());
                }
                Radio193374.isAudioCacheEnabled();
                // A deferred start of track 0 runs only in this branch, and the flag is cleared
                // right after so a later reconnection does not restart playback.
                if (Radio193374.this.pendingPlayTrack) {
                    Radio193374.playFirstTrack(Radio193374.this);
                    Radio193374.clearPendingPlayTrack(Radio193374.this);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            Radio193374.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Same binder pattern as the audio connection. The cache service is called with this
            // screen's cache file name, then a CacheSyncTask starts to bring each playlist item's
            // cache state in line with the service and the files on disk.
            Radio193374.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio193374.this.cacheServiceBound = true;
            Radio193374.this.audioCacheService.requestCache("Radio193374_cache.dat");
            Radio193374.this.cacheSyncTask = new CacheSyncTask();
            // The task has no constructor argument; its radio field must be set before execute
            // because doInBackground reads the playlist and both services through it.
            Radio193374.this.cacheSyncTask.radio = Radio193374.this;
            Radio193374.this.cacheSyncTask.execute();
            Radio193374.isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clears the flag and the pending cache listener; audioCacheService keeps its
            // reference, as with the audio connection.
            Radio193374.this.cacheServiceBound = false;
            Radio193374.clearCacheListener(Radio193374.this);
            Radio193374.isAudioCacheEnabled();
        }
    };

    // Toggles the elapsed time label on and off while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Until the label has been looked up elsewhere, ticks do nothing and the phase does
            // not flip.
            if (Radio193374.this.timeCurrentView != null) {
                if (Radio193374.this.blinkVisible) {
                    Radio193374.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio193374.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio193374.this.blinkVisible = !Radio193374.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling: each run shows the current position and posts itself again one second
        // later only while isPlaying holds, so pausing or stopping ends the loop without an
        // explicit cancel. Posting through the seek bar or, without one, the time label keeps the
        // work on the UI thread.
        @Override
        public final void run() {
            if (Radio193374.this.audioService != null) {
                if (Radio193374.this.seekBar != null) {
                    final int position = Radio193374.this.audioService.getPosition();
                    // -1 from getPosition is treated as no position, so the label reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Radio193374.this.seekBar.setProgress(position);
                        Radio193374.this.setTimeText(Radio193374.formatTime(position));
                    }
                    else {
                        Radio193374.this.seekBar.setProgress(position);
                        Radio193374.this.setTimeText("0:00");
                    }
                    if (Radio193374.this.audioService.isPlaying()) {
                        Radio193374.this.seekBar.postDelayed(Radio193374.this.progressUpdater, 1000L);
                    }
                }
                else {
                    Radio193374.showsElapsedTime();
                    final int position = Radio193374.this.audioService.getPosition();
                    if (position != -1) {
                        Radio193374.this.setTimeText(Radio193374.formatTime(position));
                    }
                    else {
                        Radio193374.this.setTimeText("0:00");
                    }
                    if (Radio193374.this.audioService.isPlaying()) {
                        Radio193374.this.timeCurrentView.postDelayed(Radio193374.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static resetters like this one return the value they store; the anonymous listeners and
     * connections call them to clear shared fields.
     */
    static PendingTask clearCacheListener(final Radio193374 radio) {
        radio.cacheListener = null;
        return null;
    }

    /**
     * Builds share text for one track, wrapped in the listening_to string. A title gets its
     * non-empty artist, album and year in brackets, comma separated: title Song, artist Ann, no
     * album, year 1999 gives Song (Ann, 1999). A shareable uri is then appended after a space.
     * Without a title the uri alone is used, and with neither the argument is empty.
     */
    private String buildTitle(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only if at least one detail exists; a title with no artist,
                // album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
     * access is settled. The request is parked in pendingType and pendingPosition first, because
     * the rationale dialog and the system permission request both finish asynchronously.
     */
    private void requestSetSound(final int type, final int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        // A non-zero result means not PERMISSION_GRANTED. Without storage access either a
        // rationale dialog comes first or the request goes straight out; the request code is the
        // set-sound type, which onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button and launches the permission request; -2 is the
                        // negative button, and it and any other value drop the pending request.
                        switch (which) {
                            case -2: {
                                Radio193374.clearPendingType(Radio193374.this);
                                Radio193374.clearPendingPosition(Radio193374.this);
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio193374.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio193374.this.pendingType);
                                break;
                            }
                            default: {
                                Radio193374.clearPendingType(Radio193374.this);
                                Radio193374.clearPendingPosition(Radio193374.this);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio193374.clearPendingType(Radio193374.this);
                        Radio193374.clearPendingPosition(Radio193374.this);
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // With storage access granted, the menu type is translated to the sound type
            // soundTypeName accepts (1 ringtone, 2 notification, 3 becomes 4 alarm) and the
            // request finishes at once.
            switch (type) {
                case 1: {
                    this.setAsSound(position, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(position, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(position, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks Radio193374_PlaylistManager to load the saved playlist file; maxAge is in milliseconds
     * and passed through unchanged. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED outcome, the latter leading to expandPlaylist.
     */
    private void requestPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.LOAD", null, this, Radio193374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193374_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Last step of a metadata fetch, reached from deliverTrackInfo and from onPrepareDialog when
     * no fetch is needed or the asset cannot be opened. Task and pending track are cleared
     * immediately, so a cancel of the progress dialog or a state save no longer sees a running
     * fetch; the dialog swap is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3 before the fields are filled and dialog 2 is
                    // shown.
                    Radio193374.this.removeDialog(3);
                    Radio193374.fillTrackInfo(Radio193374.this, item, info);
                    Radio193374.resetTrackInfoScroll(Radio193374.this);
                    Radio193374.this.showingTrackInfo = true;
                    Radio193374.this.showDialog(2);
                    Radio193374.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies an order to the activity's playlist and to the service's, which may be a separate
     * object, and stores it under PLAYLIST_MODE in a shared preferences file; commit writes
     * synchronously. Menu items pass a null message and get no toast, the shuffle indicator passes
     * one.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder order, final String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service gets the mode through setRepeatMode,
     * the activity's playlist directly, and REPEAT_MODE is stored. PlaylistManagerReceiver resets
     * loaded and expanded playlists to defaultRepeatMode, so a newly loaded list starts from OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog text for a live stream. With real stream info, a non-empty song title goes
     * below the item title after a blank line (Station plus Tune gives Station, an empty line,
     * Tune), and the stream section becomes five lines: online or offline status, current and
     * unique listeners, peak, maximum and bitrate. With null or the ShoutcastInfo.empty() object
     * only the item title is used and the stream section is empty, so onPrepareDialog hides it.
     */
    static void fillTrackInfo(final Radio193374 radio, final AudioItem item, final ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                radio.trackInfoTitle = item.title;
            }
            radio.trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? radio.getString(R.string.metadata_status_online)
                            : radio.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those rows are hidden for live
        // streams.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this screen's playlist; playback
     * of another screen's playlist leaves the play button visible. Buttons are looked up lazily
     * and skipped when absent.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fixed switches for this screen: no duration display, elapsed time shown, now-playing text
     * shown, no audio cache integration.
     */
    static boolean showsDuration() {
        return false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service assigns to that uri. CacheSyncTask calls it from its background
     * thread.
     */
    static boolean hasCachedFile(final Radio193374 radio, final String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(radio.audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; with lastBadHtml null every non-null uri
     * passes, and a null uri never does.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * From API 23 writing system settings needs a separate grant on the system settings screen.
     * The request is parked in pendingType and pendingPosition, the positive button opens that
     * screen for this package with request code 50, and onActivityResult resumes with
     * requestSetSound if the grant was given.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio193374.clearPendingType(Radio193374.this);
                        Radio193374.clearPendingPosition(Radio193374.this);
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                        Radio193374.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio193374.clearPendingType(Radio193374.this);
                        Radio193374.clearPendingPosition(Radio193374.this);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio193374.clearPendingType(Radio193374.this);
                Radio193374.clearPendingPosition(Radio193374.this);
            }
        });
    }

    static void deliverTrackInfo(final Radio193374 radio, final AudioItem item, final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the current track.
     * If the service holds a playlist that neither matches the activity's one nor isSameAs the new
     * one, nothing happens, leaving another screen's playback alone. Otherwise the service's index
     * is reused or the current item is searched by item, then by uri: if index 2 played b.mp3 and
     * a track was inserted before it, the search finds 3. The service state is then copied onto
     * the list.
     */
    static void syncServicePlaylist(final Radio193374 radio, final Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only when the new list has the service's current
                    // item at that position; -1 or a different item forces a search, and a null
                    // current item leaves -1.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), radio.audioService.getCurrentItem())) {
                        final AudioItem current = radio.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the search could not resolve (-1) or that is out of range leaves
                    // the playlist's own current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = radio.audioService.getState();
            }
            // Reached when the service had no playlist or one that matches or isSameAs the new
            // list; the service then plays from this object.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * The Toast is created once with empty text and retargeted with setText, so a new message
     * replaces the one on screen.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    static boolean showsElapsedTime() {
        return true;
    }

    /**
     * Tints the player controls. A colour of -1 means derive one: the contrast colour of the
     * toolbar theme's colour, when the theme defines toolbar_theme. Any other value is used as
     * given. onCreate passes -1; onToolbarSwatchReady passes the swatch's text colour.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else {
            this.controlColor = color;
        }
        // secondaryControlColor starts as the control colour and becomes the overlay of it on the
        // toolbar theme colour when that theme exists; only the primary colour is applied to views
        // here.
        this.secondaryControlColor = this.controlColor;
        final int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryControlColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.controlColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order mounted external storage, a loaded playlist, a valid index, a non-live
     * source and, for ringtones, a phone radio; the first failure shows a long toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     * ringtoneType must be 1, 2 or 4, because soundTypeName throws for any other value when
     * building failure messages.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and keeps it; onStop does not reset this one.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    static boolean showsNowPlaying() {
        return true;
    }

    /**
     * Starts a track by index. The playlist's current index is set first so the service receives a
     * correctly positioned list. Nothing else happens unless the adapter has an item there and the
     * service is known. trackTitleView is cleared so refreshPlayback, which writes the title only
     * when that view is null, shows the new track's text. When not bound, the same play intent is
     * used to bind and the connection callback refreshes the controls.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The intent targets the service's own class and play action with the track index as
            // extra; autoplay was switched off just before.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playlistConnection, BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayback();
            }
        }
    }

    /**
     * statusText is updated even when the label is missing, so saved state still carries the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Used by dialog listeners to abandon a pending set-sound request; -1 is the empty marker that
     * onActivityResult tests.
     */
    static int clearPendingType(final Radio193374 radio) {
        radio.pendingType = -1;
        return -1;
    }

    /**
     * Repeat mode given to every playlist that PlaylistManagerReceiver installs, overriding any
     * stored REPEAT_MODE.
     */
    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification, 4 alarm. Any other value throws
     * IllegalArgumentException, so callers must pass the translated type, not the menu type 3.
     */
    private String soundTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    static int clearPendingPosition(final Radio193374 radio) {
        radio.pendingPosition = -1;
        return -1;
    }

    /**
     * Builds the event name radio_event.
     */
    private static String trackEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    static int resetTrackInfoScroll(final Radio193374 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Rebuilds the playlist from resource arrays through Radio193374_PlaylistManager. A template
     * playlist with the same id as in onCreate, automatic expansion, the current order, repeat OFF
     * and this class as owner is stored with setCurrentPlaylist before the service starts. The
     * four arrays and the file name go as extras, SAVE_AFTER_EXPANDING asks for the result to be
     * kept, and the refresh spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio193374_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193374/radio_playlist_691654_270583_193374";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio193374_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193374_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193374_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193374_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193374_track_types);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193374_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    static AudioItem clearPendingTrack(final Radio193374 radio) {
        radio.pendingTrack = null;
        return null;
    }

    /**
     * Binds the playlist to the list. The adapter is created once and later only given the new
     * playlist; the scroll position savePosition stored under listIndex is restored, 0 when
     * absent.
     */
    private void setupList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio193374));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 when the service is stopped, or when it is paused on
            // another screen's playlist; && binds tighter than ||, so a stopped service plays
            // whichever playlist it had. The flag is cleared either way.
            if (this.pendingPlayTrack && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.pendingPlayTrack = false;
            }
        }
    }

    /**
     * Order used for new, loaded and expanded playlists. order is SEQUENTIAL before the null test,
     * so that test fails and SEQUENTIAL is returned; the stored PLAYLIST_MODE is not read here.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            }
            else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    static Cancelable clearTrackInfoTask(final Radio193374 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Stores list scroll and playback position in the activity's private preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as one
     * tall row, and that is stored as 0. playerState and currentTrack are written only when a
     * playlist exists. Called from onPause and before a refresh.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists and the service's playlist isSameAs
     * this one; most control and broadcast handling hinges on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant write access at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blink and forces the label visible, since the timer may stop on a hidden phase.
     * Does nothing when the label was never looked up.
     */
    static void stopBlinking(final Radio193374 radio) {
        if (radio.blinkTimer != null && radio.timeCurrentView != null) {
            radio.blinkTimer.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getPhoneType returns 0, PHONE_TYPE_NONE, on devices without a telephony radio; a missing
     * manager counts as having one. Ringtone items and actions are refused when this is false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Puts the spinner in the refresh item when the menu exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and forgets any deferred request; called after expansion, on an
     * expanding error and in onStop.
     */
    void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and time label after a stop; the seek bar lookup is cached, and onStop
     * clears that cache.
     */
    static void resetProgress(final Radio193374 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    /**
     * Syncs controls with the service only while it holds this screen's playlist. The title is
     * rewritten only when trackTitleView is null, which onStop and playTrack arrange, so routine
     * refreshes do not overwrite text set by broadcasts. While playing, progressUpdater is
     * scheduled one second out and then keeps itself going.
     */
    private void refreshPlayback() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager with setCurrentPlaylist and asks it to save
     * under the playlist file name.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.SAVE", null, this, Radio193374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193374_playlist.json");
        Radio193374_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the paused blink; stopBlinking undoes it and restores visibility.
     */
    static void startBlinking(final Radio193374 radio) {
        if (radio.blinkTimer != null) {
            radio.blinkTimer.start();
        }
    }

    static void playFirstTrack(final Radio193374 radio) {
        radio.playTrack(0);
    }

    static boolean clearPendingPlayTrack(final Radio193374 radio) {
        radio.pendingPlayTrack = false;
        return false;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            final String event = trackEvent();
            final String title = this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. Each item's group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the track index, which
     * onContextItemSelected reads back. The info item needs an existing item; the ringtone item
     * also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio193374_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of activities treated as parents, from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio193374.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. With the
     * grant given and a request pending, requestSetSound resumes and may then ask for storage
     * access; otherwise the pending request is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    this.requestSetSound(this.pendingType, this.pendingPosition);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and mode indicators. Play, pause and stop act only through a
     * known service and return early otherwise. Previous and next go through the service when it
     * plays this playlist; otherwise they only move the local current index and redraw the list,
     * so the highlighted row changes without any sound.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }
                // Play hands this playlist to the service and starts its current index, or 0
                // without a playlist, with player type 3.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int intExtra;
                    if (this.playlist != null) {
                        intExtra = this.playlist.getCurrentIndex();
                    }
                    else {
                        intExtra = 0;
                    }
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", intExtra);
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    final String event = trackEvent();
                    final String title = this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }
                final Intent startService = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(startService);
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the playlist's order or, with no
                // playlist, getShuffleMode.
                if ((this.playlist != null ? this.playlist.order : this.getShuffleMode()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current mode, or from OFF when there is no
                // playlist.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches track context actions. The item id is the track index set in
     * onCreateTrackContextMenu and the group id is the action. Item id -1 and unknown groups go to
     * the superclass; every other group reports the event as handled, even when its checks let it
     * do nothing.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        switch (itemId) {
            case -1: {
                handled = super.onContextItemSelected(menuItem);
                break;
            }
            default: {
                switch (menuItem.getGroupId()) {
                    // Groups 14 and 15 both play the track at the given index.
                    case 15:
                    case 14: {
                        this.playTrack(itemId);
                        final String event = trackEvent();
                        final String title = this.getActivityTitleForAnalytics();
                        break;
                    }
                    // Group 18 restarts a track from the beginning. The current track of this
                    // playing playlist is rewound in the service and its cached resume position
                    // set to 0; any other track only has its cache position reset, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    case 18: {
                        if (this.audioService == null || this.playlist == null) {
                            break;
                        }
                        final boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean positionReset = false;
                        if (isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.rewind();
                            positionReset = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                            }
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Group 17 stops, only when the track is the current one of the playlist the
                    // service is playing; otherwise nothing happens. Autoplay is switched off
                    // first.
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    // Group 16 pauses under the same current-track rule as stop.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    // Group 13 cancels a running download; it needs the bound cache service and
                    // has no intent fallback.
                    case 13: {
                        if (this.playlist == null || this.audioCacheService == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    // Group 12 queues a download without autoplay for a downloadable, non-live
                    // item. With the cache service bound the call is direct; otherwise
                    // AudioCacheService is started with a DOWNLOAD intent carrying the uri and
                    // AUTOPLAY false. Group 11 below is the same with autoplay true.
                    case 12: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            final String event = trackEvent();
                            final String title = this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    // Group 6 shows track info: the item is parked in pendingTrack and progress
                    // dialog 3 is shown; onPrepareDialog for that dialog starts the actual fetch.
                    case 6: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final boolean liveStream = item.source.isLiveStream();
                            this.pendingTrack = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    case 19: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    // Groups 1 to 3 set ringtone, notification or alarm sound, each only when its
                    // flag allows. Without write-settings access the write-settings dialog runs
                    // first and onActivityResult continues with requestSetSound later; the group
                    // number travels on as the request type.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetSound(1, itemId);
                                break;
                            }
                            this.requestWriteSettings(1, itemId);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetSound(2, itemId);
                                break;
                            }
                            this.requestWriteSettings(2, itemId);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetSound(3, itemId);
                                break;
                            }
                            this.requestWriteSettings(3, itemId);
                            break;
                        }
                        break;
                    }
                    // Group 4 shares the track as plain text through ACTION_SEND, using
                    // buildTitle, or the app name wrapped in listening_to when that text is empty.
                    // A missing playlist or item shows a toast and sends nothing.
                    case 4: {
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String buildTitle = this.buildTitle(item);
                                    if (buildTitle.length() == 0) {
                                        buildTitle = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", buildTitle);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Sets up the screen and decides where the playlist comes from. If Radio193374_PlaylistManager
     * is idle, an expandable playlist is requested from it and a plain one is built from the four
     * resource arrays and shown at once. If the manager is busy, its broadcasts will deliver the
     * playlist and only the refresh item state is set here.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Radio193374_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Control buttons get this activity as click listener; any the inflated layout lacks are
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener) this);
        }
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager((RecyclerView.LayoutManager) this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores dialog and menu state. A saved pendingTrack means a fetch was running, which
        // also counts as restoring track info.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // No automatic start on creation; setupList and the service connection start track 0 only
        // when this is true.
        this.pendingPlayTrack = false;
        // The manager is idle: an expandable list is loaded with a one-day max age (86400000 ms,
        // 24 x 60 x 60 x 1000), or 0 when a track-info dialog is open or being restored; a plain
        // list is built directly with the same id expandPlaylist uses.
        if (!Radio193374_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio193374_track_types, R.array.Radio193374_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.requestPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio193374/radio_playlist_691654_270583_193374";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio193374_track_files, R.array.Radio193374_track_titles, R.array.Radio193374_track_descriptions, R.array.Radio193374_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = this.getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupList();
            }
        }
        else {
            // The manager is already working, so its broadcast will deliver the playlist. On a
            // fresh start the expandable flag is computed here, and a running expansion shows the
            // spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio193374_track_types, R.array.Radio193374_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio193374_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, whose OK and cancel reset showingTrackInfo; 3
     * is the indeterminate progress shown during a fetch. Cancelling 3 cancels the task, clears
     * the pending track and removes the dialog, but only if a task is running. Other ids go to the
     * superclass.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio193374.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio193374.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio193374.this.trackInfoTask != null) {
                            Radio193374.this.trackInfoTask.cancel(true);
                            Radio193374.clearTrackInfoTask(Radio193374.this);
                            Radio193374.clearPendingTrack(Radio193374.this);
                            Radio193374.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog) progressDialog;
            }
        }
    }

    /**
     * Share is either shown always as an action, 2 being SHOW_AS_ACTION_ALWAYS, or removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is applied now. The base class's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareItem) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops a running fetch and drops the pending track and the service reference.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Options menu. Repeat items act only with a playlist; shuffle items are applied and still
     * reported as unhandled, so the superclass also sees them. Any false result falls through to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Refresh saves the scroll position first, then rebuilds the playlist from resources;
            // the spinner runs until the manager reports back.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                final String event = trackEvent();
                final String title = this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Share prefers the service's now-playing text, skipped when it equals no_track,
            // followed by the current item's shareable uri. Without a current service track it
            // uses the playlist's current item through buildTitle. When both give nothing, the app
            // name is shared.
            case R.id.share: {
                String trackTitle = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        final String string = this.getString(R.string.no_track);
                        if (!nowPlaying.equals(string)) {
                            trackTitle = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                        }
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = this.buildTitle(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = trackTitle).length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here covers both leaving the screen and recreation, since onPause precedes both;
     * retainedForConfig is reset for the next configuration change.
     */
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainedForConfig = false;
    }

    /**
     * Refreshes managed dialogs each time they are shown. For dialog 2 it fills five sections from
     * the trackInfo fields; for dialog 3 it starts the fetch for pendingTrack, whose callbacks
     * remove dialog 3 and show dialog 2.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Works only while showingTrackInfo is set and the view exists; an empty title falls
            // back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only for a non-empty value and hides all three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after this prepare step.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post((Runnable) new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio193374.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // A live stream fetches stream metadata unless hasNewHtml rules the uri out, in which
            // case info appears at once with empty stream data. Other tracks read their tags:
            // assets through AssetInfoLoader, anything else through RemoteTrackInfoTask, both
            // reporting to tagListener.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.source.isLiveStream()) {
                    if (this.hasNewHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final StreamMetadataTask.OnLoadListener listener = new StreamMetadataTask.OnLoadListener() {
                            @Override
                            public void onLoad(final ShoutcastInfo info) {
                                Radio193374.deliverTrackInfo(Radio193374.this, pendingTrack, info);
                            }
                        };
                        // Stream info arrives through deliverTrackInfo, which ends in
                        // showTrackInfo and fillTrackInfo.
                        final StreamMetadataTask shoutcastTask = new StreamMetadataTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingTrack.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrack = pendingTrack;
                    // Tag results replace all dialog text. Null tags or an empty tag title fall
                    // back to the item title, missing tags give empty artist, album and year so
                    // those rows hide, and the description always comes from the item.
                    final RemoteTrackInfoTask.OnLoadListener tagListener = new RemoteTrackInfoTask.OnLoadListener() {
                        @Override
                        public void onLoad(final TrackInfo tags) {
                            Radio193374.clearTrackInfoTask(Radio193374.this);
                            Radio193374.clearPendingTrack(Radio193374.this);
                            Radio193374.this.removeDialog(3);
                            Radio193374.this.trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : pendingTrack.title;
                            Radio193374.this.trackInfoArtist = tags != null ? tags.artist : "";
                            Radio193374.this.trackInfoAlbum = tags != null ? tags.album : "";
                            Radio193374.this.trackInfoYear = tags != null ? tags.year : "";
                            Radio193374.this.trackInfoShoutcast = "";
                            Radio193374.this.trackInfoDescription = pendingTrack.description;
                            Radio193374.resetTrackInfoScroll(Radio193374.this);
                            Radio193374.this.showingTrackInfo = true;
                            Radio193374.this.showDialog(2);
                        }
                    };
                    if (pendingTrack.isAsset()) {
                        final AssetInfoLoader assetTask = new AssetInfoLoader(tagListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingTrack.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder and uri are joined with a slash, or the bare uri
                            // is used when no folder is set; folder audio and uri a.mp3 give
                            // audio/a.mp3.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post((Runnable) new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio193374.this.removeDialog(3);
                                        Radio193374.this.showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(tagListener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[] { pendingTrack.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio193374.this.removeDialog(3);
                    }
                });
            }
        }
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types from requestSetSound: 3 maps to alarm sound 4, 2 to
     * notification, 1 to ringtone. grantResults is empty when the request was interrupted, and 0
     * means granted. Pending values are cleared after every result, including other codes passed
     * to the superclass.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 1);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed by the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age, other
     * statuses nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Radio193374_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.requestPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a teardown for a configuration change; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and title state for recreation. The scroll offset is read from the live view
     * and stored only while dialog 2 is showing; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers each of the three receivers once, and refreshes the controls.
     * The audio service is bound with a START intent and player type 3. refreshPlayback here uses
     * any reference left from an earlier binding, since onStop does not clear audioService; the
     * connection callback refreshes again once bound.
     */
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playlistConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error,
            // all handled in AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Replies from SetRingtoneService after setAsSound.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Playlist manager outcomes for this screen: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlayback();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds bound services and unregisters all receivers.
     * Cached title and seek views are dropped so the next refreshPlayback rewrites the title, and
     * the blink and spinner stop.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio193374_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        Radio193374.stopBlinking(this);
        this.hideRefreshItem();
    }

    /**
     * -1 for the background means no swatch colour; the text colour goes to applyToolbarColors,
     * where -1 likewise means derive from the theme.
     */
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            Radio193374.isAudioCacheEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * drives buttons, blink and progress and then redraws the list so row states follow;
     * POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its
     * message as the title. TRACK_CHANGED matches the filter but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Radio193374.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    // The state extra carries a PlaybackState name, parsed with valueOf.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused: {
                            Radio193374.this.updatePlayButtons(false);
                            Radio193374.startBlinking(Radio193374.this);
                            break;
                        }
                        // On stop, progress is zeroed and the title blanked unless it already
                        // reads the no_track text.
                        case Stopped: {
                            Radio193374.resetProgress(Radio193374.this);
                            Radio193374.this.updatePlayButtons(false);
                            Radio193374.stopBlinking(Radio193374.this);
                            if (Radio193374.this.statusText != null && !Radio193374.this.statusText.equals(Radio193374.this.getString(R.string.no_track))) {
                                Radio193374.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        // Preparing shows the upcoming track's text and the pause button at 0:00
                        // before sound starts.
                        case Preparing: {
                            if (Radio193374.this.audioService != null) {
                                Radio193374.this.setTrackTitle(Radio193374.this.audioService.getNowPlayingText());
                            }
                            Radio193374.this.updatePlayButtons(true);
                            Radio193374.stopBlinking(Radio193374.this);
                            if (Radio193374.this.seekBar != null) {
                                Radio193374.this.seekBar.setProgress(0);
                            }
                            Radio193374.this.setTimeText("0:00");
                            break;
                        }
                        // Playing restarts the progress loop through refreshPlayback and ends any
                        // paused blink.
                        case Playing: {
                            Radio193374.showsDuration();
                            Radio193374.showsElapsedTime();
                            Radio193374.this.refreshPlayback();
                            Radio193374.this.updatePlayButtons(true);
                            Radio193374.stopBlinking(Radio193374.this);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Radio193374.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio193374.this.seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        final int value = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        Radio193374.this.seekBar.setProgress(value);
                        Radio193374.this.setTimeText(Radio193374.formatTime(value));
                    }
                    else {
                        Radio193374.showsElapsedTime();
                        Radio193374.this.setTimeText(Radio193374.formatTime(intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0)));
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Radio193374.showsNowPlaying();
                    String text = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; real text is replaced by an empty
                    // title while the service is stopped and the title does not already read
                    // no_track, so a stopped player shows a blank title.
                    if (text == null || text.length() == 0) {
                        text = Radio193374.this.getString(R.string.no_track);
                    }
                    else if (Radio193374.this.audioService != null && Radio193374.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio193374.this.statusText != null && !Radio193374.this.statusText.equals(Radio193374.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio193374.this.setTrackTitle(text);
                }
                else if (!"com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio193374.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * default repeat and current order, then sync it into the service and the list; LOADED also
     * saves it, refreshes the controls and restarts a paused blink, while EXPANDED ends the
     * spinner. NOT_LOADED falls back to expanding from resources, an ERROR with status
     * ERROR_EXPANDING ends the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: afterwards the service gets the new
                // list only if it had no playlist or was playing the one this screen showed before
                // the load.
                final boolean setTrack = Radio193374.this.audioService != null && (Radio193374.this.audioService.getPlaylist() == null || Radio193374.this.audioService.getPlaylist().isSameAs(Radio193374.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio193374.defaultRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = Radio193374.this.getShuffleMode();
                final Playlist currentPlaylist = Radio193374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio193374.this.playlist = currentPlaylist;
                    Radio193374.this.playlist.repeatMode = repeatMode;
                    Radio193374.this.playlist.order = shuffleMode;
                    Radio193374.syncServicePlaylist(Radio193374.this, Radio193374.this.playlist);
                    Radio193374.this.setupList();
                    Radio193374.this.savePlaylistState();
                    if (setTrack) {
                        Radio193374.this.audioService.setPlaylist(Radio193374.this.playlist);
                        Radio193374.this.audioService.playerType = 3;
                    }
                    Radio193374.showsDuration();
                    Radio193374.showsElapsedTime();
                    Radio193374.this.refreshPlayback();
                    if (Radio193374.this.audioService != null && Radio193374.this.isPlayingThisPlaylist() && Radio193374.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio193374.startBlinking(Radio193374.this);
                    }
                    Radio193374.isAudioCacheEnabled();
                }
            }
            else if ("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio193374.this.expandPlaylist();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean setTrack = Radio193374.this.audioService != null && (Radio193374.this.audioService.getPlaylist() == null || Radio193374.this.audioService.getPlaylist().isSameAs(Radio193374.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio193374.defaultRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = Radio193374.this.getShuffleMode();
                final Playlist currentPlaylist = Radio193374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio193374.this.playlist = currentPlaylist;
                    Radio193374.this.playlist.repeatMode = repeatMode;
                    Radio193374.this.playlist.order = shuffleMode;
                    Radio193374.syncServicePlaylist(Radio193374.this, Radio193374.this.playlist);
                    Radio193374.this.setupList();
                    if (setTrack) {
                        Radio193374.this.audioService.setPlaylist(Radio193374.this.playlist);
                        Radio193374.this.audioService.playerType = 3;
                    }
                    Radio193374.isAudioCacheEnabled();
                }
                Radio193374.this.hideRefreshItem();
            }
            else if (!"com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Radio193374.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with playback and storage.
     * Entries marked completed whose file is gone or whose caching is off are reset; with
     * contiguous download on, queued downloadable items start; entries still playing or streaming
     * that are not the current item are stopped; the current item gets STREAMING, PLAYING or
     * PAUSED from the service. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity, set before execute; every field is read through it from the worker
         * thread.
         */
        Radio193374 radio;

        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.areTracksCached();
                final boolean autoDownload = CacheSettings.isDownloadContiguous();
                if (this.radio.audioService != null) {
                    final boolean isCurrentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = this.radio.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, AudioItem.empty() is compared
                        // instead; since isCurrentPlaylist is false, every playing or streaming
                        // entry here is set to STOPPED whatever isSameAs returns.
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.radio.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                                // An entry marked completed whose file was deleted gets completed
                                // false, and the list is marked changed.
                                if (cacheItem.completed && (!cachingEnabled || !Radio193374.hasCachedFile(this.radio, uri))) {
                                    this.radio.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.radio.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the completed flags are checked; playback
                    // states are left alone.
                    final int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.radio.audioCacheService.hasItem(uri) && this.radio.audioCacheService.getItem(uri).completed && (!cachingEnabled || !Radio193374.hasCachedFile(this.radio, uri))) {
                                this.radio.audioCacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.radio.playlist != null) {
                    final AudioCacheService service = this.radio.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list as it is; otherwise the adapter
         * redraws every row.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.radio.recycler != null) {
                final RecyclerView.Adapter adapter = this.radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
