/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio193367_PlaylistManager, which reports back by broadcast; PlaylistManagerReceiver then swaps
 * in the new list, hands it to the audio service and rebinds the adapter. Playback news flows the
 * other way: AudioService broadcasts state, position and title changes, and AudioServiceReceiver
 * turns them into button visibility, time text, seek bar and a blinking pause indicator. onStart
 * binds the services and registers the receivers, and onStop undoes both, so the two calls must
 * stay paired. A context menu on each track offers track info, sharing, cache actions and setting
 * the track as a system sound, the last behind a write-settings and storage-permission chain.
 */
package com.mivorio.dev270583.app691654;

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
 * The activity itself is the click listener for the control buttons and the adapter's item-click
 * and context-menu callbacks, which is why setupList passes `this` three times to PlaylistAdapter.
 */
public class Radio193367 extends MivorioActivity
                        implements View.OnClickListener,
                                   PlaylistAdapter.OnItemClickListener,
                                   PlaylistAdapter.OnTrackContextListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Both are created in onCreate; savePosition reads the first fully visible row from
     * layoutManager and setupList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;

    /**
     * The local playlist may be replaced by the service's instance or by one the playlist manager
     * delivered, so code compares lists with isSameAs rather than by reference and null-checks
     * this field throughout.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * audioService is set when the binding connects and cleared in onDestroy; serviceBound records
     * whether unbindService must be called in onStop.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and get() on it may yield null, which
            // is why the steps below test audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls and time text are refreshed before the playlists are reconciled, so the
            // screen shows the service's current state even if the reconciliation below changes
            // nothing.
            refreshPlaybackUi();
            // A service that is already paused on our list gets the blinking time indicator
            // restarted, since the Paused broadcast that normally starts it was sent before this
            // activity was listening.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // The service may already hold a playlist. Look at how the
            // service's playlist relates to ours and act accordingly.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty list that is the same as ours, so we
                // adopt its instance; it holds a different non-empty list, so both are left alone;
                // or it holds nothing or an empty list, so ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)  {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service has the same playlist; use the service's instance.
                        playlist = servicePlaylist;
                        // Auto-play is turned off so that adopting the list does not start
                        // playback on its own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance so row highlighting
                        // follows the index and state the service actually has.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // Service does not have a playlist, pass ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A deferred play request is carried out once the service is bound, playing the
                // first track; the flag is cleared so the request runs at most once.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, so playTrack sees an
            // unbound but non-null service and rebinds.
            serviceBound = false;
        }
    };

    /**
     * The cache service binding mirrors the audio service binding; cacheStatusTask is the
     * background pass started once the cache service connects.
     */
    private AudioCacheService audioCacheService = null;
    private CacheStatusTask cacheStatusTask;
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache is requested by its data file name before the status task starts, so the
            // task works against a loaded cache.
            audioCacheService.requestCache("Radio193367_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            // The task is a non-static inner class but reads everything through this field, so it
            // must be set before execute().
            cacheStatusTask.activity = Radio193367.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // pendingTask is dropped together with the cache binding.
            pendingTask = null;
        }
    };
    
    private boolean pendingPlay;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the ringtone-set and error actions that SetRingtoneService
     * broadcasts after setSoundFor starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the five playlist-manager broadcasts; the manager's result is read through the
     * static Radio193367_PlaylistManager.getPlaylist() rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Worked out before the local playlist is replaced: true when the service has
                    // no playlist or holds the same list as the old local one, meaning the service
                    // should follow us onto the new list.
                    boolean serviceIsPlaying = audioService != null
                                    && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSameAs(playlist));

                    // The loaded list is forced to repeat OFF and the order from currentOrder(),
                    // overriding whatever the saved file held.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.PlaylistOrder order = currentOrder();

                    // Replace our local playlist reference
                    Playlist loadedPlaylist = Radio193367_PlaylistManager.getPlaylist();
                    // When the manager has no playlist, nothing on screen or in the service
                    // changes.
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.order = order;

                        // Give the refreshed playlist to the service
                        syncServicePlaylist(playlist);

                        // setupList either creates the adapter or gives it the new list, and
                        // scrolls back to the saved row.
                        setupList();

                        // Save the new playlist
                        savePlaylist();

                        // This second hand-over runs even if syncServicePlaylist returned early,
                        // so an idle service, or one that was on our old list, always ends up on
                        // the new list.
                        if (serviceIsPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }

                        refreshPlaybackUi();

                        // Same blink restart as on service connection: if the now-active list is
                        // paused, the time text starts blinking.
                        if (audioService != null && isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                } else if ("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist could be loaded, so one is built again by expansion from
                    // the resource arrays.
                    expandPlaylist();

                } else if ("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                } else if ("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same replacement as for a loaded list, except that no save is requested
                    // here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    boolean serviceIsPlaying = audioService != null
                            && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.PlaylistOrder order = currentOrder();

                    // Replace our local playlist reference
                    Playlist loadedPlaylist = Radio193367_PlaylistManager.getPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.order = order;

                        // Give the refreshed playlist to the service
                        syncServicePlaylist(playlist);

                        setupList();
                        
                        if (serviceIsPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Ends the spinner that expandPlaylist started, whether or not a playlist came
                    // back.
                    stopRefreshAnimation();

                } else if ("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                    // names no constant; only ERROR_EXPANDING has an effect, stopping the refresh
                    // spinner.
                    String statusString = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service's place in it. If the service's
     * list does not match the local playlist field and is also not the same list as newPlaylist,
     * the service is left untouched. Otherwise the current index is carried over: the service's
     * index is kept if the item there in newPlaylist is the service's current item, else the item
     * is searched by identity and then by URI. Example: service at index 2 playing X, X now at
     * index 4 in the new list, so indexOf gives 4 and setCurrentIndex(4) runs.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // -1 means the service had no current index, so the item search below runs; it
                    // also runs when the old index now points at a different item.
                    if (currentIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item there is nothing to look for, and -1 fails
                            // isValidIndex below, so the new list's index is not changed.
                            currentIndex = -1;
                        }
                    }

                    // Guards against -1 from a failed search so a track that vanished from the
                    // list does not set an invalid index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied into the new list so rows and the saved
                // "playerState" reflect what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds our playlist; broadcasts
     * about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isPlaylistActive()) {
            final String action = intent.getAction();

            if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);

                // The STATE extra is turned into a PlaybackState constant by name; each case sets
                // title, time, seek bar, buttons and blinking for that state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up lazily because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Stopped resets progress to 0:00, shows the play button, and stops
                        // blinking with the time left visible, since the blink may have left it
                        // hidden.
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            if (timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already shows the no-track text, so that
                        // message survives a stop.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service so the
                            // new track name appears before playback starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTimer != null) {
                            if (timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink timer; any of the
                        // other states stops it again.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the once-per-second progress updater for the
                        // new playing state.
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if (blinkTimer != null) {
                            if (timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, since row appearance depends on the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar is updated only when it has already been found; the time text is
                // set in both branches and looks its view up itself.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION",
                            0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no-track text; a non-empty title is blanked
                // while the service is stopped unless the no-track text is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
    
    private Playlist.PlaylistOrder currentOrder() {
        Playlist.PlaylistOrder playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;

        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }
    
    /**
     * -1 means the accent has not been resolved yet. It is resolved once in onCreate and later
     * passed to AppInfo.getAppName for fallback share text.
     */
    int themeAccent = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio193367_activity_title);

        // The controls stub is inflated with radio_controls; setInflatedId(-1) passes View.NO_ID,
        // so the inflated root keeps the id from its own layout, and the stub is hidden if nothing
        // was inflated.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up and wired to onClick; the null checks let layouts
        // lacking a button still work.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1) {
            themeAccent = AppInfo.getThemeId(this);
        }

        // Set when a track-info fetch was running at save time; it makes the playlist load below
        // accept a saved file of any age.
        boolean restoringTrackInfo = false;

        // The keys read here match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" spelling; a change to one side must be made on both.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put back into the title view so the title survives
                // rotation.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlay = false;

        // While the manager is already loading, no second load is started; its broadcast will
        // deliver the playlist. On a fresh start the expandable and refresh flags still have to be
        // worked out, and a running expansion gets its spinner back.
        if (Radio193367_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio193367_track_types, R.array.Radio193367_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio193367_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from its saved file; any other list is built here from
            // four parallel resource arrays: files, titles, descriptions and types.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio193367_track_types, R.array.Radio193367_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Maximum file age: 0 when the info dialog is showing or being restored, otherwise
                // 86400000 ms, which is 24 hours. Example: no dialog, so a saved file up to a day
                // old is accepted.
                long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0l : 86400000l;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, so a built list and an expanded list
                // carry one identity.
                builder.id = "Radio193367/radio_playlist_691654_270583_193367";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio193367_track_files,
                        R.array.Radio193367_track_titles,
                        R.array.Radio193367_track_descriptions,
                        R.array.Radio193367_track_types);
                
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.order = currentOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // The adapter is created here only on the non-expandable path; expandable lists
                // get theirs when PlaylistManagerReceiver receives the playlist.
                setupList();
            }
                
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Cache screen rotation from the Display used by WindowManager.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is cached once here from the default display.
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to work out the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyTheme(-1);
    }

    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no-track text to decide whether a stopped title is blanked.
     */
    private String statusText;
    /**
     * Records the text even when no title view exists yet; the view is looked up again whenever
     * onStop or playTrack has cleared the field.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and our list is the service's list; play and pause
     * are always given opposite visibility.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int bodyTextColor) {
        // -1 means no toolbar color was found, so the controls keep their background; the body
        // text color is applied either way, with -1 again falling back to the theme.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the ids looked up in onCreate, including the controls
        // stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193367_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the permission is now granted and a
        // request was pending, the flow continues to the storage permission step in
        // requestSetSound; otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super still receives every result, including ones this method handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info fetch is cancelled so its callback does not post a dialog to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent can be reached under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Share is shown as an icon action when enabled and removed otherwise; refresh is kept only
     * for lists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Having refreshItem now lets a spinner that was requested before the menu existed
            // actually start.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Goes to the base class's three-argument variant rather than the platform one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Defaults stay in effect until applyTheme computes colors from the theme or the toolbar
     * swatch.
     */
    private int textColor = 0xdfffffff, tintColor = 0xdfffffff;
    /**
     * With -1, the text color is the contrast color of the toolbar theme's color, or the old value
     * if the theme attribute is missing; any other value is used as given. The text color tints
     * the play, pause and stop icons with SRC_IN and colors the title and time texts.
     */
    private void applyTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            textColor = bodyTextColor;
        }

        tintColor = textColor;
        int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor =
                    ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, theme),
                                textColor);
        }

        // These local lookups shadow the fields of the same names, so the fields are neither read
        // nor set here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the service position, shows it, and reposts itself every 1000 ms while the service is
     * playing; once playback stops it simply is not posted again. A position of -1 means none is
     * known, so the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000l);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(this, 1000l);
                    }
                }
            }
        }
    };
    
    /**
     * Does nothing unless the service holds our list. The title is set only when the title view
     * has not yet been looked up, which is the state onStop and playTrack leave it in, so it is
     * refilled after those calls.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        // Starts the progress polling chain, which keeps itself going only while
                        // the service plays.
                        timeText.postDelayed(progressUpdater, 1000l);
                    }
                }

            } else {
                setTimeText("0:00");
            }

            // Buttons follow the service's real playing state even when no track is current.
            updatePlayControls(audioService.isPlaying());
        }
    }
    
    /**
     * Track-info fields hold the text shown by dialog 2; they are filled by showTrackInfo and
     * saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Volatile, so a value written on another thread is seen here; isNewHtml compares URLs against
     * it.
     */
    volatile String lastBadHtml;
    /**
     * gettingTrackInfo is the item whose info is being fetched, trackInfoTask the running fetch,
     * and showingTrackInfo whether dialog 2 is up.
     */
    AudioItem gettingTrackInfo;
    boolean showingTrackInfo;
    Cancelable trackInfoTask;
    
    /**
     * Dialog 2 is the track-info display built around trackInfoView; dialog 3 is the indeterminate
     * progress shown while info is fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.track_info_dialog_title);
                dlgBuilder.setView(trackInfoView);
                dlgBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dlgBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so dialog 3 is built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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

    /**
     * Dialog 2 is refilled from the track-info fields each time it is shown; dialog 3 starts the
     * fetch whose result later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled in unless the info flag is set and the view exists, which
                // guards against a dialog restored before showTrackInfo ran.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title text; the other
                        // sections below are hidden entirely when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, divider line and text, all shown with a
                    // value or all hidden without one.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // done at once, the ScrollView would not yet have its full height.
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
                break;

            case 3:
                // A final copy is taken because the callbacks below must keep referring to this
                // item even after the field is cleared.
                final AudioItem detailItem = gettingTrackInfo;
                if (detailItem != null) {
                    // Live streams fetch stream metadata, skipping the fetch for the URL recorded
                    // as bad; other items read info from a bundled asset or a remote URL.
                    if (detailItem.source.isLiveStream()) {
                        if (isNewHtml(detailItem.uri)) {
                            gettingTrackInfo = detailItem;
                            StreamMetadataTask.OnLoadListener callback =
                                    new StreamMetadataTask.OnLoadListener() {
                                        public void onLoad(ShoutcastInfo shoutcast) {
                                            // Both metadata outcomes end in showTrackInfo, the
                                            // cancelled one with empty metadata, so dialog 3 is
                                            // always replaced.
                                            showTrackInfo(detailItem, shoutcast);
                                        }

                                        public void onLoadCancelled() {
                                            showTrackInfo(detailItem, ShoutcastInfo.empty());
                                        }
                                    };
                            StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{detailItem.uri});
                        } else {
                            showTrackInfo(detailItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = detailItem;
                        RemoteTrackInfoTask.OnLoadListener callback =
                                new RemoteTrackInfoTask.OnLoadListener() {
                                    public void onLoad(TrackInfo shoutcast) {
                                        // A successful remote or asset load clears the fetch
                                        // state, then hands the result to TrackInfoListener.
                                        trackInfoTask = null;
                                        gettingTrackInfo = null;
                                        new TrackInfoListener(Radio193367.this, detailItem).onLoad(shoutcast);
                                    }

                                    public void onLoadCancelled() {
                                        showTrackInfo(detailItem, ShoutcastInfo.empty());
                                    }
                                };
                        if (detailItem.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFile = detailItem.uri;
                                // An asset path is prefixed with the playlist folder when one is
                                // set. Example: uri "a.mp3" with folder "radio" opens
                                // "radio/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFile = assetFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor assetFd =
                                        getAssets().openFd(assetFile);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(detailItem,
                                                    ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{detailItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed by a posted call
                    // instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetching item is saved only when present, so onCreate sees null and does not treat
        // the info as being restored.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current index are written every time the activity
        // leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are rechecked on restart: an expanded status triggers a new
        // expansion and a saved status reloads the file with the 86400000 ms (24 hour) age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio193367_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is still loading, when saving would
        // write an incomplete list.
        if (playlistExpandable) {
            if (!Radio193367_PlaylistManager.isBusyLoading(this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled before the cache service is unbound, since it reads that
        // service.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        
        // serviceBindRequested is reset with serviceBound so that the next onStart can bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is nulled after unregistering; onStart registers only when its field
        // is null, so the pair must stay together.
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

        // Blinking is stopped with the time left visible so it is not stuck hidden on return.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeText != null) {
                timeText.setVisibility(View.VISIBLE);
            }
        }

        // Cached views are dropped so the next title and seek-bar updates look them up again.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. The list's playback state and current index are stored too, with commit writing
     * synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private PendingTask pendingTask;
    private boolean serviceBindRequested = false;
    /**
     * serviceBindRequested stops a second bind while the first is still pending. The play intent's
     * PLAYER_TYPE extra is 3, the same value this activity writes to playerType everywhere.
     */
    private void startAudioService() {
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev270583.app691654.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever its binding is not yet connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Stream type is reread from preferences on every start so changes made elsewhere take
        // effect.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Registers for state, now-playing text, position, track-changed and error broadcasts from
        // the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null and this does nothing; onServiceConnected
        // refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and returns whether any
     * entry changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        Radio193367 activity;
        @Override
        protected final Object doInBackground(Object[] params) {

            // Two loops follow: with an audio service, entries are also fixed for queued downloads
            // and playing state; without one, only completed entries are checked.
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.areTracksCached();
                boolean autodownload = CacheSettings.isDownloadContiguous();
                boolean playlistIsActive = false;
                if (activity.audioService != null) {
                    // When our list is not the service's, AudioItem.empty() is compared against
                    // each row instead of the service's current item.
                    playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation from onStop is checked before each item so a long list
                        // stops quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean audioItemIsPlaying = audioItem.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // Reset completed items that are missing data
                                if (cacheItem.completed) {
                                    // A completed entry is reset unless caching is on and its file
                                    // exists. Example: caching turned off in settings resets every
                                    // completed entry.
                                    boolean resetCompletedItem = true;
                                    if (useCache) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                if (new File(activity.audioCacheService.getPath(key)).exists()) {
                                                    resetCompletedItem = false;
                                                }
                                            }
                                        }
                                    }
                                    if (resetCompletedItem) {
                                        dataChanged = true;
                                        activity.audioCacheService.setCompleted(key, false);
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when contiguous download
                                // is enabled and the item is downloadable and not a live stream.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on our list is set to STOPPED.
                                    if (!playlistIsActive || !audioItemIsPlaying) {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's state, marking the data changed each time.
                            if (playlistIsActive) {
                                if (audioItemIsPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(audioItem.uri, CacheItem.CacheState.STREAMING);
                                            dataChanged = true;
                                        } else {
                                            activity.audioCacheService.setState(audioItem.uri, CacheItem.CacheState.PLAYING);
                                            dataChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(audioItem.uri, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // Reset completed items that are missing data
                                if (cacheItem.completed) {
                                    boolean resetCompletedItem = true;
                                    if (useCache) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                if (new File(activity.audioCacheService.getPath(key)).exists()) {
                                                    resetCompletedItem = false;
                                                }
                                            }
                                        }
                                    }
                                    if (resetCompletedItem) {
                                        dataChanged = true;
                                        activity.audioCacheService.setCompleted(key, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task's result type is Object.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task's result is ignored, so no redraw happens after onStop.
            if (!isCancelled()) {
                boolean dataChanged = b.booleanValue();
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A request code and track index carried across permission dialogs and activity results; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Records the request, then either acts at once when storage permission is held or asks for
     * it, with a rationale dialog first when the platform suggests one. The permission answer
     * arrives in onRequestPermissionsResult under the same request code, which picks ringtone,
     * notification or alarm.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // Check if permission request message introducing reason for request
            // should be displayed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when OK
                                        // is pressed, so it must still hold the value set above.
                                        ActivityCompat.requestPermissions(Radio193367.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No custom rationale needed.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // The request code picks the RingtoneManager type, so each permission request constant
            // corresponds to one sound type.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setSoundFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setSoundFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setSoundFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Check which request we're responding to
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The index comes from the pending field, since the permission result carries
                    // only the request code.
                    setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            case R.id.share:
                // Share text is built from the service's now-playing text plus the current item's
                // shareable URI, else from the playlist's current item, else from the app name.
                // Example: title "Morning Show" with a shareable URI gives the listening_to text
                // for that title, a space, then the URI.
                String extraText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    extraText = describeItem(currentItem);
                }

                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppInfo.getAppName(this, themeAccent));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop menu item sends the service's stop action through startService, the
                    // same path as the stop button.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Playlist menu items
            case R.id.refresh:
                // Refresh saves the list position first, since the new list's adapter scrolls to
                // the saved row.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                // handled stays false for the shuffle items, so super.onOptionsItemSelected also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled= true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled= true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled= true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled= true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * progressWhenReady records a spinner requested before the refresh menu item existed;
     * needRefresh decides whether that item is kept; playlistExpandable chooses loading and
     * expanding over building from resources.
     */
    private boolean showShareAction = true;
    private boolean progressWhenReady = false;
    private boolean playlistExpandable = false;
    private boolean needRefresh = false;
    private MenuItem refreshItem;
    
    /**
     * With no menu item yet, the request is recorded so onCreateOptionsMenu can start the spinner
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a finished refresh does not start a spinner when the
     * menu is next built.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Asks the manager to load the named playlist file, accepting it only if no older than the
     * given milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long expirationMilliseconds) {
        // Create and start Intent to load playlist from a file.
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.LOAD",
                null, this, Radio193367_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193367_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliseconds);

        startService(intent);
    }

    private void savePlaylist() {
        // Create and start Intent to save the playlist.
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.SAVE",
                null, this, Radio193367_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193367_playlist.json");
        // The playlist itself is handed over through the manager's static setter before the
        // service starts, since the intent carries only the file name.
        Radio193367_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with the fixed id, order and repeat mode, plus the four
     * resource array ids to fill it from; the manager saves the result and broadcasts
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Create and start the expansion service.
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio193367_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193367/radio_playlist_691654_270583_193367";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = currentOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio193367_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193367_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193367_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193367_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193367_track_types);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193367_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * True only when both exist and the service holds a list that isSameAs ours; most playback UI
     * updates are gated on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * These flags gate the matching context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private Toast toast = null;

    /**
     * Null or empty text is ignored; one Toast instance is created and reused, with its text
     * updated each time.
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
     * The order is set on both the local and service lists and saved under PLAYLIST_MODE in a
     * shared preferences file, so it outlives this activity.
     */
    private void setPlaybackOrder(Playlist.PlaylistOrder order, String feedback) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)  {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * The service is told first, then the local list, and the mode is saved under REPEAT_MODE in
     * the same preferences file as the play order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePosition.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter myAdapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio193367);

                recyclerView.setAdapter(myAdapter);
            } else {
                PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (myAdapter != null) {
                    myAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int currentPosition = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

            // A pending play starts the first track only when the service is stopped or paused on
            // a different list, so playback on our list is not restarted.
            if (pendingPlay && playlist != null && audioService != null) {
                boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives our list to the service first, so the index sent below
                    // refers to the right list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // The play intent carries the playlist's current index, or 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service holds our list it moves tracks; otherwise only the local cursor
                // moves and the rows are redrawn, without any playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the previous track in the local playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist. Show an error message.
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the next track in the local playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist. Show an error message.
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the playlist's order, or currentOrder() when there is no
                // playlist.
                Playlist.PlaylistOrder currentOrder = playlist != null ? playlist.order : currentOrder();
                if (currentOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The starting mode is the playlist's mode, or OFF when none is known.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (pos >= 0) {
            playTrack(pos);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the playlist's index first, then sends a play intent for that position once the adapter
     * has an item there and the service is known. If the binding was lost, it binds again with the
     * same intent; otherwise it refreshes the UI at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi set the title from the service
            // again.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Each entry's item id is the track index and its group id the action, which is
                // how onContextItemSelected reads them back.
                menu.add(AUDIO_CTXGROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CTXGROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CTXGROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CTXGROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CTXGROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * The three sound request codes double as permission request codes and as the
     * pendingRequestCode value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Saves the pending request, then after OK opens the system write-settings screen for this
     * package; the result returns to onActivityResult, which continues the flow.
     */
    private void requestWriteSettings(final int request, final int position) {
        pendingRequestCode = request;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves OK and Cancel, telling them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 skips straight to the
        // base class.
        int position = item.getItemId();
        boolean handled = true;
        AudioItem selectedItem;

        if (position != -1) {
            switch (item.getGroupId()) {

                case AUDIO_CTXGROUP_PLAY: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case AUDIO_CTXGROUP_PLAYER_PLAY: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case AUDIO_CTXGROUP_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            gettingTrackInfo = selectedItem;
                            // Dialog 3's preparation starts the info fetch for the item just
                            // stored.
                            showDialog(3);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound is a two-step chain: write-settings permission first,
                        // then storage permission in requestSetSound.
                        if (canWriteSettings()) {
                            requestSetSound(RINGTONE_PERMISSION_REQUEST, position);

                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(NOTIFICATION_PERMISSION_REQUEST, position);

                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(ALARM_PERMISSION_REQUEST, position);

                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = describeItem(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeAccent));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case AUDIO_CTXGROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly, with the last argument
                                // true; otherwise a DOWNLOAD intent with AUTOPLAY true is sent to
                                // the cache service.
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Issue ACTION_DOWNLOAD to AudioCacheService
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_CACHE_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queueing differs from downloading only in passing false, both
                                // directly and as the AUTOPLAY extra.
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                // Issue ACTION_DOWNLOAD to AudioCacheService
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_CACHE_DELETE:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                // Issue ACTION_DELETE to AudioCacheService
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_PLAYER_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the service only when the chosen row is the
                        // current track of the list the service holds.
                        boolean trackIsSelected = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (trackIsSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_PLAYER_STOP:
                    if (audioService != null && playlist != null) {
                        boolean trackIsSelected = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (trackIsSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case AUDIO_CTXGROUP_PLAYER_RESET:
                    if (audioService != null && playlist != null) {
                        boolean trackIsSelected = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean refreshList = false;
                        if (trackIsSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            refreshList = true;
                        }

                        // The cached position of the row's URI is reset to 0 whether or not it is
                        // the current track, then the rows are redrawn.
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds share text from title, then album, artist and year in parentheses, then a shareable
     * URI, and wraps it in listening_to. Example: title "Jazz", album "Live", year "1999", no
     * artist gives "Jazz (Live, 1999)". Without a title, the URI is used alone.
     */
    private String describeItem(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            trackText = audioItem.title;
            if (trackText == null || trackText.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackText = audioItem.uri;
                } else {
                    trackText = "";
                }
            } else {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += albumText;
                        if (hasArtist) {
                            trackText += ", " + artistText;
                        }
                        if (hasYear) {
                            trackText += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        trackText += artistText;
                        if (hasYear) {
                            trackText += ", " + yearText;
                        }
                    } else if (hasYear) {
                        trackText += yearText;
                    }
                    trackText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private void setSoundFor(int position, int whichVolSetting) {
        // Fails with a toast when external storage is not mounted, there is no playlist, the index
        // is invalid, or the item is a live stream.
        boolean mediaMounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeName(whichVolSetting)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        if (hasTelephony() || whichVolSetting != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its outcome is broadcast back to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE",
                                    whichVolSetting);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeName(whichVolSetting)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // telephony.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private String soundTypeName(int whichVolSetting) {
        String whichName;

        switch (whichVolSetting) {
            case RingtoneManager.TYPE_RINGTONE:
                whichName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                whichName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                whichName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by this activity are accepted; any
                // other value throws.
                throw new IllegalArgumentException(
                        "Invalid type: " + whichVolSetting);
        }

        return whichName;
    }

    private boolean retainingInstance;


    /**
     * Context-menu group ids; each must be distinct so the switch in onContextItemSelected can
     * tell the actions apart.
     */
    private static final int AUDIO_CTXGROUP_RINGTONE = 1;
    private static final int AUDIO_CTXGROUP_NOTIFICATION = 2;
    private static final int AUDIO_CTXGROUP_ALARM = 3;
    private static final int AUDIO_CTXGROUP_SHARE = 4;
    private static final int AUDIO_CTXGROUP_INFO = 6;
    private static final int AUDIO_CTXGROUP_CACHE_DOWNLOAD = 11;
    private static final int AUDIO_CTXGROUP_CACHE_QUEUE_DOWNLOAD = 12;
    private static final int AUDIO_CTXGROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CTXGROUP_PLAY = 14;
    private static final int AUDIO_CTXGROUP_PLAYER_PLAY = 15;
    private static final int AUDIO_CTXGROUP_PLAYER_PAUSE = 16;
    private static final int AUDIO_CTXGROUP_PLAYER_STOP = 17;
    private static final int AUDIO_CTXGROUP_PLAYER_RESET = 18;
    private static final int AUDIO_CTXGROUP_CACHE_DELETE = 19;
    /**
     * Created with the activity, so posted work runs on the thread that built it; it defers dialog
     * changes out of dialog callbacks.
     */
    private final Handler handler = new Handler();
    
    /**
     * False for a null URL or the one stored in lastBadHtml; a false result makes a live stream
     * skip the metadata fetch and show basic info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Clears the fetch state at once, then posts the dialog swap so it runs on the handler's
     * thread even when called from a task callback.
     */
    void showTrackInfo(final AudioItem detailItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // Format the shoutcast info when present and not empty
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String streamName = shoutcastInfo.getSongTitle();
                        if (streamName.length() > 0) {
                            // The song title is appended after two line separators under the item
                            // title when the stream reports one.
                            trackInfoTitle = detailItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = detailItem.title;
                        }

                        String status = "";
                        // Any non-zero status counts as online; the four numeric lines follow,
                        // each separated by a line separator.
                        if (shoutcastInfo.status != 0) {
                            status = getString(
                                    R.string.metadata_status_online);
                        } else {
                            status = getString(
                                    R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + newLine
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + newLine
                                + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + newLine
                                + getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + newLine
                                + getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = detailItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier track do not
                    // show in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = detailItem.description;

                    // The scroll offset is reset so a new dialog opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(detailItem.uri);
                }
            });
        }
    }

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * rotation starts at -1 until onCreate reads it; blinkVisible is the visibility the next blink
     * tick applies.
     */
    private int rotation = -1;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible; it is started for the Paused
     * state and stopped, with the time forced visible, on other states and in onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
}
