/*
 * Runs a radio screen that lists a playlist, sends play, pause, stop and skip commands to a bound
 * AudioService and mirrors the player's state in a strip of buttons, title, time and seek bar. The
 * playlist is either built at once from resource arrays or obtained from
 * Radio193366_PlaylistManager through load, expand and save requests, whose answers come back as
 * broadcasts to PlaylistManagerReceiver. Player broadcasts reach AudioServiceReceiver and count
 * only while isPlayingPlaylist holds. Service bindings and the three receivers are set up in
 * onStart and released in onStop, so each service call checks for a null service first.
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
 * Acts as click listener for the play, pause and stop buttons and as row-click and context-menu
 * listener for PlaylistAdapter. Most view fields are filled lazily by findViewById on first use,
 * and onStop clears some of them so they are looked up again against the current layout.
 */
public class Radio193366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean initialized;
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether this activity can reach its parent under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker;

    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track whose info lookup is running or about to run; set before showDialog(3), cleared when a
     * lookup listener fires, when the progress dialog is cancelled, or in onDestroy. It is saved
     * under "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist
     * with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the CacheStatusUpdater started when the cache service connects; onStop cancels it so
     * its background loop stops between items.
     */
    private CacheStatusUpdater trackInfoAsyncTask;
    private Playlist playlist;
    private PendingTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private String statusText;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the spinner. Kept across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the options menu; onCreate sets it from
     * whether the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager's load and expand path; onRestart and
     * onStop act only when this is true.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoplay;
    private boolean retainingInstance;
    private Toast toast;
    private int controlColor;
    private int themedControlColor;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    int fallbackArtResId;
    /**
     * Context-menu group waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 none. It also serves as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back to the same sound type.
     */
    private int pendingPermissionRequest;

    /**
     * Track position paired with pendingPermissionRequest; both are reset to -1 together whenever
     * a permission flow ends, is refused or is cancelled.
     */
    private int pendingTrackIndex;
    private StreamType playbackSource;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart and
     * playTrack do not issue a second bind while the first is pending.
     */
    private boolean serviceBindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the blink cycle: the next tick shows the time view when true and hides it when
     * false.
     */
    private boolean blinkOn;
    /**
     * Created during construction, so it posts to the thread that builds the activity; track-info
     * results are posted through it before dialogs are changed.
     */
    private final Handler handler;
    private RepeatingTask blinkTimer;
    private int lastRotation;


    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    Cancelable trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned no info; isNewBadHtml compares
     * against it so the same stream is not queried again. Declared volatile, so a write is seen by
     * any thread that reads it afterwards, and it survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) should be on screen; cleared by that dialog's OK
     * button or cancel, and saved so a recreated activity keeps the state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    private Runnable progressUpdater;
    
    static {
        // Runs once when the class is loaded, so every instance shares the same themeChecker.
        initialized = true;
        themeChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * The int fields set to -1 here use -1 as "not set": fallbackArtResId is filled from
     * AppInfo.getThemeId in onCreate, and the two pending permission fields stay -1 until a
     * sound-type menu item is chosen.
     */
    public Radio193366() {
        super();
        this.fallbackArtResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playbackSource = StreamType.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.themedControlColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        // Each tick flips the current-time view between visible and invisible, so the time flashes
        // while playback is paused. A tick does nothing until the view has been looked up, and
        // stopBlinking restores VISIBLE so the cycle never ends on a hidden view.
        this.blinkTimer = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                if (Radio193366.this.currentTimeView != null) {
                    if (Radio193366.this.blinkOn) {
                        Radio193366.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio193366.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio193366.this.blinkOn = !Radio193366.this.blinkOn;
                }
            }
        });
        this.lastRotation = -1;
        // Reads the player's position once per run and writes it to the seek bar and time text; a
        // position of -1 shows "0:00". It reposts itself 1000 ms later only while the service
        // reports playing, so the loop ends by itself on pause or stop. The repost goes through
        // the seek bar when one is known, otherwise through the time view.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio193366.this.audioService != null) {
                    if (Radio193366.this.seekBar != null) {
                        final int currentPosition = Radio193366.this.audioService.getPosition();
                        if (currentPosition != -1) {
                            Radio193366.this.seekBar.setProgress(currentPosition);
                            Radio193366.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                        }
                        else {
                            Radio193366.this.seekBar.setProgress(currentPosition);
                            Radio193366.this.setCurrentTimeText("0:00");
                        }
                        if (Radio193366.this.audioService.isPlaying()) {
                            Radio193366.this.seekBar.postDelayed(Radio193366.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int currentPosition2 = Radio193366.this.audioService.getPosition();
                        if (currentPosition2 != -1) {
                            Radio193366.this.setCurrentTimeText(TimeFormatter.format(currentPosition2));
                        }
                        else {
                            Radio193366.this.setCurrentTimeText("0:00");
                        }
                        if (Radio193366.this.audioService.isPlaying()) {
                            Radio193366.this.currentTimeView.postDelayed(Radio193366.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * The pause button is shown only when playing is true and the service's playlist is this
     * activity's; otherwise the play button shows. For example, when the service plays another
     * screen's playlist, this screen still shows play even though audio is running. Button
     * references are looked up on first use.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean showPause = false;
        final boolean playingHere = playing && this.isPlayingPlaylist();
        if (playingHere) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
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
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * Does nothing unless the service exists and plays this playlist. When the service has a
     * current track it refreshes the time text from getPosition and, while playing, starts the
     * one-second progressUpdater loop; without a track the time is reset to "0:00". The play and
     * pause buttons are updated in both cases.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is reloaded from the service only while no title view is cached;
                // playTrack and onStop clear that reference so the next call here fetches the new
                // now-playing text, and setTrackTitle looks the view up again.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Reuses one Toast instance, so a new message replaces the one on screen instead of queuing
     * behind it. Null or empty messages are ignored.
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

    /**
     * The text is kept in statusText even when the view is not found yet; statusText is saved
     * across recreation and compared with the no_track string by the player receiver.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The gate for most of the UI's reaction to the player: true only when both the service and
     * the local playlist exist and the service's playlist is the same as this one according to
     * Playlist.isSameAs.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * When the options menu has not been created yet there is no refreshItem, so the request is
     * remembered in progressWhenReady and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu will not start a spinner that
     * is no longer wanted.
     */
    void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Acts only when the time view has been looked up; without that reference the blink timer
     * keeps running.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on first use, then sets it and the time text to the start, as the
     * Stopped state requires.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and a file exists at the
     * path the cache service maps that uri to.
     */
    private boolean hasCachedFile(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    // Keeps the current track and player state when the service already plays an equivalent playlist.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Trace: when the service's playlist matches the current local one, only the player state
        // is copied. Otherwise the new playlist must be the same as the service's, or nothing
        // happens at all. The service's current index is reused when the item at that index in the
        // new playlist is the service's current item; otherwise the item is searched for, first as
        // an item and then by uri.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 playing item X, but the new playlist
                    // holds X at index 2. The item at index 4 differs, indexOf finds 2, and the
                    // new playlist's current index becomes 2. If neither search finds X, index
                    // stays -1, fails isValidIndex, and the new playlist keeps its own current
                    // index.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state into the new playlist so list rows show the same
                // playing, paused or stopped state as the service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached whenever the service exists and newPlaylist is non-null, unless the early
            // return fired; with no service playlist the new one is simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void startPlaylistExpansion() {
        // Asks the playlist manager service to expand the track resource arrays into a playlist
        // and save it to the named JSON file afterwards. The result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which stops the spinner
        // started at the end of this method.
        final Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio193366_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio193366/radio_playlist_691654_270583_193366";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.order = this.getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The empty playlist built here is placed in the manager's static slot before the service
        // starts, so the expansion works on an object carrying this id, order, repeat mode and
        // owner class.
        Radio193366_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193366_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193366_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193366_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193366_track_types);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193366_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the current playlist, so the
     * list keeps its adapter across playlist reloads. The scroll position is then restored from
     * the "listIndex" value that savePlaybackState writes to this activity's private preferences.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio193366));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autoplay starts track 0 only when the service is stopped, or is paused on
            // a different playlist; when the service is already playing, or paused on this
            // playlist, nothing starts. The flag is cleared whether or not playback began.
            if (this.pendingAutoplay && this.playlist != null && this.audioService != null) {
                final boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrack(0);
                }
                this.pendingAutoplay = false;
            }
        }
    }

    /**
     * Supplies the order for playlists built in startPlaylistExpansion and onCreate, for playlists
     * delivered by the manager, and for the shuffle toggle when no playlist exists yet.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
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

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's private preferences. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor to index, then asks the service to play that index with autoplay
     * off. The item is read through the adapter, so recyclerView must already exist (onCreate sets
     * it). When the index gives no item or no service is attached, only the cursor moves.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        if (this.recyclerView.getAdapter() != null) {
            item = (AudioItem)((PlaylistAdapter)this.recyclerView.getAdapter()).getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi reload the now-playing text
            // for the new track.
            this.trackTitleView = null;
            // The service object can be present while serviceBound is false, after
            // onServiceDisconnected; in that case a new bind is requested and the UI refresh waits
            // for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps the sound types used with SetRingtoneService to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other value throws IllegalArgumentException, so
     * callers must pass one of these three.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks the manager to
     * write it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.SAVE", null, this, Radio193366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193366_playlist.json");
        Radio193366_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds share text from the item's tags, then wraps it in the listening_to string. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with a shareable
     * uri, a space and the uri follow. Without a title the raw uri is used, or an empty string
     * when the uri is null or empty, and a null item also gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty, and the parts are joined with ", " in that fixed order, skipping the
                // empty ones.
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
                    }
                    else if (hasAlbum) {
                        withTags = withTags + album;
                        if (hasYear) {
                            withTags = withTags + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withTags += year;
                    }
                    text = withTags + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                text = "";
                if (audioItem.uri != null) {
                    text = "";
                    if (audioItem.uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Applies the order to the local playlist and, when one is attached, the service's playlist,
     * then saves it as "PLAYLIST_MODE". The message is toasted only when non-empty; menu callers
     * pass null for a silent change.
     */
    private void setPlaylistOrder(final Playlist.PlaylistOrder order, final String message) {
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
        // Uses a named preferences file rather than getPreferences, so this setting is stored
        // apart from the per-activity "listIndex" and track values.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on both the service and the local playlist and persists it as
     * "REPEAT_MODE" in the same named preferences file as the playlist order.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Returns "radio_event": the lowercased "Radio" followed by "_event".
     */
    private static String getEventName() {
        final String lowerCase = "Radio".toLowerCase();
        return lowerCase + "_event";
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the method answers true there;
     * from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Both the OK and Cancel buttons report to the same listener, which tells them apart by its
     * which argument; a back-press or outside tap goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Treats a missing TelephonyManager as available; otherwise a phone type of 0,
     * TelephonyManager.PHONE_TYPE_NONE, means the device has no phone radio. Setting a ringtone is
     * refused on such devices.
     */
    private boolean isCellularAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Records which sound type and track are waiting, then explains the need for the
     * write-settings grant. OK opens the system write-settings screen for this package; Cancel or
     * dismissal clears both pending values, so a later onActivityResult has nothing to resume.
     */
    private void handleWriteSettingsPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                        // Request code 50 is the one onActivityResult checks; on return it
                        // rechecks canWriteSettings and continues into handleStoragePermission.
                        Radio193366.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio193366.this.pendingPermissionRequest = -1;
                        Radio193366.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio193366.this.pendingPermissionRequest = -1;
                Radio193366.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Each failure path shows a long toast instead of throwing: no mounted external storage, no
     * playlist, no item at index, a live stream, or a ringtone on a device without a phone radio.
     * Only a stored track of an accepted type is passed to SetRingtoneService with the playlist
     * folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.isCellularAvailable() || type != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A lookup is worth running only for a non-null uri that differs from the last stream that
     * returned no info, so a second request for that same stream is answered without a network
     * call.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Called from the stream metadata listener. It clears the lookup fields at once, then posts
     * the dialog work to the handler, so dialogs are changed on the handler's thread. The posted
     * code closes the progress dialog (id 3), fills the track info fields and opens the info
     * dialog (id 2).
     */
    void showTrackInfo(final AudioItem pendingTrackInfoItem, final ShoutcastInfo trackInfoShoutcast) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio193366.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference; onPrepareDialog passes that
                    // instance when a stream is not queried again, and then only the item's title
                    // is shown with no stream section.
                    if (trackInfoShoutcast != null && trackInfoShoutcast != ShoutcastInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (trackInfoShoutcast.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune"; an empty song title leaves just
                            // "Station".
                            Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title + property + property + trackInfoShoutcast.getSongTitle();
                        }
                        else {
                            Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                        }
                        // Builds the stream section line by line: online or offline from the
                        // status, then current and unique listeners, peak listeners, max listeners
                        // and bitrate, each joined by the platform line separator.
                        Radio193366.this.trackInfoShoutcast = (trackInfoShoutcast.status != 0 ? Radio193366.this.getString(R.string.metadata_status_online) : Radio193366.this.getString(R.string.metadata_status_offline)) + property + Radio193366.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfoShoutcast.currentListeners, trackInfoShoutcast.uniqueListeners }) + property + Radio193366.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfoShoutcast.peakListeners }) + property + Radio193366.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfoShoutcast.maxListeners }) + property + Radio193366.this.getString(R.string.metadata_bitrate, new Object[] { trackInfoShoutcast.bitrate });
                    }
                    else {
                        Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                        Radio193366.this.trackInfoShoutcast = "";
                    }
                    Radio193366.this.trackInfoArtist = "";
                    Radio193366.this.trackInfoAlbum = "";
                    Radio193366.this.trackInfoYear = "";
                    Radio193366.this.trackInfoDescription = pendingTrackInfoItem.description;
                    Radio193366.this.trackInfoScrollY = 0;
                    Radio193366.this.showingTrackInfo = true;
                    Radio193366.this.showDialog(2);
                    Radio193366.this.isNewBadHtml(pendingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * A control color of -1 means none was supplied, and a contrast color is taken from the
     * toolbar theme when that attribute resolves. The result tints the play, pause and stop icons
     * with SRC_IN, which keeps each icon's shape and replaces its colors, and colors the title and
     * time texts.
     */
    private void applyToolbarColors(final int controlColor) {
        if (controlColor == -1) {
            final int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.controlColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        }
        else {
            this.controlColor = controlColor;
        }
        // themedControlColor starts equal to controlColor and is replaced by an overlay of the
        // toolbar theme color only when the toolbar theme attribute resolves.
        this.themedControlColor = this.controlColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.themedControlColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, toolbarThemeResId), this.controlColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.controlColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio193366_activity_title);
    }


    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override protected boolean isToolbarEnabled() {
        return true;
    }


    @Override protected boolean isDetailActivity() {
        return false;
    }


    @Override protected boolean isParentReachable() {
        // Delegates to the shared themeChecker with the "material" key.
        return Radio193366.themeChecker.isReachable(this, "material");
    }


    @Override public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }


    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they just move the local cursor and redraw rows, so the next play starts from
     * there. Shuffle toggles the order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always replaces the service's playlist with this one, even when the
                    // service was playing another screen's playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Without a local playlist the current order comes from getPlaylistOrder;
                // SEQUENTIAL switches to SHUFFLE, and any other order switches back to SEQUENTIAL.
                if ((this.playlist != null ? this.playlist.order : this.getPlaylistOrder()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item's group id selects the action and its item id carries the track position, as
     * onCreateTrackContextMenu adds them. handled starts true, so a known group counts as handled
     * even when its feature flag is off and nothing happens; only unknown groups and item id -1 go
     * to the base class.
     */
    @Override public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            handled = super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                // Groups 1 to 3 each check the write-settings grant first; once it is held the
                // flow moves to the storage permission, and only then does setAsRingtone run.
                // Without the grant, the request is parked until onActivityResult.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, itemId);
                            break;
                        }
                        this.handleWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, itemId);
                            break;
                        }
                        this.handleWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, itemId);
                            break;
                        }
                        this.handleWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                // Builds a plain-text ACTION_SEND intent for the chosen track; if
                // buildNowPlayingText comes back empty, the app name wrapped in listening_to is
                // shared instead.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText;
                                if ((shareText = this.buildNowPlayingText(item)).length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackArtResId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                // Groups 11 and 12 start a download of a downloadable, non-live item, with
                // autoplay true for 11 and false for 12. A connected cache service is called
                // directly; otherwise the same request goes to AudioCacheService as a DOWNLOAD
                // intent with the matching AUTOPLAY extra.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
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
                    break;
                }
                // Cancelling needs a connected cache service; without one the choice does nothing.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when the cache service is connected, otherwise
                // through a DELETE intent to AudioCacheService.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Stop acts only when the chosen row is the current track of the playlist the
                // service is playing; for any other row nothing happens.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // For the service's current track, the player rewinds and the cached position is
                // reset to 0; for any other track only the cached position is reset, which needs
                // the cache service. Rows are redrawn only when a reset took place.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean positionReset = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.rewind();
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            }
                            positionReset = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Pause follows the same rule as stop: only the current track of the playlist the
                // service is playing.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Groups 15 and 14 both start playback of the chosen row through playTrack.
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Stores the item and opens the progress dialog (id 3); onPrepareDialog for that
                // id reads pendingTrackInfoItem and starts the lookup.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Registered in onStart for the player's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes this screen's controls.
            if (Radio193366.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws NullPointerException for a missing extra and IllegalArgumentException
                    // for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing: {
                            if (Radio193366.this.audioService != null) {
                                Radio193366.this.setTrackTitle(Radio193366.this.audioService.getNowPlayingText());
                            }
                            Radio193366.this.updatePlayButtons(true);
                            Radio193366.this.stopBlinking();
                            if (Radio193366.this.seekBar != null) {
                                Radio193366.this.seekBar.setProgress(0);
                            }
                            Radio193366.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Radio193366.this.resetProgress();
                            Radio193366.this.updatePlayButtons(false);
                            Radio193366.this.stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (Radio193366.this.statusText != null && !Radio193366.this.statusText.equals(Radio193366.this.getString(R.string.no_track))) {
                                Radio193366.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Radio193366.this.updateNowPlayingUi();
                            Radio193366.this.updatePlayButtons(true);
                            Radio193366.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Radio193366.this.updatePlayButtons(false);
                            // While paused the time display flashes; the Preparing, Stopped and
                            // Playing states stop the flashing and leave the time visible.
                            Radio193366.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // After any state change all rows are redrawn so the row of the current track
                    // reflects the new state.
                    final RecyclerView.Adapter adapter = Radio193366.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent, which resets the seek bar and
                    // shows the formatted zero position.
                    if (Radio193366.this.seekBar != null) {
                        final int intExtra2 = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        Radio193366.this.seekBar.setProgress(intExtra2);
                        Radio193366.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                    }
                    else {
                        Radio193366.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0)));
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the player is stopped and the title shows
                    // something other than no_track, the new text is replaced by an empty string,
                    // as in the Stopped case above.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = Radio193366.this.getString(R.string.no_track);
                    }
                    else if (Radio193366.this.audioService != null && Radio193366.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio193366.this.statusText != null && !Radio193366.this.statusText.equals(Radio193366.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                    Radio193366.this.setTrackTitle(stringExtra2);
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    // A non-null error message is shown in the title line; a missing message
                    // leaves the title unchanged.
                    final String stringExtra3 = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        Radio193366.this.setTrackTitle(stringExtra3);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Runs off the UI thread to bring the cache service's per-track records in line with the files
     * on disk and the player's state. The loop checks isCancelled before each item, so cancel from
     * onStop ends it between items. The result tells whether any record changed, and only then are
     * the rows redrawn.
     */
    final class CacheStatusUpdater extends AsyncTask {
        Radio193366 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            // Without a playlist or a connected cache service there is nothing to check and the
            // result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.areTracksCached();
                final boolean autoDownload = CacheSettings.isDownloadContiguous();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The player's current item is looked up only when the service plays this
                    // playlist; otherwise an empty item stands in and isCurrentItem is used only
                    // together with isCurrentPlaylist below.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record marked completed is unmarked when caching is disabled
                                // or the cached file no longer exists, so the list does not show a
                                // download that cannot be played.
                                if (cacheItem.completed && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable, non-live item is
                                // started here. Starting a download does not set changed, so this
                                // alone does not redraw the list.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A record still marked playing or streaming is set to stopped
                                    // when it is not the track the player is on.
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; in any other player state its
                            // record is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player service, only the completed-file check runs; play states are
                    // left untouched.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).completed && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object object) {
            // A cancelled task skips the redraw even when records changed, and so does a missing
            // list view.
            final Boolean result = (Boolean)object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers; registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: the service is re-pointed afterwards
                // only if it had no playlist, or had the same playlist as the one this screen
                // showed before the load.
                final boolean setTrack = Radio193366.this.audioService != null && (Radio193366.this.audioService.getPlaylist() == null || Radio193366.this.audioService.getPlaylist().isSameAs(Radio193366.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistOrder = Radio193366.this.getPlaylistOrder();
                final Playlist loadedPlaylist = Radio193366_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio193366.this.playlist = loadedPlaylist;
                    // A loaded playlist always gets repeat OFF and the order from
                    // getPlaylistOrder, whatever was stored in the file.
                    Radio193366.this.playlist.repeatMode = repeatMode;
                    Radio193366.this.playlist.order = playlistOrder;
                    Radio193366.this.syncWithServicePlaylist(Radio193366.this.playlist);
                    Radio193366.this.refreshPlaylistView();
                    // The freshly loaded playlist is written back through the manager right away,
                    // after it has been synced with the service and shown.
                    Radio193366.this.savePlaylistFile();
                    if (setTrack) {
                        Radio193366.this.audioService.setPlaylist(Radio193366.this.playlist);
                        Radio193366.this.audioService.playerType = 3;
                    }
                    Radio193366.this.updateNowPlayingUi();
                    // Starts the flashing time display when the service is paused on this
                    // playlist.
                    if (Radio193366.this.audioService != null && Radio193366.this.isPlayingPlaylist() && Radio193366.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio193366.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, expansion from the resource arrays
                // starts instead, and its answer comes back here as PLAYLIST_EXPANDED.
                Radio193366.this.startPlaylistExpansion();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without an immediate save, since the expansion
                // request already asked the manager to save after expanding. The spinner stops
                // even when no playlist was delivered.
                final boolean setTrack = Radio193366.this.audioService != null && (Radio193366.this.audioService.getPlaylist() == null || Radio193366.this.audioService.getPlaylist().isSameAs(Radio193366.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistOrder = Radio193366.this.getPlaylistOrder();
                final Playlist loadedPlaylist = Radio193366_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio193366.this.playlist = loadedPlaylist;
                    Radio193366.this.playlist.repeatMode = repeatMode;
                    Radio193366.this.playlist.order = playlistOrder;
                    Radio193366.this.syncWithServicePlaylist(Radio193366.this.playlist);
                    Radio193366.this.refreshPlaylistView();
                    if (setTrack) {
                        Radio193366.this.audioService.setPlaylist(Radio193366.this.playlist);
                        Radio193366.this.audioService.playerType = 3;
                    }
                }
                Radio193366.this.stopRefreshSpinner();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only an ERROR_EXPANDING status stops the spinner; other statuses are
                    // ignored, and a missing status extra is skipped before valueOf is reached.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Radio193366.this.stopRefreshSpinner();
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


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when refreshNeeded is set, and a spinner requested before the menu existed
     * is started now.
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always appears as an action button
                // instead of in the overflow menu.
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
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unlike the repeat items, the shuffle items leave handled false, so after changing the order
     * they still pass to the base class.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Shows the no_current_track message for every press, whatever the player is doing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            // Saves the list position first, so refreshPlaylistView can restore it after the
            // re-expanded playlist arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.startPlaylistExpansion();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                String shareText;
                // Prefers the player's now-playing text unless it is empty or equal to no_track,
                // then appends the current item's uri when it is shareable. Without a player
                // track, the playlist's current item is described through buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // When neither source yields text, the app name wrapped in listening_to is shared.
                if (nowPlayingText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackArtResId));
                }
                else {
                    shareText = nowPlayingText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        // Items not handled here, and the shuffle items that leave handled false, go on to the base
        // class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Inflates the controls and wires the buttons and list, restores track-info and menu state
     * from the bundle, then obtains the playlist in one of three ways: through the manager for
     * expandable playlists, directly from resource arrays otherwise, or by waiting for a manager
     * job that is already running.
     */
    @Override public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Radio193366_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // fallbackArtResId is -1 only on first creation; AppInfo.getThemeId fills it, and it is
        // later passed to AppInfo.getAppName for share text.
        if (this.fallbackArtResId == -1) {
            this.fallbackArtResId = AppInfo.getThemeId(this);
        }
        int lookupPending = 0;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A restored pending item marks an unfinished lookup, which changes the max age passed
            // to loadPlaylist below.
            if (this.pendingTrackInfoItem != null) {
                lookupPending = 1;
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
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoplay = false;
        // A manager job already loading or expanding means its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Radio193366_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio193366_track_types, R.array.Radio193366_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // The load asks for a max age of 0 while a track-info dialog is showing or a
                // lookup was pending, and 86400000 ms, 24 hours, otherwise.
                if (this.showingTrackInfo || lookupPending != 0) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without any manager round trip.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio193366/radio_playlist_691654_270583_193366";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio193366_track_files, R.array.Radio193366_track_titles, R.array.Radio193366_track_descriptions, R.array.Radio193366_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.order = this.getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start, expandability is computed here because no saved value exists;
            // after recreation the bundle has already restored it. The spinner resumes only when
            // the running job is an expansion.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio193366_track_types, R.array.Radio193366_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio193366_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Routes hardware volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current rotation is recorded for later comparison; "window" is the window manager
        // service.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * A toolbar color of -1 leaves the controls background as it is. textColor is passed on as the
     * control color, with -1 again meaning the theme color.
     */
    @Override protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs even when toolbarColor is -1, so the controls are always recolored for the new
        // swatch.
        this.applyToolbarColors(textColor);
    }

    /**
     * Builds the long-press menu only for a valid position. Each entry uses its group id for the
     * action and the position as item id, which onContextItemSelected reads back. The ringtone
     * entry also needs a phone radio, and the info entry is added only when the item exists.
     */
    @Override public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isCellularAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant is now held and both
     * pending values are still set, the storage permission step follows; if not, both pending
     * values are cleared. The base class sees every result.
     */
    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending sound type and track, then proceeds only once WRITE_EXTERNAL_STORAGE is
     * granted: it shows a rationale dialog when the platform asks for one, requests the permission
     * directly otherwise, or acts at once if it is already granted.
     */
    private void handleStoragePermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Radio193366.this.pendingPermissionRequest = -1;
                                Radio193366.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                // which -1 is DialogInterface.BUTTON_POSITIVE and -2
                                // BUTTON_NEGATIVE; only the positive button requests the
                                // permission, using the pending group as request code.
                                ActivityCompat.requestPermissions(Radio193366.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio193366.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Radio193366.this.pendingPermissionRequest = -1;
                                Radio193366.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio193366.this.pendingPermissionRequest = -1;
                        Radio193366.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            }
        }
        else {
            // Maps menu groups to sound types: group 3, alarm, becomes type 4, the value
            // getSoundTypeName expects. Both pending values are cleared once the action has run.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setAsRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }



    /**
     * Every key written here is read back under the same name in onCreate, including
     * "LastBad7Html", so a renamed key would silently lose its value after recreation.
     */
    @Override public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is saved only while the track-info dialog is showing and its view
        // exists; otherwise the bundle keeps no scroll entry and onCreate reads 0.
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Coming back to an expandable playlist, the manager's stored status decides the next step:
     * EXPANDED triggers a new expansion, SAVED reloads the file with the 24-hour max age, and any
     * other status leaves the playlist alone.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio193366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the three receivers; each guard skips work
     * already done, matching the cleanup in onStop.
     */
    @Override protected void onStart() {
        super.onStart();
        // The default play mode is read again on every start, so a preference change takes effect
        // on return.
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // The bind intent carries the START action and player type 3; onServiceConnected completes
        // the handshake and sets serviceBound.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly one instance.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls right away; when the service is not bound yet this does nothing,
        // and onServiceConnected repeats it.
        this.updateNowPlayingUi();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager path and no manager job is
        // already saving or expanding.
        if (this.playlistExpandable && !Radio193366_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.trackInfoAsyncTask != null) {
            this.trackInfoAsyncTask.cancel(true);
            this.trackInfoAsyncTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Ends the flashing, drops cached title and seek bar references so they are looked up
        // again, and stops the spinner, which also clears any deferred spinner request.
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Cancels a running track-info lookup so its listener does not post results after the activity
     * is gone; the service reference is dropped too.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a lookup;
     * any other id goes to the base class. Both are filled in by onPrepareDialog.
     */
    @Override protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // The inflated view is kept in trackInfoView, since onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int id) {
                        Radio193366.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio193366.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears the pending item,
                // but only while a lookup task is still stored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio193366.this.trackInfoTask != null) {
                            Radio193366.this.trackInfoTask.cancel(true);
                            Radio193366.this.trackInfoTask = null;
                            Radio193366.this.pendingTrackInfoItem = null;
                            Radio193366.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, each section of title, artist, album, year, stream info and description is
     * filled when its text is non-empty and otherwise hidden with its heading and divider. For
     * dialog 3 the lookup for pendingTrackInfoItem starts, and every outcome ends by closing
     * dialog 3 and showing dialog 2.
     */
    @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of leaving the
                    // field blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout would be limited to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio193366.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams are queried for stream metadata, other tracks for tag info, either from
            // the APK's assets or from their uri; without a pending item the progress dialog is
            // just closed.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.source.isLiveStream()) {
                    // A stream that last returned no info is not queried again: an empty
                    // ShoutcastInfo is passed instead, so only the item's title is shown.
                    if (this.isNewBadHtml(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final StreamMetadataTask.OnLoadListener listener = new StreamMetadataTask.OnLoadListener() {
                            public final void onLoad(final ShoutcastInfo info) {
                                Radio193366.this.trackInfoTask = null;
                                Radio193366.this.pendingTrackInfoItem = null;
                                // Three outcomes: info present shows the stream details; no info
                                // with a uri records that uri as the last bad one and shows
                                // invalid_data_received; no info and no uri shows
                                // unable_to_get_track_info.
                                final String html = pendingTrackInfoItem.uri;
                                if (info != null) {
                                    Radio193366.this.showTrackInfo(pendingTrackInfoItem, info);
                                }
                                else if (html != null) {
                                    Radio193366.this.lastBadHtml = html;
                                    if (Radio193366.this.handler != null) {
                                        Radio193366.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Radio193366.this.removeDialog(3);
                                                Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                                                Radio193366.this.trackInfoArtist = "";
                                                Radio193366.this.trackInfoAlbum = "";
                                                Radio193366.this.trackInfoYear = "";
                                                Radio193366.this.trackInfoShoutcast = "";
                                                Radio193366.this.trackInfoDescription = Radio193366.this.getString(R.string.invalid_data_received);
                                                Radio193366.this.trackInfoScrollY = 0;
                                                Radio193366.this.showingTrackInfo = true;
                                                Radio193366.this.showDialog(2);
                                            }
                                        });
                                    }
                                }
                                else if (Radio193366.this.handler != null) {
                                    Radio193366.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio193366.this.removeDialog(3);
                                            Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                                            Radio193366.this.trackInfoArtist = "";
                                            Radio193366.this.trackInfoAlbum = "";
                                            Radio193366.this.trackInfoYear = "";
                                            Radio193366.this.trackInfoShoutcast = "";
                                            Radio193366.this.trackInfoDescription = Radio193366.this.getString(R.string.unable_to_get_track_info);
                                            Radio193366.this.trackInfoScrollY = 0;
                                            Radio193366.this.showingTrackInfo = true;
                                            Radio193366.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final RemoteTrackInfoTask.OnLoadListener listener = new RemoteTrackInfoTask.OnLoadListener() {
                        public final void onLoad(final TrackInfo info) {
                            Radio193366.this.trackInfoTask = null;
                            Radio193366.this.pendingTrackInfoItem = null;
                            final String html = pendingTrackInfoItem.uri;
                            if (info != null) {
                                final String infoTitle = info.title;
                                final String infoArtist = info.artist;
                                final String infoAlbum = info.album;
                                final String infoYear = info.year;
                                // Title rules: with no tag title, the item title is used, or the
                                // uri when the item has none. Example: item title "Track 1" and
                                // tag title "Intro" give "Track 1", two line separators, "Intro";
                                // with no item title the result is "Intro", one separator, then
                                // the uri.
                                if (infoTitle == null || infoTitle.length() <= 0) {
                                    if (pendingTrackInfoItem.title != null && pendingTrackInfoItem.title.length() > 0) {
                                        Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                                    }
                                    else {
                                        Radio193366.this.trackInfoTitle = pendingTrackInfoItem.uri;
                                    }
                                }
                                else {
                                    final String property = System.getProperty("line.separator");
                                    if (pendingTrackInfoItem.title != null && pendingTrackInfoItem.title.length() > 0) {
                                        Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title + property + property + infoTitle;
                                    }
                                    else {
                                        Radio193366.this.trackInfoTitle = infoTitle + property + pendingTrackInfoItem.uri;
                                    }
                                }
                                Radio193366.this.trackInfoArtist = infoArtist;
                                Radio193366.this.trackInfoAlbum = infoAlbum;
                                Radio193366.this.trackInfoYear = infoYear;
                                Radio193366.this.trackInfoShoutcast = "";
                                Radio193366.this.trackInfoDescription = pendingTrackInfoItem.description;
                                Radio193366.this.trackInfoScrollY = 0;
                                Radio193366.this.showingTrackInfo = true;
                                Radio193366.this.removeDialog(3);
                                Radio193366.this.showDialog(2);
                            }
                            else if (html != null) {
                                // A failed tag lookup with a uri also sets lastBadHtml, but only
                                // stream lookups consult it, through isNewBadHtml.
                                Radio193366.this.lastBadHtml = html;
                                if (Radio193366.this.handler != null) {
                                    Radio193366.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio193366.this.removeDialog(3);
                                            Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                                            Radio193366.this.trackInfoArtist = "";
                                            Radio193366.this.trackInfoAlbum = "";
                                            Radio193366.this.trackInfoYear = "";
                                            Radio193366.this.trackInfoShoutcast = "";
                                            Radio193366.this.trackInfoDescription = Radio193366.this.getString(R.string.no_track_info_available);
                                            Radio193366.this.trackInfoScrollY = 0;
                                            Radio193366.this.showingTrackInfo = true;
                                            Radio193366.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                            else if (Radio193366.this.handler != null) {
                                Radio193366.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio193366.this.removeDialog(3);
                                        Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                                        Radio193366.this.trackInfoArtist = "";
                                        Radio193366.this.trackInfoAlbum = "";
                                        Radio193366.this.trackInfoYear = "";
                                        Radio193366.this.trackInfoShoutcast = "";
                                        Radio193366.this.trackInfoDescription = Radio193366.this.getString(R.string.unable_to_get_track_info);
                                        Radio193366.this.trackInfoScrollY = 0;
                                        Radio193366.this.showingTrackInfo = true;
                                        Radio193366.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                        this.trackInfoTask = assetInfoLoader;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set and non-empty; "clip.mp3" in folder "music" opens
                            // "music/clip.mp3", and otherwise the uri is used as is.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            // openFd throws IOException when the asset cannot be opened, and the
                            // same unable_to_get_track_info dialog is shown as for a failed
                            // lookup.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio193366.this.removeDialog(3);
                                        Radio193366.this.trackInfoTitle = pendingTrackInfoItem.title;
                                        Radio193366.this.trackInfoArtist = "";
                                        Radio193366.this.trackInfoAlbum = "";
                                        Radio193366.this.trackInfoYear = "";
                                        Radio193366.this.trackInfoShoutcast = "";
                                        Radio193366.this.trackInfoDescription = Radio193366.this.getString(R.string.unable_to_get_track_info);
                                        Radio193366.this.trackInfoScrollY = 0;
                                        Radio193366.this.showingTrackInfo = true;
                                        Radio193366.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Tracks that are not assets are read from their uri by a
                        // RemoteTrackInfoTask, which reports through the same listener.
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio193366.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The request codes are the pending menu groups 1 to 3, so the answer maps back to types 1, 2
     * and 4. An empty grantResults array, as when the request is interrupted, does nothing, and
     * both pending values are cleared in every case.
     */
    @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to read the stored playlist file, passing maxAge in milliseconds; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * expansion.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.LOAD", null, this, Radio193366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193366_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Once bound, the controls are refreshed and the flashing starts if the service is paused on
     * this playlist. The service and this screen then settle on one playlist object, and a pending
     * autoplay starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio193366.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Radio193366.this.serviceBound = true;
            Radio193366.this.updateNowPlayingUi();
            if (Radio193366.this.audioService != null && Radio193366.this.isPlayingPlaylist() && Radio193366.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio193366.this.startBlinking();
            }
            if (Radio193366.this.playlist != null && Radio193366.this.audioService != null) {
                final Playlist servicePlaylist = Radio193366.this.audioService.getPlaylist();
                // When the service holds a non-empty playlist that is the same as this one, this
                // screen adopts the service's instance, so cursor and play state are shared by one
                // object. A non-empty but different service playlist is left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio193366.this.playlist.isSameAs(servicePlaylist)) {
                        Radio193366.this.playlist = servicePlaylist;
                        Radio193366.this.audioService.playerType = 3;
                        Radio193366.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio193366.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one receives this screen's playlist,
                    // with autoplay off.
                    Radio193366.this.audioService.setPlaylist(Radio193366.this.playlist);
                    Radio193366.this.audioService.playerType = 3;
                    Radio193366.this.audioService.setAutoPlay(false);
                }
                if (Radio193366.this.pendingAutoplay) {
                    Radio193366.this.playTrack(0);
                    Radio193366.this.pendingAutoplay = false;
                }
            }
        }
        
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy,
        // and playTrack rebinds when it sees the flag false.
        @Override public final void onServiceDisconnected(final ComponentName componentName) {
            Radio193366.this.serviceBound = false;
        }
    };


    /**
     * Once connected, the cache service loads this screen's cache file, and a CacheStatusUpdater
     * then reconciles the cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio193366.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Radio193366.this.cacheBound = true;
            Radio193366.this.cacheService.requestCache("Radio193366_cache.dat");
            // The updater is stored in trackInfoAsyncTask so onStop can cancel it; it reads
            // playlist, cacheService and audioService through the activity reference set just
            // below.
            Radio193366.this.trackInfoAsyncTask = new CacheStatusUpdater();
            Radio193366.this.trackInfoAsyncTask.activity = Radio193366.this;
            Radio193366.this.trackInfoAsyncTask.execute();
        }

        // Clears the bound flag so the next onStart binds again.
        @Override public final void onServiceDisconnected(final ComponentName componentName) {
            Radio193366.this.cacheBound = false;
            Radio193366.this.cacheTask = null;
        }
    };
}
