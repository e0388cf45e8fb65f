/*
 * Shows one radio playlist as a list with play, pause and stop controls, plays it through a bound
 * AudioService, and keeps per-track cache states current through a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays or, when it is expandable, has the
 * Radio193369_PlaylistManager service load, expand and save it; PlaylistManagerReceiver turns that
 * service's broadcasts into a new playlist shared with the audio service. onStart binds both
 * services and registers three receivers, and onStop undoes each step. UI updates from the audio
 * service apply only while isPlayingThisPlaylist holds, and context-menu choices carry the action
 * as group id and the track position as item id.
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
import java.util.Map;

public class Radio193369 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Created in onCreate, but it gets its adapter only on the first refreshList call, so every
     * getAdapter() use below must allow for null before a playlist is shown.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    @SuppressWarnings("unused")
    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    @SuppressWarnings("StaticNonFinalField")
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * Holds the last real toolbar swatch from onToolbarSwatchReady, which skips the -1 case; it is
     * painted behind the control footer.
     */
    private int toolbarSwatch;
    /**
     * -1 marks it as unset until onCreate fills it from AppInfo.getThemeId; the share paths pass
     * it to AppInfo.getAppName when they fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Texts shown by the track-info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * saves them and onCreate restores them, so a rotated dialog shows the same content.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Request code of the ringtone step in progress: 1 ringtone, 2 notification sound, 3 alarm
     * sound; -1 means none. It is reset to -1 after every outcome, whether granted, refused or
     * cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending ringtone request applies to, or -1. It is paired with
     * pendingPermissionRequest, and both are set and cleared together.
     */
    private int pendingPermissionType = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the bundle and shown again in onCreate.
     */
    private String statusText;
    /**
     * needRefresh decides whether the refresh menu item is kept. startProgressWhenReady records a
     * spinner request made before that menu item existed, and onCreateOptionsMenu honours it
     * later.
     */
    private boolean retainingInstance, needRefresh, startProgressWhenReady;
    /**
     * When true, the first track is played as soon as both the list and the service are ready.
     * refreshList and the service connection each clear it after acting.
     */
    private boolean refreshPending;
    /**
     * True when the track resources describe a list that must be expanded by the playlist manager.
     * It decides whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu runs, and also null whenever the refresh item was removed;
     * the spinner methods check it before using it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it, and
     * onPrepareDialog reapplies it once layout is done; showTrackInfo resets it to 0 for new
     * content.
     */
    int scrollY;
    boolean showingTrackInfo;
    /**
     * Item whose details dialog 3 is fetching. It is saved in the bundle so a recreated activity
     * can resume the fetch, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader, kept so the progress dialog's cancel listener and onDestroy can
     * stop it.
     */
    Cancelable infoTask;
    /**
     * URL compared by isNewBadHtml before fetching live-stream metadata. It is volatile because
     * loader callbacks may touch activity state from other threads, and it is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The list the UI shows. It may be replaced by the service's instance on connect, or by the
     * manager's result on load or expand, so do not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private StreamType sourceType = StreamType.STREAM;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private PendingTask playlistCache;
    /**
     * Background task that reconciles cache entries with playback. It is started on cache connect
     * and cancelled in onStop before the cache service is unbound.
     */
    private CacheStateUpdater stateUpdater;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * ARGB colour with alpha 0xDF (223 of 255) over white: a mostly opaque white used until
     * applyThemeColor picks a colour.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Same default as controlColor. applyThemeColor may replace it with an overlay of the toolbar
     * theme colour.
     */
    private int controlTint = 0xDFFFFFFF;
    /**
     * serviceBound flips on connect; serviceBinding marks a bind already requested. onStart checks
     * both so it never binds twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries. With these
     * defaults only the share entry and the info entry appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy. Callers still
     * check it for null because it is absent until the first connection.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. The download and delete paths then send intents
     * to the service instead of calling it.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on each tick so the time view alternates between visible and invisible. This is the
     * paused-state blink, and every stop path forces the view back to VISIBLE.
     */
    private boolean blinkOn = false;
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
     * Created on the thread that builds the activity, the main thread. Loader callbacks post
     * through it so dialogs and views are touched only on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Polls the service position once per second and reschedules itself only while the service
     * reports playing, so it stops by itself on pause or stop. A position of -1 shows "0:00"; when
     * the seek bar is absent the post goes through the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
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
    /**
     * Bridges the bound AudioService into this activity. Once connected, it refreshes the
     * controls, restarts the blink if our list is paused, and reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, so the activity calls the service
            // directly rather than only through intents.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track of our own list resumes the blinking time display after the activity
            // reconnects.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours without autoplay, so
                // binding alone never starts sound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the connection existed plays the first track now,
                // then the flag is cleared so it fires only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it asks the service for this activity's cache file and starts a
     * CacheStateUpdater. The task's activity field must be set before execute, since
     * doInBackground reads through it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Radio193369_cache.dat");
            stateUpdater = new CacheStateUpdater();
            stateUpdater.activity = Radio193369.this;
            stateUpdater.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistCache = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 1:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio193369_PlaylistManager.getStatus(this);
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
        sourceType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 3 are passed on the binding intent; the same player
            // type is written into the service wherever this activity hands it a playlist.
            Intent bindingIntent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
            bindingIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            bindService(bindingIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, keeping registrations balanced across start and stop cycles.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows whatever state the service already has, if it is bound and playing this list.
        updatePlaybackUi();
    }

    /**
     * Builds the share text for one item as the listening_to string around a description. Example:
     * title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A shareable
     * URI is appended after a space; an item without a title uses its URI alone, and a null item
     * gives an empty description.
     */
    private String describeItem(AudioItem item) {
        String typeText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // With no album, artist or year the parentheses are left out entirely.
                if (haveAlbum || haveArtist || haveYear) {
                    typeText = title + " (";
                    if (haveAlbum) {
                        typeText += album;
                        if (haveArtist) {
                            typeText += ", " + artist;
                        }
                        if (haveYear) {
                            typeText += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            typeText += artist;
                            if (haveYear) {
                                typeText += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                typeText += year;
                            }
                        }
                    }
                    typeText += ")";
                }
                else {
                    typeText = title;
                }
                // The URI is added only when the item reports it as shareable, after a separating
                // space.
                if (item.hasShareableUri()) {
                    if (typeText.length() > 0) {
                        typeText += " ";
                    }
                    typeText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    typeText = item.uri;
                }
                else {
                    typeText = "";
                }
            }
        }
        return getString(R.string.listening_to, typeText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the request, then either acts at once when storage permission is held (and clears
     * the record) or asks for it. When a rationale is due it first shows a confirmation dialog.
     * The system answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int playlistEntry) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = playlistEntry;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(playlistEntry, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(playlistEntry, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(playlistEntry, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why storage access is needed before asking again
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored request code, which still equals
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio193369.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    // Any button other than OK drops the pending request, just as
                                    // a cancel does.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });

            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the ringtone chain on systems where writing settings needs user consent. It
     * stores the request, asks for confirmation, and on OK opens the system screen for this
     * package with result code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistEntry) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = playlistEntry;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Reuses one Toast so rapid messages replace each other instead of queuing; null or empty text
     * shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the control colour as the contrast of the toolbar theme colour; any other
     * value is used as given. SRC_IN recolours the icon's opaque pixels while keeping its shape.
     * controlTint becomes an overlay of that colour on the toolbar theme colour when the theme
     * attribute exists.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                int localColor = ThemeUtils.getThemeColor(this, toolbarThemeRes);
                controlColor = ThemeUtils.getContrastColor(localColor);
            }
        }
        else {
            controlColor = color;
        }
        controlTint = controlColor;
        int buttonThemeRes = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (buttonThemeRes != 0) {
            int buttonThemeColor = ThemeUtils.getThemeColor(this, buttonThemeRes);
            int buttonTextColor = ThemeUtils.getOverlayColor(buttonThemeColor, controlColor);
            controlTint = buttonTextColor;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio193369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (stateUpdater != null) {
            stateUpdater.cancel(true);
            stateUpdater = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Nulling these makes updatePlaybackUi and the state receiver look the views up again and
        // reset the title after restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner cannot keep running once the PLAYLIST_EXPANDED receiver that stops it is
        // gone.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Acts only when the service is playing this list. The title is fetched from the service only
     * when trackTitleView is null, which happens after onStop or playTrack clears it. The progress
     * poll is scheduled only while playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio193369_activity_title);

        // NO_ID (-1) as inflated id keeps the id from the inflated layout, so R.id.music_controls
        // and the button ids below are found as the layout declares them.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick, which tells them apart by view id.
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

        // The list is assumed present in audio_main; there is no null check before
        // setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }

        // Keys match onSaveInstanceState. A restored pendingItem means a track-info fetch was
        // running, which changes how the playlist is loaded below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When no info dialog is being restored, a saved list up to 24 hours old is accepted;
        // otherwise a max age of 0 is passed to the manager.
        boolean usePostToUi = !showingTrackInfo && !haveTrackInfo;
        refreshPending = false;
        // When the manager is idle, the resources decide the path: an expandable list is loaded
        // through the service and answered by broadcast, while a fixed list is built here at once
        // and shown.
        if (!Radio193369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193369_track_types, R.array.Radio193369_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                loadPlaylist(usePostToUi ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio193369/radio_playlist_691654_270583_193369";
                // The four arrays supply files, titles, descriptions and types for each track; the
                // track list keeps repeat off and the current playlist order.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio193369_track_files, R.array.Radio193369_track_titles, R.array.Radio193369_track_descriptions, R.array.Radio193369_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.order = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // The manager is already working. A fresh start recomputes expandability, a restored
            // one keeps its saved flags, and a running expand gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio193369_track_types, R.array.Radio193369_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio193369_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(
                this,
                ((LinearLayout) findViewById(R.id.contentAdLayout))
        );

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Asks the manager to read Radio193369_playlist.json if it is not older than
     * maxAgeMilliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers a full expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.LOAD", null, this, Radio193369_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193369_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) plus, when a list exists, the
     * playback state name and current index. commit writes synchronously; refreshList reads
     * listIndex back to restore the scroll.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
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
            } else if (id == R.id.indicator_shuffle) {
                if ((playlist != null ? playlist.order : getPlaylistMode()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Looks the view up lazily so it works both before the controls exist and after onStop.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated first so the text survives recreation even if the view is not found.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The play and pause buttons are shown as exclusive opposites: pause only while our own list
     * is playing, play in every other case.
     */
    private void updateControls(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager receives the playlist through a static setter, which must run before
     * startService so the save has data.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.SAVE", null, this, Radio193369_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193369_playlist.json");
        Radio193369_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for TYPE_RINGTONE a device with telephony. Any failure shows a toast; success starts
     * SetRingtoneService with the item, folder and type, and the outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem item;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M writing system settings needs no user grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means no telephony radio.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            return true;
        }
    }

    /**
     * May run on a loader thread, so all dialog and field work is posted to the handler. It
     * dismisses the progress dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // No metadata, or the empty instance, shows only the item title and hides the
                    // stream section.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Five lines joined by the line separator: online or offline status,
                        // current and unique listeners, peak listeners, max listeners, and
                        // bitrate.
                        trackShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream items have no artist, album or year here, so those dialog sections
                    // are hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    Radio193369.this.showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null){
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section shows or hides its heading, divider and text together,
                // based on whether its field is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would clamp the offset to 0.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == 3) {
            // A live stream is queried for stream metadata unless its URL equals lastBadHtml, in
            // which case the dialog shows with empty info. Other items load tag info from an asset
            // file or from their remote URI.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.OnLoadListener() {
                            @Override
                            public void onLoad(ShoutcastInfo info) {
                                // A null result is treated like a failure, so the user gets the
                                // error box rather than an empty dialog.
                                if (info == null) {
                                    onTrackInfoError(null);
                                    return;
                                }
                                showTrackInfo(item, info);
                            }
                            public void onTrackInfoError(Exception e) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.track_info_error);
                                            new AlertDialog.Builder(Radio193369.this).setTitle(R.string.track_info_dialog_title)
                                                    .setMessage(message)
                                                    .setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }
                        });
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // One listener serves both the asset and the remote loader; success and
                    // failure both clear the task and pending item first.
                    final RemoteTrackInfoTask.OnLoadListener listener = new RemoteTrackInfoTask.OnLoadListener() {
                        @Override
                        public void onLoad(TrackInfo result) {
                            if (result == null) {
                                onTrackInfoError(null);
                                return;
                            }
                            infoTask = null;
                            pendingItem = null;
                            new TrackInfoShowCallback(Radio193369.this, item).onLoad(result);
                        }
                        public void onTrackInfoError(Exception e) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.track_info_error);
                                        new AlertDialog.Builder(Radio193369.this).setTitle(R.string.track_info_dialog_title)
                                                .setMessage(message)
                                                .setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        infoTask = assetLoader;
                        try {
                            // Asset names are relative to the playlist folder when it is set; for
                            // example folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetLoader.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = getString(R.string.track_info_error);
                                        showConfirmDialog(title, null, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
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
                return dialog;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    // Text counts only when non-empty and not the no_track placeholder.
                    if (!(((text == null) || (text.length() <= 0)) || text.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String pkg = "Radio";
        return pkg.toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 6:
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.source.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                            else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are fetched; group 11
                        // asks for autoplay and group 12 does not.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);

                    String eventName2 = getAnalyticsEventName();
                    String activityTitle2 = getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only on the track that is current in the list the
                        // service is playing, so pressing them on other rows does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean haveChanges;
                        // Rewinding the playing track also resets its cached position to 0. For
                        // any other row only the cached position is reset, and that needs the
                        // cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            haveChanges = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            haveChanges = true;
                        }
                        else {
                            haveChanges = false;
                        }
                        if (haveChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sends the manager an empty playlist with this list's id and options plus the resource ids
     * and file name it must expand from, with SAVE_AFTER_EXPANDING set. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193369_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193369/radio_playlist_691654_270583_193369";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio193369_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193369_track_files);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193369_track_titles);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193369_track_descriptions);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193369_track_types);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193369_playlist.json");
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies the order to our list and to the service's list, persists its name under
     * PLAYLIST_MODE, and shows the message only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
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
     * Updates the service and our list, persists the name under REPEAT_MODE, and toasts a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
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
     * Both buttons share one listener, which tells them apart by the which argument; null
     * listeners give plain dismissing buttons.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Carries the track selection and playback state over from the service's playlist to a freshly loaded one
    private void syncWithServicePlaylist(Playlist newList) {
        // When the service plays a list other than the current one, the new list is used only if
        // it has the same identity. The position is then found: the service's index is kept when
        // the new list holds the service's current item there, otherwise the item is searched by
        // value and then by URI. Example: the service's track at index 3 sits at index 5 in
        // newList, so index 5 becomes current.
        if ((audioService != null) && (newList != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {

                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int newIndex = activePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(newList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = newList.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied whether or not the index changed, and the
                // service then adopts newList even when it had no list before.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs off the main thread over the current playlist. It clears the completed flag on entries
     * whose file is gone or when caching is off, starts queued downloads, and marks only the
     * service's current item as playing, streaming or paused. The boolean result tells
     * onPostExecute whether the rows must redraw.
     */
    final class CacheStateUpdater extends AsyncTask<Void, Void, Boolean> {
        Radio193369 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean hasChanges = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.areTracksCached();
                boolean autoDownload = CacheSettings.isDownloadContiguous();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is used so no row counts as
                    // current.
                    AudioItem serviceItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    String path;
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each round so onStop's cancel ends it early.
                    for (int pos = 0; (pos < size) && !isCancelled(); ++pos) {
                        item = activity.playlist.getItem(pos);
                        if (item != null) {
                            path = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.completed) {
                                    // A completed entry stays completed only while caching is on
                                    // and its file still exists at the service's path.
                                    boolean isCached = cacheEnabled && (activity.cacheService != null) && (path != null) && (path.length() > 0) && (new File(activity.cacheService.getPath(path)).exists());
                                    if (!isCached) {
                                        activity.cacheService.setCompleted(path, false);
                                        hasChanges = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else {
                                    // Entries left in PLAYING or STREAMING are set to STOPPED
                                    // unless they are the service's current item of this list.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isSameList || !isCurrentItem) {
                                            activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                            hasChanges = true;
                                        }
                                    }
                                }
                            }
                            if (isSameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    }
                                    else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the on-disk check runs; playback states are
                    // left alone.
                    int size = activity.playlist.size();
                    String path;
                    AudioItem item;
                    for (int pos = 0; (pos < size) && !isCancelled(); ++pos) {
                        item = activity.playlist.getItem(pos);
                        if (item != null) {
                            path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.completed) {
                                    boolean isCached = cacheEnabled && (activity.cacheService != null) && (path != null) && (path.length() > 0) && (new File(activity.cacheService.getPath(path)).exists());
                                    if (!isCached) {
                                        activity.cacheService.setCompleted(path, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && (result.booleanValue() && (activity.recyclerView != null))) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns manager broadcasts into playlist changes. A loaded or expanded list replaces the
     * current one with repeat off and the current order, is synced with the service and shown. Not
     * loaded triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because isSameAs must compare
                // against the old list; a service with no list counts as ours.
                boolean isPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist newList = Radio193369_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is written back at once, so the saved copy carries the
                    // synced index and modes.
                    savePlaylist();

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink when the newly adopted list is paused in the service.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            }
            else if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expand request already set
                // SAVE_AFTER_EXPANDING.
                boolean isPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist newList = Radio193369_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; a name that PlaylistStatus does not define
                // makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Ignores every broadcast unless the service plays this list. State changes drive the
     * controls, blink and title; position updates move the seek bar and time; text changes replace
     * the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    @SuppressWarnings({"UnusedAssignment"})
                    int playerType = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets progress
                        // to zero with a steady time display.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped resets progress and controls and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Paused swaps to the play button and starts the blinking time display.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Every state change redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        int progress = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // real text is blanked unless the title currently shows no_track.
                    String trackText = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    if ((trackText != null) && (trackText.length() != 0)) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackText = "";
                                }
                            }
                        }
                    }
                    else {
                        trackText = getString(R.string.no_track);
                    }
                    setTrackTitle(trackText);
                }
                else if (!"com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist has the same identity as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Selects the position, then plays it only when the adapter has an item there and the service
     * is bound. trackTitleView is cleared so updatePlaybackUi refetches the title; if the service
     * is not bound, the play intent is also used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(position)) : (AudioItem)null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent idsIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            idsIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", position);
            startService(idsIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(idsIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Null URLs give false. Otherwise the result is true exactly when the URL differs from
     * lastBadHtml, so an unset lastBadHtml accepts every URL.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Without a menu item the request is remembered in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request so a later menu rebuild does not restart the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. A pending refresh plays the first track when the service is stopped or paused on
     * a different list, and the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193369));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int position = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }

        }
    }

}
