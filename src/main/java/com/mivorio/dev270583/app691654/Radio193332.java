/*
 * Shows a radio playlist and drives playback through a bound AudioService. The playlist is built
 * from resource arrays, or loaded, expanded and saved by Radio193332_PlaylistManager, whose
 * broadcasts install the result both here and in the service. onStart binds the player and cache
 * services and registers the receivers, and onStop undoes all of it, so service references are
 * only usable between the two. Track info is fetched through two managed dialogs: preparing the
 * progress dialog starts a background lookup, and its listener fills the trackInfo fields and
 * shows the info dialog. Setting a tone checks write-settings access first, then storage
 * permission, carrying the pending request code and track index in fields until each result
 * returns.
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
import android.content.res.Resources;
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

public class Radio193332 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnTrackContextListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable is its only caller
     * here.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    /**
     * The playlist this screen lists. Playlist-manager broadcasts replace it entirely, and when
     * the service already holds an equal playlist, playerConnection swaps it for the service's
     * instance so both sides edit one object.
     */
    private Playlist playlist;
    /**
     * Set when a refresh spinner is requested before the options menu exists (refreshMenuItem is
     * null). onCreateOptionsMenu starts the spinner once the item is found. It is saved in the
     * instance state so a recreated activity can resume the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Created and started each time the cache service connects. onStop cancels it, and the task's
     * loops stop early on cancellation.
     */
    private PlaylistCacheCheckTask cacheCheckTask;
    protected RecyclerView recyclerView;
    private PendingTask playlistView;
    /**
     * The three control buttons are looked up once and cached. onCreate and updatePlayPauseButtons
     * both fill them on first use.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;

    /**
     * Each receiver is registered in onStart and set back to null in onStop. The null check in
     * onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Request codes 1 to 3 name the tone type being set. They are stored in
     * pendingPermissionRequest and decide which RingtoneManager type setAsTone receives after
     * permission is granted.
     */
    private static final int STORAGE_SET_RINGTONE_PERMISSIONS = 1;
    private static final int STORAGE_SET_NOTIFICATION_PERMISSIONS = 2;
    private static final int STORAGE_SET_ALARM_PERMISSIONS = 3;
    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The first three keys go to getPreferences and persist across launches. The rest are
     * instance-state bundle keys, written in onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The last text written to the title view. It is saved so the title survives recreation, and
     * it is compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * The background colour most recently applied to the music controls bar by
     * onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and the share fallbacks pass
     * it when asking for the app name.
     */
    int themeId = -1;

    /**
     * True between cacheConnection's connect and disconnect callbacks, and cleared in onStop after
     * unbinding. onStart binds only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * -1 in either field means no tone request is pending. The permission dialogs,
     * onActivityResult and onRequestPermissionsResult all reset both fields together so they never
     * hold half a request.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds these dialogs and
     * onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved while the dialog shows and
     * reapplied after the dialog lays out, and it is reset to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's section texts. The lookup listeners fill them and the instance state
     * restores them. An empty or null value hides that section and its heading.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * still has the item; it is cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. It is kept so the progress dialog's cancel and onDestroy can stop
     * it, and each listener clears it when done.
     */
    Cancelable trackInfoTask;
    /**
     * isNewHtml compares a stream URI with this value; on a match, onPrepareDialog skips the
     * metadata fetch and shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from expandable track types. It decides between the manager's
     * load, expand and save path and a playlist built directly in onCreate, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When needsRefresh is true, refreshPlaylistAdapter or the next service connection starts
     * track 0.
     */
    private boolean needsRefresh, retainingInstance;
    /**
     * Created in onCreate. It supplies the first visible row for savePlaylistState and restores
     * the scroll position in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences.
     */
    private StreamType playerType = StreamType.STREAM;

    /**
     * The refresh item of the current options menu. It is null before the menu exists and when the
     * refresh item is removed; showRefreshProgress uses it to tell an immediate spinner from a
     * deferred one.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * True while the info dialog should be visible. Its buttons and cancel reset it, and onCreate
     * reads its saved value to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Foreground colour for the control icons and texts, and the toolbar colour blended from it.
     * Both keep this start value until applyToolbarTheme computes them.
     */
    private int toolbarColorOverride = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bindService call still waiting for its callback. onStart checks both
     * flags so it never issues a second bind, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three tone flags start false, so their context-menu entries are not added and their
     * handlers do nothing. Share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an always-visible icon or
     * removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Cached title and time views. onStop sets titleView back to null so the next updatePlaybackUi
     * looks it up again and refetches the now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Flipped by every blinkTimer tick to alternate the time view between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Looked up only when a Stopped broadcast arrives and reset to null in onStop, so other code
     * must allow it to be null.
     */
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread. Lookup listeners post to it so dialog and
     * field updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for an item. It starts with the title, adds a bracketed list of whichever
     * of artist, album and year are non-empty, and appends the URI when the item has a shareable
     * one. For example, title "Song" with empty artist, album "Live" and year "1999" gives "Song
     * (Live, 1999)". An untitled item uses its URI, or an empty string. The result is wrapped in
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem i)
    {
        String s = "";
        if (i != null) {
            s = i.title;
            if (s != null && s.length() > 0) {
                String artist = i.artist;
                String album = i.album;
                String year = i.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts go inside the brackets, joined by ", ". With all three
                // empty, no brackets are added at all.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        String artistPart = artist;
                        if (hasAlbum) {
                            artistPart += ", " + album;
                        }
                        if (hasYear) {
                            artistPart += ", " + year;
                        }
                        s += artistPart;
                    }
                    else if (hasAlbum) {
                        String artistPart = album;
                        if (hasYear) {
                            artistPart += ", " + year;
                        }
                        s += artistPart;
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // The URI is appended only after a real title. An untitled item already uses the
                // URI as its whole text in the branches below.
                if (i.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += i.uri;
                }
            }
            else if ((s = i.uri) == null || s.length() <= 0) {
                s = "";
            }
            else {
                s = i.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the tone flow. It records the request, then either asks for storage write
     * permission, showing an explanatory dialog first when the system says a rationale is due, or
     * calls setAsTone at once if permission is already held. When a request is sent,
     * onRequestPermissionsResult completes it using pendingTrackIndex.
     */
    private void requestStoragePermissionForTone(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog sends the permission request only on OK. Any other button
                // or a cancel clears the pending fields, so a later onActivityResult does not
                // resume a request the user turned down.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field rather than the requestCode parameter. The
                                    // two are equal here because the field was set on entry, and
                                    // the code comes back unchanged in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio193332.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Permission is already held, so the matching tone is set at once. A code outside 1 to
            // 3 sets nothing, but the pending state is still cleared.
            switch (requestCode) {
                case STORAGE_SET_RINGTONE_PERMISSIONS:
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_SET_NOTIFICATION_PERMISSIONS:
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_SET_ALARM_PERMISSIONS:
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the playlist manager a LOAD request for the JSON file. The age limit in milliseconds
     * goes in the MAX_AGE_MILLISECS extra: onCreate passes 0 when track-info state must be
     * restored, and 24*60*60*1000 = 86,400,000 otherwise. PlaylistManagerReceiver handles the
     * LOADED and NOT_LOADED broadcasts, expanding on the latter.
     */
    private void loadPlaylist(long maxAgeIfExisting)
    {
        Intent backgroundIntent = new Intent("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.LOAD", null, this, Radio193332_PlaylistManager.class);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193332_playlist.json");
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIfExisting);
        startService(backgroundIntent);
    }

    /**
     * Completion path for live-stream lookups. The metadata task's listener calls it, and so does
     * onPrepareDialog when the fetch is skipped. It clears the in-flight task and item at once,
     * then posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty sentinel is compared by reference, so only ShoutcastInfo.empty()
                    // itself counts as no metadata. The title then gains the current song after a
                    // blank line, and a stream block lists status, listener counts and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String message;
                        String eol = System.getProperty("line.separator");
                        // A non-zero status reads as online and zero as offline.
                        String status = (info.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        if (info.getSongTitle().length() > 0) {
                            message = item.title
                                + eol
                                + eol
                                + info.getSongTitle();
                        } else {
                            message = item.title;
                        }
                        trackInfoTitle = message;
                        trackInfoShoutcast = status
                            + eol
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values left by an earlier file lookup
                    // do not appear in this stream's dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the play order to the local playlist and to the service's playlist, which can be a
     * separate object. It then stores the order name under PLAYLIST_MODE in the shared
     * AudioActivity preferences. commit writes synchronously before the toast shows, and a null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
    {
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat counterpart of setPlaylistMode. The service gets the mode through its setter, the
     * local playlist directly, and the name is stored under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, and handlers tell them apart by the id argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or a tap outside goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause while playing and play otherwise. Playing requires both the caller's flag and
     * isPlaying(), so while the service holds another playlist the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean hasBuffer)
    {
        boolean playing = hasBuffer && isPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI returns false, which makes
     * onPrepareDialog skip the fetch for that stream.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the tone flow when canWriteSettings is false. It stores the pending request,
     * then on OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS. onActivityResult rechecks access and continues with the storage
     * step.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless the service is bound and a new playlist exists. When the service has
        // no playlist yet, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistWas = audioService.getPlaylist();
            if (playlistWas != null) {
                // Compared with the playlist field, which callers set to newPlaylist just before,
                // so a matching service playlist needs no remapping. Otherwise the service must
                // hold an earlier copy of the same list (isSameAs), or the method returns and
                // leaves the service's playlist alone.
                if (!playlistWas.matches(playlist)) {
                    if (!playlistWas.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track after a reload. The old index is kept if
                    // the new list has the same item there; otherwise the item is searched for,
                    // first by identity and then by URI. For example, an item at index 3 that
                    // moved to 5 gives indexOf = 5.
                    int currentTrack = playlistWas.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // If nothing was found (-1), the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied so rows drawn from the new playlist show
                // it as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast == null)
            return;

        toast.setText(message);
        toast.show();
    }

    /**
     * A toolbarColor of -1 means derive from the theme: the foreground becomes the contrast colour
     * of the theme's toolbar colour. Any other value is used directly. When the theme has no
     * toolbar attribute the earlier foreground stays. toolbarColor is then the foreground overlaid
     * on the theme colour, and the foreground tints the play, pause and stop icons and the title
     * and time texts.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == -1) {
            int attrId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int toolbarColorFromTheme = ThemeUtils.getThemeColor(this, attrId);
                toolbarColorOverride = ThemeUtils.getContrastColor(toolbarColorFromTheme);
            }
        }
        else {
            toolbarColorOverride = toolbarColor;
        }

        this.toolbarColor = toolbarColorOverride;

        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColorFromTheme = ThemeUtils.getThemeColor(this, toolbarTheme);
            this.toolbarColor = ThemeUtils.getOverlayColor(toolbarColorFromTheme, toolbarColorOverride);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but paints it entirely in the foreground
            // colour.
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the tone flow. It checks in order that external storage is mounted, that a
     * playlist exists, that the index resolves to an item, that the item is not a live stream, and
     * for ringtones that the device has telephony. Only then does it hand the item, the playlist
     * folder and the type to SetRingtoneService. Each failure shows a long toast, and getTypeName
     * fills in the tone kind.
     */
    private void setAsTone(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                trackItem = playlist.getItem(trackIndex);
            }
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", type);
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

    /**
     * Looks up the time view once and caches it. Later calls reuse the cache until it is set
     * again.
     */
    private void setTimeText(String text)
    {
        TextView textView = currentTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }

        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Each tick flips the time view's visibility, so the position flashes while playback is
     * paused. It starts on Paused, or on connecting to a paused service, and it stops with the
     * view forced visible on Playing, Preparing, Stopped and in onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Marks index as current locally. Then, if the adapter resolves the item and the service is
     * bound, it gives the service this playlist and starts its play action with TRACK_INDEX. If
     * the adapter cannot resolve the index, only the local current index changes.
     */
    private void playTrack(int index)
    {
        // Set current track in playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Build intent to start the track and bind to service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)
            ? (AudioItem) adapter.getItem(index)
            : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            startPlayingIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);

            // The service is started before any bind, so it keeps running after onStop unbinds.
            startService(startPlayingIntent);

            // Clearing the cached title view makes the next updatePlaybackUi fetch the new
            // now-playing text.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // playerConnection refreshes the UI once connected. If it is already bound, the UI
            // refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startPlayingIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText as well, so onSaveInstanceState keeps the title and the
     * Stopped handler can compare it with no_track.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        TextView textView = titleView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.track_title);
            titleView = textView;
        }

        if (textView != null) {
            textView.setText(trackTitle);
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the track index; onContextItemSelected decodes both. Nothing
     * is added for an invalid index. The info entry needs a resolvable item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);

                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && isPhoneAvailable()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only the three supported types.
     */
    private String getTypeName(int type)
    {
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

    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. A template playlist (id, automatic
     * expansion, current order, repeat off, owner class) is set statically on the manager before
     * the EXPAND intent, which carries the four array ids and the JSON filename, starts it.
     * SAVE_AFTER_EXPANDING asks for the result to be written to that file. The spinner stays until
     * a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent backgroundIntent = new Intent("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193332_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193332/radio_playlist_691654_270583_193332";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist templatePlaylist = builder.build();
        Radio193332_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193332_track_files);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193332_track_titles);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193332_track_descriptions);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193332_track_types);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193332_playlist.json");
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(backgroundIntent);
        showRefreshProgress();
    }

    /**
     * Builds the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps one adapter. Then it scrolls to the row saved by savePlaylistState, defaulting to 0.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio193332);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // When a refresh is pending, track 0 starts only if the service is stopped, or is
            // paused on a different playlist. A playlist already playing, or paused on this list,
            // is not interrupted.
            if (needsRefresh && playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Supplies the order for freshly built, loaded and expanded playlists, and for the shuffle
     * toggle when no playlist exists.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when there is none, e.g. an empty list) together with
     * the playlist's playback state and current index in the activity's preferences.
     * refreshPlaylistAdapter reads the row back. It runs in onPause and before a refresh, and does
     * nothing without a layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int currentTrack;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the list position, current track and player state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        currentTrack = playlist.getCurrentIndex();
                        editor.putInt(KEY_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist the same as this screen's. It ignores
     * playback state, so callers that need actual playback ask audioService.isPlaying() as well.
     */
    private boolean isPlaying()
    {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later, asks the system whether this app may write settings. Below 23 there is
     * no runtime check, so it returns true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE, e.g. a tablet without telephony. A
     * missing TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Without a menu yet, it
     * records the request so onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item and clears any deferred request, so a later menu creation does not
     * start the spinner again.
     */
    void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched only when titleView is
     * null, so playTrack and onStop force a refetch by clearing it. A position of -1 shows 0:00.
     * While the service plays, progressUpdater is posted one second out and keeps rescheduling
     * itself.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, because the intent carries only the filename.
     */
    private void savePlaylist()
    {
        Intent backgroundIntent = new Intent("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.SAVE", null, this, Radio193332_PlaylistManager.class);
        backgroundIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193332_playlist.json");

        Radio193332_PlaylistManager.setCurrentPlaylist(playlist);

        startService(backgroundIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio193332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with this activity and the fixed string
        // "material".
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, continues to the storage step only if access is
     * now granted and both pending fields are set. Otherwise it drops the pending request. Every
     * result still goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForTone(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the controls. Play gives the service this playlist and starts it at the current index
     * (0 without a playlist) with player type 3. Pause and stop just send the service's own
     * actions. All of these do nothing until the service is bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startPlayingIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startPlayingIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", currentTrackIndex);
                    startPlayingIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);

                    startService(startPlayingIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, Radio193332.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Radio193332.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves, and the list is redrawn so the
                // highlight follows.
                if (isPlaying()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(),
                        null, Radio193332.this, audioService.getClass());
                    startService(backIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio193332.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances while it holds this playlist;
                // otherwise the local playlist advances with reason MANUAL and the list redraws.
                if (isPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, Radio193332.this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio193332.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Sequential switches to shuffle and anything else switches back to sequential,
                // with a toast naming the new state. Without a playlist the default order decides.
                if ((playlist != null ? playlist.order : getPlaylistMode()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or a null
                // mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id chooses the action. Groups not listed go to
     * super, as does a NO_POSITION index. Every listed group returns true, even when a disabled
     * flag or a missing object made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    if (ringtoneMenuEnabled) {
                        // Tone actions check write-settings access first. If it is lacking, the
                        // settings screen comes first and onActivityResult resumes with the
                        // storage permission step.
                        if (canWriteSettings()) {
                            requestStoragePermissionForTone(STORAGE_SET_RINGTONE_PERMISSIONS,
                                trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(STORAGE_SET_RINGTONE_PERMISSIONS,
                                trackIndex);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTone(STORAGE_SET_NOTIFICATION_PERMISSIONS,
                                trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(STORAGE_SET_NOTIFICATION_PERMISSIONS,
                                trackIndex);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTone(STORAGE_SET_ALARM_PERMISSIONS,
                                trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(STORAGE_SET_ALARM_PERMISSIONS,
                                trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        // Shares the text from buildNowPlayingText through any app that takes
                        // plain text. A missing playlist or item shows a toast instead.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio193332.this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(Radio193332.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(Radio193332.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // The lookup does not start here. Showing the progress dialog triggers
                            // onPrepareDialog, which reads pendingTrackItem and starts the task.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items can be cached. A bound cache service
                        // downloads directly; otherwise a DOWNLOAD intent starts the service with
                        // the URI and AUTOPLAY true, so the track plays once cached.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Same as cache and play but with autoplay off, in both the direct call
                        // and the intent.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both start the tapped track.
                case 15: // play
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause the current track
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; other rows do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio193332.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio193332.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18: // clear saved position
                    // Rewinds the service when the row is the current track and resets the cached
                    // position to 0. For other rows only the cached position is reset, which needs
                    // the cache service. The list redraws only when something changed, so
                    // saved-position badges update.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else {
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

                case 19: // delete cached file
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // with the URI starts the service.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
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
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * instance state is restored before choosing how to get the playlist. A restored track-info
     * state forces a fresh playlist load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio193332_activity_title);

        // The stub is filled with radio_controls. NO_ID lets the inflated root keep the id from
        // its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Connect for play/pause handlers.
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

        // onCreate assumes the layout has a recycler; later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        // Restore the track info dialog state and the status text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A lookup that was in progress, or a dialog that was open, counts as getting track
            // info. Either one sets the load age to 0 below.
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Refills the title immediately so it does not stay blank until the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        needsRefresh = false;
        // The playlist manager is idle. Expandable track types go through the manager's load;
        // plain ones are built here synchronously from the arrays and need no refresh action.
        if (!Radio193332_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio193332_track_types, R.array.Radio193332_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load the saved playlist.
                // If it hasn't been saved in 24 hours (24hr * 60min * 60sec * 1000ms)
                // expand it again.
                boolean forceExpandIfNot = showingTrackInfo
                    || gettingTrackInfo;

                // 0 makes the saved copy count as too old whenever track-info state is being
                // restored. Otherwise the limit is 86,400,000 ms, that is 24 hours.
                long maxAgeIfExisting = forceExpandIfNot ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeIfExisting);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio193332/radio_playlist_691654_270583_193332";
                builder = builder.addTracks(this,
                    R.array.Radio193332_track_files,
                    R.array.Radio193332_track_titles,
                    R.array.Radio193332_track_descriptions,
                    R.array.Radio193332_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio193332_track_types, R.array.Radio193332_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio193332_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys should adjust music volume during playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads load into contentAdLayout.
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 makes applyToolbarTheme derive colours from the theme until onToolbarSwatchReady
        // supplies a specific override.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, which is why the lookup
     * paths remove the progress dialog. onPrepareDialog runs on every show. Ids other than the two
     * here go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog infoDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the info dialog, by OK or by cancel, clears the flag so
                            // onSaveInstanceState no longer asks for it to be restored.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop the pending track info lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                infoDialog = progressDialog;
                break;

            default:
                infoDialog = super.onCreateDialog(id);
        }
        return infoDialog;
    }

    /**
     * Share is pinned as an always-visible icon or removed. The refresh item is kept only when a
     * refresh action is needed, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference after the framework has torn down
     * the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Radio193332.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The list position is saved before expansion so refreshPlaylistAdapter can scroll
            // back to it when the new playlist arrives.
            case R.id.refresh:
                // Remember the list position.
                savePlaylistState();
                // Do the refresh based on our template.
                expandPlaylist();
                buildEventName();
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
                // The repeat items count as handled only when a playlist exists; otherwise super
                // also gets the item.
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

            // Prefers the service's now-playing text unless it is empty or equals no_track, and
            // appends the playing item's shareable URI. Without a current service track it uses
            // the playlist's current item. If the text is still empty, it falls back to the app
            // name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playingItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio193332.this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving in onPause stores the list position and playback state even when the process is
     * killed before onStop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position and the current track.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream, description) shows
     * only with non-empty text, and its heading and divider switch together. A blank title shows
     * track_has_no_title. For the progress dialog, this starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; a scroll applied before layout could not reach the saved
                        // offset.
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless isNewHtml rules the URI out, in which case
            // empty info is shown at once. Other items read tags from an asset or a remote URI.
            // All paths end in a handler post that removes the progress dialog.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamMetadataTask.OnLoadListener listener = new StreamMetadataTask.OnLoadListener() {
                            @Override
                            public void onLoad(ShoutcastInfo info) {
                                trackInfoTask = null;
                                showTrackInfo(trackItem, info);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;

                    // Shared by the asset and remote tasks. It clears the in-flight state at once,
                    // then posts to the main-thread handler to fill the fields and swap the
                    // progress dialog for the info dialog. A null info leaves artist, album and
                    // year empty, which hides those sections.
                    RemoteTrackInfoTask.OnLoadListener listener = new RemoteTrackInfoTask.OnLoadListener() {
                        @Override
                        public void onLoad(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(listener);
                        trackInfoTask = task;
                        try {
                            String path = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder when it has one,
                                // e.g. folder "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                                path = folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            }
            else {
                // No pending item, e.g. after recreation once the lookup had finished, so the
                // progress dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grant array, as for an interrupted request, sets nothing. The pending fields are
     * cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case STORAGE_SET_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_SET_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_SET_ALARM_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from being stopped: an EXPANDED status is expanded again, and a SAVED status is
     * reloaded with the 24-hour age limit (86,400,000 ms). Only expandable playlists do either.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio193332_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows. Otherwise the
     * key is left out and onCreate falls back to 0. pendingTrackItem is written only when a lookup
     * is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service with a START action and player type 3, binds the cache service, and
     * registers the three receivers. updatePlaybackUi does nothing until the player connection
     * delivers the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Background audio.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the media player service.
        if (audioServiceReceiver == null) {
            // Receives state, now-playing text, position, track and error broadcasts from the
            // player service; AudioServiceReceiver handles them.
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

        // Listen for broadcasts from the SetRingtoneService.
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
            // Receives the playlist manager's result broadcasts; PlaylistManagerReceiver installs
            // each new playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services and unregisters every receiver. The blink timer stops
     * with the time left visible, cached views reset, and the spinner hides.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio193332_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist.
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Background audio.
        if (serviceBound) {
            // The service was started by startService, so unbinding here does not end playback.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Clearing these makes the next start look the views up again; titleView null also forces
        // a refetch of the now-playing text.
        titleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls bar background as it is. The theme override colour is
     * applied in either case, with -1 meaning derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeOverrideColor)
    {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(themeOverrideColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes the time text, and the seek bar when there is one, from the service's position. A
     * position of -1 shows 0:00. It re-posts itself every 1000 ms while the service reports
     * playing and stops on its own otherwise.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seek bar.
                    // But still use the current position.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Started with its activity when the cache service connects. doInBackground and onPostExecute
     * both rely on the activity being non-null. Each loop checks isCancelled, so cancelling in
     * onStop ends it early.
     */
    final class PlaylistCacheCheckTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheConnection just before execute; doInBackground and onPostExecute read the
         * activity's state through it.
         */
        Radio193332 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int i = 0;
            boolean hasChanges = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no changes.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheTracks = CacheSettings.areTracksCached();
                boolean downloadContiguous = CacheSettings.isDownloadContiguous();
                boolean samePlaylist = false;
                AudioItem currentTrackItem = null;
                // With the player bound, it also reconciles playback states. With no player, it
                // only runs the file-existence check below.
                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is an empty item,
                    // so no row here matches it.
                    currentTrackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (i = 0, hasChanges = false; i < trackCount && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt == null) {
                            continue;
                        }

                        String mediaUri = itemAt.uri;
                        boolean current = itemAt.isSameAs(currentTrackItem);
                        if (activity.audioCacheService.hasItem(mediaUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                            // A completed entry whose file is gone, or any completed entry while
                            // track caching is off, is marked incomplete so the row stops showing
                            // it as cached.
                            if (cacheItem.completed) {
                                boolean sharedFileExists = cacheTracks
                                    && (activity.audioCacheService != null
                                        && mediaUri != null
                                        && mediaUri.length() > 0
                                        && new File(activity.audioCacheService.getPath(mediaUri)).exists());

                                if (!sharedFileExists) {
                                    activity.audioCacheService.setCompleted(mediaUri, false);
                                    hasChanges = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With contiguous downloads on, entries still QUEUED are started, but
                            // only for downloadable, non-live items.
                            boolean downloadListHasUnstartedDownload = downloadContiguous
                                    && (cacheState == CacheItem.CacheState.QUEUED);
                            if (downloadListHasUnstartedDownload) {
                                if (itemAt.isDownloadable() && !itemAt.source.isLiveStream()) {
                                    activity.audioCacheService.download(itemAt.uri, false, false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !current) {
                                    activity.audioCacheService.setState(mediaUri,
                                        CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                        }

                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused.
                        if (samePlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(mediaUri,
                                        CacheItem.CacheState.STREAMING);
                                    hasChanges = true;
                                }
                                else {
                                    activity.audioCacheService.setState(mediaUri,
                                        CacheItem.CacheState.PLAYING);
                                    hasChanges = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(mediaUri,
                                    CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    int trackCount = activity.playlist.size();
                    for (i = 0, hasChanges = false; i < trackCount && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String mediaUri = itemAt.uri;
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                // Same completeness check as above: a completed entry is cleared
                                // when caching is off or its file is gone.
                                if (cacheItem.completed
                                        && (!cacheTracks || activity.audioCacheService == null || mediaUri == null || mediaUri.length() <= 0
                                        || !new File(activity.audioCacheService.getPath(mediaUri))
                                        .exists())) {
                                    activity.audioCacheService.setCompleted(mediaUri, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist == null || activity.audioCacheService == null) {
                hasChanges = false;
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected void onPostExecute(Boolean hasChanges) {
            // The list redraws only when a state changed, and only if the task was not cancelled.
            if (!isCancelled()) {
                if (hasChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect, opens this screen's cache file on the service, then starts a fresh cache check
     * so the rows show current download and playback states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Radio193332_cache.dat");
            cacheCheckTask = new PlaylistCacheCheckTask();
            cacheCheckTask.activity = Radio193332.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            playlistView = null;
        }
    };

    /**
     * On connect, refreshes the UI and starts blinking if the service is paused on this playlist.
     * An equal playlist in the service replaces the local one, so both share one object and the
     * adapter shows it. A null or empty service playlist gets this one instead. A different
     * non-empty playlist stays in the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (Radio193332.this.playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts track 0 once the service is available, then clears
                // itself so it runs only once.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Keeps the controls in step with the player service. Every broadcast is ignored while the
     * service does not hold this playlist, which includes the time before the first bind.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaying()) {
                return;
            }
            // Handle broadcasts of playback state changes.
            if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState playbackState
                        = AudioService.PlaybackState.valueOf(state);
                // Playing refreshes the whole UI. Preparing shows the new title and resets time
                // and seek to 0. Paused starts the blink timer. Stopped resets position and
                // buttons. Each case other than Paused stops the blink with the time left visible.
                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up only in this case, so position updates use it
                        // only after the first stop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws every row after any state change so the playing-row markers stay
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position is shown directly, with 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped is
                // blanked, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Handle broadcasts of audio service errors.
            else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra(
                        "com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager. Loaded and expanded results both take the
     * manager's static playlist, reset repeat to OFF, apply the current order, sync the service
     * and refresh the list. Only a loaded result is saved back. A not-loaded result triggers
     * expansion, and errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setTrack = true;
                // Decided before the playlist is replaced: the service receives the new playlist
                // only if it is bound and holds no playlist or one equal to the old local list.
                // Another playlist playing in the service is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setTrack = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();

                Playlist templatePlaylist = Radio193332_PlaylistManager.getCurrentPlaylist();
                if (templatePlaylist != null) {
                    playlist = templatePlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Saving straight after loading writes the playlist, with its reset repeat
                    // mode and current order, back to the file.
                    savePlaylist();

                    if (setTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service paused on this playlist starts the blink timer again, as on
                    // connection.
                    if (audioService != null && isPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setTrack = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setTrack = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();

                Playlist templatePlaylist = Radio193332_PlaylistManager.getCurrentPlaylist();
                if (templatePlaylist != null) {
                    playlist = templatePlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (setTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner hides even when the manager had no playlist to give.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra(
                    "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING acts, by
                    // hiding the spinner; other statuses are ignored.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Remove the refresh animation.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
