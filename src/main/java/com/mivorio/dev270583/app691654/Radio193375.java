/*
 * Shows a radio station playlist in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, previous and next intents. A control bar of buttons, a title, an elapsed-time
 * label and a blinking pause indicator mirrors the service's state. onStart binds the player and
 * cache services and registers three broadcast receivers, and onStop undoes each of those steps.
 * The playlist is either built directly from resource arrays or, when Playlist.isExpandable says
 * so, loaded, expanded and saved through Radio193375_PlaylistManager, whose broadcasts swap in the
 * new playlist and hand it to the player. Context menu entries share a track, fetch its info
 * through progress dialog 3 and info dialog 2, or set it as a system sound after a chain of
 * permission steps that share pendingRequestType and pendingTrackIndex.
 */
package com.mivorio.dev270583.app691654;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and is also the adapter's
 * item-click and context-menu listener, which is why refreshList passes `this` three times to the
 * PlaylistAdapter constructor.
 */
public class Radio193375 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextListener {
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * replays the request once the item is found. It is saved and restored with the instance state
     * so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu. It is true only for an
     * expandable playlist, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefresh;
    /**
     * Compared by isNewHtml against a stream's uri. A stream whose uri equals this value skips the
     * metadata fetch and shows empty stream info instead. It is volatile and survives recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private static boolean ready = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable is its only
     * caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can persist it and onCreate can restore it. The broadcast handlers
     * compare it against the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getThemeId, and it is then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int fallbackColor = -1;

    /**
     * A sound-setting request carried across the WRITE_SETTINGS screen and the storage-permission
     * dialog. Types 1, 2 and 3 map to ringtone, notification and alarm in requestSetSound, and the
     * type also serves as the permission request code. -1 in either field means no request is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private StreamType streamType = StreamType.STREAM;
    private PendingTask cacheHolder;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * The tint applied to the control bar. applyThemeColor recomputes it from the toolbar theme or
     * from the swatch text color, and copies it into toolbarTextColor before the overlay step.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * The playlist shown in the list. It can be replaced by the service's equal instance on
     * connect, or by the manager's loaded or expanded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to start as soon as both a playlist and a service exist. onServiceConnected
     * and refreshList each check it and reset it after acting, so playback starts only once.
     */
    private boolean startPlaybackOnLoad;
    private boolean playlistExpandable;
    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a connection
     * is pending. Only onStop clears it, together with serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates the sound and share entries in the context menu and their handlers. Nothing in this
     * class reassigns these private fields, so with these initial values only the share entry and
     * the track-info entry are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private boolean cacheBound;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so it posts to that thread's looper. The
     * loaders' onLoad callbacks use it to remove the progress dialog and show toasts from the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Toggles the time label between visible and invisible each time it runs, which makes it
     * blink. It is started when the player enters Paused. It is stopped, with the label forced
     * back to visible, on Stopped, Preparing, Playing and in onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // blinkOn is read before it is flipped, so consecutive runs alternate: hide, show,
                // hide, and so on.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Caches the service and syncs the control bar. It starts the blink when this playlist is
     * paused, then reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            // The service is reached through the reference's get(), so audioService can be null
            // here. Each later step checks for that.
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes ours, with auto-play
                // off so the hand-over does not start playback by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // If the service already holds an equivalent playlist, the activity adopts the
                    // service's instance. The current index and playback state then come from the
                    // player, and the adapter is pointed at that same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Consumes a start-on-load request that refreshList could not act on because the
                // service was not yet connected.
                if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, asks the service for the cache file, then runs CacheSyncTask to reconcile cache
     * entries with this playlist. onStop cancels the task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Radio193375_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads all its data through this reference in doInBackground, so it must be
            // assigned before execute.
            cacheSyncTask.activity = Radio193375.this;
            cacheSyncTask.execute();
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped on disconnect together with the bound flag.
            cacheHolder = null;
        }
    };
    /**
     * The loader currently fetching track info. Cancelling the progress dialog cancels it, and so
     * does onDestroy. Loader callbacks set it back to null when they deliver.
     */
    Cancelable trackInfoTask;
    /**
     * The item whose info is being fetched. Loader callbacks compare it by identity with the item
     * they were started for and discard the result if it has changed. It is saved as a parcelable,
     * so after recreation onCreate sees a fetch in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * These hold the content of the info dialog (id 2). showTrackInfo fills them, onPrepareDialog
     * renders them, and they are saved and restored with the instance state so the dialog
     * reappears intact after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up. Either dialog button or a cancel clears it, and
     * onSaveInstanceState only records the scroll offset when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Reads the service position, updates the seek bar and time label, and reposts itself after
     * 1000 ms only while the service reports playing. The loop therefore ends by itself when
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet; the label then reads
                    // "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar, only the label is updated and the repost goes through
                    // the label's view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker, passing this activity and the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        // An accent of -1 means the swatch gave no usable color, so the control bar keeps its
        // current background. The text color is applied either way, and -1 there makes
        // applyThemeColor derive the color from the theme.
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193375_activity_title);
        // Inflates radio_controls into the music_controls stub. -1 is View.NO_ID, so the inflated
        // root keeps whatever id its own layout gives it. If inflation returns nothing, the stub
        // is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(-1);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and kept in fields that updateControls later reuses; the
        // activity handles their clicks in onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still unset, so a value already in place is left alone.
        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getThemeId(this);
        }

        // Becomes true when a track-info fetch was in flight at save time. That forces the
        // playlist load below to use a maximum age of 0.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; each key here must match the one used
            // there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back into the title view straight away, before any
            // service connection exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation, so start-on-load is never carried over from a previous
        // instance.
        startPlaybackOnLoad = false;
        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist. Expandability is only recomputed on a fresh start, and the
        // spinner is requested if an expansion is running.
        if (Radio193375_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio193375_track_types, R.array.Radio193375_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio193375_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // With the manager idle, an expandable playlist is loaded through it. The maximum age
            // is 0 when track info was showing or being fetched, and otherwise 24*60*60*1000 =
            // 86,400,000 ms, one day.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193375_track_types, R.array.Radio193375_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || pendingInfo) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A non-expandable playlist is built in place from four parallel resource arrays.
                // It uses the same id as expandPlaylist, so both routes produce playlists that
                // isSameAs can match.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio193375/radio_playlist_691654_270583_193375";
                builder = builder.addTracks(this,
                       R.array.Radio193375_track_files,
                       R.array.Radio193375_track_titles,
                       R.array.Radio193375_track_descriptions,
                       R.array.Radio193375_track_types
                   );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                builder.order = playlistOrder;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the control colors from the toolbar theme;
        // onToolbarSwatchReady may later override them.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. EXPANDED triggers a fresh expansion
        // and SAVED a reload with the one-day maximum age; any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio193375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere takes effect when the user
        // returns.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and a player-type extra. BIND_AUTO_CREATE creates the
        // service if it is not running, and playerConnection completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired across start and stop cycles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService keeps the reference from an earlier binding until onDestroy, so after a
        // restart this refreshes the bar from it before the new connection arrives. On a first
        // start it does nothing because the reference is still null.
        syncPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible, the share item goes to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference lets
        // showRefreshAction swap in a spinner, and a spinner requested before the menu existed is
        // applied here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share:
                String songName = "";
                // Share text prefers what the service is actually playing: "listening to" plus the
                // now-playing title, then a space and the item's uri if that uri is shareable. For
                // example, title T with a shareable uri U gives listening_to(T) + " " + U.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        songName += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a current track in the service, the label is built from the
                    // playlist's selected item, if one is selected.
                    songName = buildTrackLabel(playlist.getCurrentItem());
                }
                if (songName.length() == 0) {
                    // Falls back to "listening to" plus the app name when no track text could be
                    // built.
                    songName = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists; otherwise super gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, because expansion replaces the playlist.
            // expandPlaylist then starts the manager and shows the spinner.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int viewId = target.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index. That index is passed unchanged, including -1 when
                // nothing is selected, and 0 is used only when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the step goes to the player.
                // Otherwise only the local selection moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the player advances when it owns this playlist,
                // otherwise the selection advances with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // getPlaylistMode always returns SEQUENTIAL, so the playlist's own order is read.
                Playlist.PlaylistOrder currentOrder = playlist != null ? playlist.order : getPlaylistMode();
                // The new order is applied to both playlists and persisted by setPlaylistMode,
                // with a toast naming the new state.
                if (currentOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // currentRepeat is the playlist's mode, or OFF without one. The stored repeat mode
                // is never read here.
                Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // toasting the new mode each time.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the track position;
        // onContextItemSelected decodes both. The info entry (group 6) is only added when the item
        // exists. The ringtone entry also requires telephony, as reported by isCellular.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    AudioItem currentTrack = currentItem;
                    menu.setHeaderTitle(currentTrack.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isCellular()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track position chosen in onCreateTrackContextMenu. Groups 1 to 3 set a system
     * sound, and they may first detour through the WRITE_SETTINGS screen. Each branch marks the
     * item handled even when its preconditions fail, which keeps the superclass from seeing it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentIndex = item.getItemId();
        if (currentIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one pattern and differ only in the request type they pass
                // on, which matches pendingRequestType's meaning.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, currentIndex);
                        }
                        else {
                            requestWriteSettings(1, currentIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, currentIndex);
                        }
                        else {
                            requestWriteSettings(2, currentIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, currentIndex);
                        }
                        else {
                            requestWriteSettings(3, currentIndex);
                        }
                    }
                    handled = true;
                    break;
                // The share text comes from buildTrackLabel; a missing item or missing playlist
                // produces an error toast and no intent.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentIndex);
                            if (currentItem != null) {
                                String data = buildTrackLabel(currentItem);
                                if (data.length() == 0) {
                                    data = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, data);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Group 6 only records the item and shows the progress dialog; the fetch itself
                // starts in onPrepareDialog for id 3.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentIndex);
                        if (currentItem != null) {
                            AudioItem currentTrack = currentItem;
                            currentTrack.source.isLiveStream();
                            pendingTrackItem = currentTrack;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Cancels a cache download for this track's uri, if the cache service is bound.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem currentItem = playlist.getItem(currentIndex);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a downloadable, non-live track. The third argument to download matches
                // the AUTOPLAY extra of the fallback intent: true here, false in group 12. Without
                // a bound cache service the request goes out as a DOWNLOAD intent to the cache
                // service instead.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentIndex);
                        if (currentItem != null) {
                            AudioItem currentTrack = currentItem;
                            if (currentTrack.isDownloadable()) {
                                if (!currentTrack.source.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(currentTrack.uri, false, true);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", currentTrack.uri);
                                        downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentIndex);
                        if (currentItem != null) {
                            AudioItem currentTrack = currentItem;
                            if (currentTrack.isDownloadable()) {
                                if (!currentTrack.source.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(currentTrack.uri, false, false);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", currentTrack.uri);
                                        downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentIndex);
                        if (currentItem != null) {
                            AudioItem currentTrack = currentItem;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentTrack.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", currentTrack.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Pauses only when this position is the current item of a service playlist
                // equivalent to ours; any other position is swallowed without effect.
                case 16:
                    if (audioService != null) {
                        boolean playerPlaying = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist != null) {
                            playerPlaying = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(currentIndex);
                        }
                        if (playerPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stops under the same condition as the pause entry.
                case 17:
                    if (audioService != null) {
                        boolean playerStopped = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist != null) {
                            playerStopped = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(currentIndex);
                        }
                        if (playerStopped) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                // If the track is current in the player, it rewinds it and resets its cached
                // position to 0. Otherwise it only resets the cached position, which needs the
                // cache service. The list is redrawn when either path acted.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemRestarted = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist != null) {
                            itemRestarted = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(currentIndex);
                        }
                        if (itemRestarted) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            itemRestarted = true;
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(currentIndex), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(currentIndex), 0);
                            itemRestarted = true;
                        }
                        if (itemRestarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both just play the chosen position.
                case 14:
                    playTrack(currentIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(currentIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
            }
        }
        if (handled == false) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Formats a share label. For title T, artist A, no album and year Y this gives "T (A, Y)",
     * then a space and the uri if the item's uri is shareable. Without a title it uses the uri
     * alone, or an empty string. The result is always wrapped in the listening_to string, so null
     * input yields listening_to("").
     */
    private String buildTrackLabel(AudioItem mediaData) {
        String label = "";
        if (mediaData != null) {
            AudioItem currentTrack = mediaData;
            label = currentTrack.title;
            if ((label != null) && (label.length() > 0)) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (currentTrack.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += currentTrack.uri;
                }
            }
            else {
                label = currentTrack.uri;
                if ((label == null) || (label.length() <= 0)) {
                    label = "";
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system WRITE_SETTINGS screen.
        // If writing is now allowed, the recorded request resumes; otherwise it is dropped. Every
        // result is still forwarded to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestSetSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, playback state and current index while the activity can still
        // be read.
        savePreferences();
        configurationChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // avoids a second save racing the first.
        if (playlistExpandable && !Radio193375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the task's loops at their next check. onPostExecute also checks
        // isCancelled, so no list refresh follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        // Nulling trackTitleView matters because syncPlaybackUi writes the title only while that
        // field is null. The next sync after a restart therefore refreshes the title. The seek bar
        // is looked up again on demand.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
        // Stops the blink and leaves the label visible, so it is not stuck hidden when the screen
        // returns.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an outstanding info fetch so its callback has nothing to deliver to. Dropping
        // pendingTrackItem also makes any late callback take its mismatch path.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // A pending item is saved only when one exists, so onCreate can tell from its presence
        // whether a fetch was interrupted.
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 inflates the info layout once and keeps it in trackInfoView;
            // onPrepareDialog fills it before each show.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                           // Clearing the flag stops onSaveInstanceState from
                                           // recording a scroll offset for a dialog the user has
                                           // closed.
                                           public void onClick(DialogInterface dialog, int whichButton) {
                                               showingTrackInfo = false;
                                           }
                                       })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             public void onCancel(DialogInterface dialog) {
                                                 showingTrackInfo = false;
                                             }
                                         })
                    .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner aborts the running fetch and clears the pending item.
                // removeDialog discards the dialog so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, the title falls back to track_has_no_title. Artist, album, year,
        // stream info and description each show their heading, divider and text only when the
        // value is non-empty, and are GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleControl = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleControl != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleControl.setText(trackInfoTitle);
                    }
                    else {
                        titleControl.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistControl = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistControl != null) {
                        artistControl.setText(trackInfoArtist);
                        artistControl.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistControl != null) {
                        artistControl.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumControl = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumControl != null) {
                        albumControl.setText(trackInfoAlbum);
                        albumControl.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumControl != null) {
                        albumControl.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearControl = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearControl != null) {
                        yearControl.setText(trackInfoYear);
                        yearControl.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearControl != null) {
                        yearControl.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastControl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastControl != null) {
                        shoutcastControl.setText(trackInfoShoutcast);
                        shoutcastControl.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastControl != null) {
                        shoutcastControl.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionControl = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionControl != null) {
                        descriptionControl.setText(trackInfoDescription);
                        descriptionControl.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out, restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionControl != null) {
                        descriptionControl.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item: stream metadata for live streams,
            // embedded tags for assets, and a remote read for other uris.
            AudioItem mediaData = pendingTrackItem;
            if (mediaData != null) {
                AudioItem currentTrack = mediaData;
                boolean isStream = currentTrack.source.isLiveStream();
                if (isStream) {
                    // A stream whose uri equals lastBadHtml skips the network request and goes
                    // straight to the info dialog with empty stream info.
                    if (isNewHtml(currentTrack.uri)) {
                        pendingTrackItem = mediaData;
                        StreamMetadataTask.OnLoadListener helper = new StreamMetadataTask.OnLoadListener() {
                            @Override
                            public void onLoad(final ShoutcastInfo info) {
                                final AudioItem item = currentTrack;
                                trackInfoTask = null;
                                // A result is accepted only if the pending item is still the one
                                // this loader was started for. Otherwise the spinner is removed
                                // and a failure toast names the track, both posted to the UI
                                // thread through handler.
                                if ((item != null) && (pendingTrackItem == item)) {
                                    pendingTrackItem = null;
                                    showTrackInfo(item, info);
                                }
                                else {
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio193375.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamMetadataTask parseTask = new StreamMetadataTask(helper);
                        trackInfoTask = parseTask;
                        parseTask.execute(new String[] { currentTrack.uri });
                    }
                    else {
                        showTrackInfo(mediaData, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = mediaData;
                    RemoteTrackInfoTask.OnLoadListener helper = new RemoteTrackInfoTask.OnLoadListener() {
                        @Override
                        public void onLoad(final TrackInfo tags) {
                            final AudioItem item = currentTrack;
                            trackInfoTask = null;
                            if ((item != null) && (pendingTrackItem == item)) {
                                pendingTrackItem = null;
                                // Tag results for non-stream tracks go to TrackInfoReadyCallback,
                                // which receives both the activity and the item.
                                new TrackInfoReadyCallback(Radio193375.this, item).onLoad(tags);
                            }
                            else {
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio193375.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (currentTrack.isAsset()) {
                        AssetInfoLoader parseTask = new AssetInfoLoader(helper);
                        trackInfoTask = parseTask;
                        boolean parseStarted = false;
                        try {
                            // Build URI relative to Playlist's folder
                            String uri = currentTrack.uri;
                            // For example, folder "radio" and uri "a.mp3" open "radio/a.mp3"; an
                            // empty or null folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset, which leaves
                            // parseStarted false and runs the cleanup below.
                            parseTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            parseStarted = true;
                        }
                        catch (IOException ie) {
                            ie.printStackTrace();
                        }
                        // When the loader never started, the task and the pending item are cleared
                        // and the spinner is replaced by a failure toast, so the dialog does not
                        // spin forever.
                        if (!parseStarted) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            final AudioItem caughtItem = mediaData;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio193375.this, getString(R.string.unable_to_get_track_info, caughtItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask parseTask = new RemoteTrackInfoTask(helper);
                        trackInfoTask = parseTask;
                        parseTask.execute(new String[] { currentTrack.uri });
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the spinner is removed and a
                // no-info toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio193375.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index. refreshList reads "listIndex" back to restore the
     * scroll. commit writes synchronously before onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * True only when the service is connected, a playlist exists, and that playlist isSameAs the
     * service's. The service handlers and media buttons use it to decide whether the player is
     * showing this screen's content.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * A null uri is never new. With lastBadHtml null, every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !(html.equals(lastBadHtml));
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum age. Its answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.LOAD", null, this, Radio193375_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193375_playlist.json");
        loadIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static setter before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.SAVE", null, this, Radio193375_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193375_playlist.json");
        Radio193375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist with the same id and modes and stores it statically. The manager
     * fills it from the four resource arrays and saves it because of SAVE_AFTER_EXPANDING. The
     * local playlist shadows the field, so the screen keeps its current list until
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193375_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193375/radio_playlist_691654_270583_193375";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
        builder.order = playlistOrder;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio193375_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193375_track_files);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193375_track_titles);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193375_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193375_track_types);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193375_playlist.json");
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call only; later calls just swap in the new
            // playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193375));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position saved by savePreferences, defaulting to row 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int firstIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstIndex);
                }
            }
            // Start-on-load plays track 0 only if the service is stopped, or paused on a different
            // playlist. A paused player on this same playlist is left alone.
            if (startPlaybackOnLoad && (playlist != null) && (audioService != null)) {
                boolean serverMode = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serverMode)) {
                    playTrack(0);
                }
                startPlaybackOnLoad = false;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    private void setTimeText(String timeString) {
        // The label is looked up lazily, because the control bar comes from an inflated stub and
        // may not exist yet.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Records the request first so the permission callbacks can resume it. Without storage
     * permission, it either shows a rationale that requests permission on OK, or requests it
     * directly. The type (1 to 3) is the request code, so onRequestPermissionsResult can map it
     * back.
     */
    private void requestSetSound(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio193375.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, type
                );
            }
        }
        else {
            // With permission granted, it maps type 1, 2 or 3 to the RingtoneManager type, calls
            // setAsSound, and then clears the pending request.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestSetSound. A grant resumes with the recorded position; a
        // denial, or an empty result when the request is interrupted, does nothing. Both pending
        // fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then explains and, on OK, opens the system screen for this app's
     * package with request code 50. onActivityResult picks the request up again from there, and
     * Cancel or dismissal clears it.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases are treated as always allowed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as cellular. Otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        if (manager != null) {
            phoneType = manager.getPhoneType();
        }
        else {
            return true;
        }
        boolean cellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        return cellular;
    }

    /**
     * Clears the fetch state at once on the calling thread, then on the UI thread replaces the
     * spinner with the info dialog. Artist, album and year are reset to empty, so those sections
     * are hidden for info built here.
     */
    void showTrackInfo(AudioItem mediaData, ShoutcastInfo info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        final AudioItem currentTrack = mediaData;
        final ShoutcastInfo shoutcastInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Stream info is used only when it is not the shared empty instance, compared
                    // by reference. The title then gets the stream's song title after two line
                    // separators.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String delimiter = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = currentTrack.title + delimiter + delimiter + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = currentTrack.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The stream
                        // block has five lines: status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        String status = (shoutcastInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status + delimiter +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = currentTrack.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = currentTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentTrack.uri);
                }
            });
        }
    }

    /**
     * Hands a new playlist to the service while keeping the player on its current track. If the
     * service's playlist does not match ours and is not even the same as the new one, it returns
     * without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new playlist holds the playing item
                    // there. Otherwise it searches by item, then by uri. For example, if index 4
                    // now holds another item and the playing one is at 6, indexOf gives 6.
                    int syncIndex = servicePlaylist.getCurrentIndex();
                    if ((syncIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(syncIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            syncIndex = newPlaylist.indexOf(currentAudioItem);
                            if (syncIndex == -1) {
                                syncIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            syncIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(syncIndex)) {
                        newPlaylist.setCurrentIndex(syncIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the new
                // list shows the same playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the order to both the activity's and the service's playlist, so a later shuffle
     * takes effect without rebuilding anything. It then persists the order under PLAYLIST_MODE in
     * a shared preferences file.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service itself as well as on the local playlist, and persists it under
     * REPEAT_MODE in the same preferences file as the order.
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Supplies the order for the playlists built in onCreate and expandPlaylist and for those
     * adopted from the manager's broadcasts.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Shows the spinner if the refresh item exists; otherwise it records the request for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and also cancels any deferred request, so a later menu rebuild does not
     * show it again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // The toast is created once with empty text, and later calls only change its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which distinguishes BUTTON_POSITIVE from BUTTON_NEGATIVE.
     * Back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void applyThemeColor(int textColor) {
        int theme;
        // -1 derives the accent as the contrast color of the toolbar theme's color; without that
        // theme attribute the previous accent stays. Any other value is used directly.
        if (textColor == -1) {
            theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        }
        else {
            accentColor = textColor;
        }
        toolbarTextColor = accentColor;
        // toolbarTextColor starts as the accent and becomes the overlay of the theme color and the
        // accent when the theme attribute exists.
        theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, theme), accentColor);
        }
        // Tints play, pause and stop, and colors the title and time text; each view is skipped if
        // the layout does not have it.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelControl = (TextView)findViewById(R.id.track_title);
        if (labelControl != null) {
            labelControl.setTextColor(accentColor);
        }
        TextView timeLabelControl = (TextView)findViewById(R.id.time_current);
        if (timeLabelControl != null) {
            timeLabelControl.setTextColor(accentColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * For the type "Radio" this returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        final String type = "Radio";
        String eventName = type.toLowerCase() + "_event";
        return eventName;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193375_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setAsSound(int position, int ringtoneType) {
        // Refuses when external storage is not mounted, when there is no playlist, when the
        // position is invalid, or for a live stream. A ringtone also requires telephony. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(position)) {
                    currentItem = playlist.getItem(position);
                }
                if (currentItem != null) {
                    AudioItem currentTrack = currentItem;
                    if (currentTrack.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellular() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", currentTrack);
                        setRingtoneIntent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        // Selects the index first so the adapter and the service both see it. Nothing is sent
        // unless the adapter has an item at that index and a service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index goes to the service as TRACK_INDEX, with auto-play off on the service
                // object.
                serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Nulling the title view lets the following syncPlaybackUi write the new
                // now-playing text. Without a live binding, the same intent is used to bind again,
                // and onServiceConnected then syncs.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service is playing this playlist. The title is written only
        // while trackTitleView is null. A position of -1 shows "0:00". While playing, the progress
        // loop is scheduled for 1000 ms later.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean showPause) {
        // The pause button is shown only when both the caller and isPlayingThisPlaylist agree.
        // Play and pause are always opposite, and stop is left untouched.
        boolean pause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. For every track with a
     * cache entry, it fixes completed flags and moves playing and streaming states to match the
     * player. It reports whether it changed anything, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio193375 activity;

        protected final Object doInBackground(Object[] data) {
            boolean found = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoDelete = CacheSettings.areTracksCached();
                boolean autoDownload = CacheSettings.isDownloadContiguous();
                int count = 0;
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playingThisPlaylist = activity.playlist.isSameAs(servicePlaylist);
                    AudioItem currentItem;
                    // When the player is on another playlist, items are compared with
                    // AudioItem.empty() instead; every use of playing below also requires
                    // playingThisPlaylist.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so a cancel in onStop stops the
                    // loop at the next track.
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem mediaData = activity.playlist.getItem(index);
                        if (mediaData != null) {
                            String uri = mediaData.uri;
                            boolean playing = mediaData.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.completed) {
                                    boolean fileValid = false;
                                    // fileValid starts false. When areTracksCached returns false
                                    // every completed entry is marked not completed; when it
                                    // returns true, only entries whose file is missing are.
                                    if (autoDelete) {
                                        fileValid = false;
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getPath(uri));
                                            fileValid = file.exists();
                                        }
                                    }
                                    if (!fileValid) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        found = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // With isDownloadContiguous set, queued downloadable non-live
                                // tracks are started without auto-play. A PLAYING or STREAMING
                                // entry that is not the player's current item becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (mediaData.isDownloadable() && !mediaData.source.isLiveStream()) {
                                        activity.audioCacheService.download(mediaData.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingThisPlaylist || !playing) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; other player states leave its entry
                            // unchanged.
                            if (playingThisPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    found = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player reference, only the completed-flag check runs.
                    count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem mediaData = activity.playlist.getItem(index);
                        if (mediaData != null) {
                            String uri = mediaData.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.completed) {
                                    boolean fileValid = false;
                                    if (autoDelete) {
                                        fileValid = false;
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getPath(uri));
                                            fileValid = file.exists();
                                        }
                                    }
                                    if (!fileValid) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(found);
        }

        protected final void onPostExecute(Object result) {
            boolean found = (Boolean)result;
            // Runs on the UI thread, and redraws only if something changed and the task was not
            // cancelled.
            if (!isCancelled() && found && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceMode is computed before the field is replaced, so it compares the service's
            // playlist with the old one. The new playlist gets repeat OFF and the order from
            // getPlaylistMode, is synced with the service and shown, and is saved back through the
            // manager.
            if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMode = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio193375_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Restarts the blink when the adopted playlist is paused in the player, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources through
                // expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch except that it does not save, because the expansion
                // request already asked the manager to save. The spinner is hidden even when no
                // playlist was delivered.
                boolean serviceMode = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio193375_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING acts, by
                // hiding the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change this control bar.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and label to 0, shows play, and stops the blink
                        // with the label visible. It clears the title unless the title already
                        // reads no_track.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets progress, because a new track is starting.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Playing syncs the whole bar, which also restarts the one-second progress
                        // loop, and keeps the label steady.
                        case Playing:
                            syncPlaybackUi();
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the blink on the elapsed-time label.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position defaults to 0 when the extra is missing.
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the current title already reads no_track, so a
                    // stopped player does not show a stale track name.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the track title; a broadcast
                    // without one changes nothing.
                    String titleMessage = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if (titleMessage != null) {
                        setTrackTitle(titleMessage);
                    }
                }
            }
        }
    }
}
