/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache state that a background
 * CacheStatusTask reconciles. The playlist is either built directly from resource arrays in
 * onCreate or loaded and expanded by Radio193365_PlaylistManager, whose results come back as
 * broadcasts to PlaylistManagerReceiver and are then handed to the service. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service and receiver fields are only live between those two calls. Context menu actions
 * set tracks as system sounds after write-settings and storage permission steps, build share text,
 * fetch track info through a progress dialog followed by an info dialog, or drive the cache.
 * Playback changes reach the screen through AudioServiceReceiver broadcasts, a one-second position
 * poller and a blink timer that runs while paused.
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

/**
 * onClick dispatches on the clicked view's id, while the two adapter interfaces deliver row taps
 * and row context-menu creation, with the row position passed as the track index.
 */
public class Radio193365 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnTrackContextListener {

  /**
   * Id of the managed dialog that shows gathered track info; the literal id 3 used elsewhere is
   * the indeterminate progress dialog shown while that info is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  // Context menu groups; the sound groups double as permission request codes
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_CACHE_DOWNLOAD = 11;
  private static final int MENU_CACHE_STREAM = 12;
  private static final int MENU_CACHE_CANCEL = 13;
  private static final int MENU_RUN_TRACK = 14;
  private static final int MENU_CACHE_RUN = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET_TRACK = 18;
  private static final int MENU_DELETE_CACHED_FILE = 19;

  private static boolean sFirstRun = true;
  /**
   * Static, so one checker instance is shared by every instance of this activity;
   * isParentReachable queries it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();

  private int toolbarColor;
  String statusText;
  /**
   * Filled in by audioServiceConnection and set to null only in onDestroy, so it stays non-null
   * after onStop unbinds; every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set when cacheServiceConnection connects; cacheServiceBound, not this field, is cleared on
   * disconnect or unbind.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The reconcile task started on each cache-service connection; onStop cancels it and drops the
   * reference.
   */
  private CacheStatusTask cacheStatusTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
    trackInfoShoutcast, trackInfoDescription;
  /**
   * Track whose info is being fetched; saved to the instance state so a recreated activity can
   * resume the fetch, and cleared when the fetch finishes, fails or is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running info fetch, kept so cancelling the progress dialog or destroying the activity can call
   * cancel(true) on it.
   */
  Cancelable trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch returned null; isNewBadHtml compares against
   * it so that stream skips the network fetch next time. Written from a task listener, hence
   * volatile.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe an expandable playlist; it decides whether onStop saves
   * the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once the service and the track list are both ready, and
   * the flag is then cleared; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can start it later; also kept across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; only set true for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
   * onCreate uses it to pick a zero max age when reloading.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PendingTask cacheStatusListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;
  int appThemeId = -1;
  /**
   * Carry the chosen menu group and track index across the permission dialogs and the settings
   * screen; -1 in either means nothing is pending.
   */
  private int pendingSoundType = -1, pendingTrackIndex = -1;
  /**
   * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
   */
  private StreamType playerType = StreamType.STREAM;
  private Toast toast = null;
  private int textColor = 0xdfffffff;
  private int activeTextColor = 0xdfffffff;
  /**
   * Together with serviceStartRequested, stops onStart and playTrack from both calling bindService
   * while a bind is in flight; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  private boolean blinkOn = false;
  /**
   * Created with the activity, so it posts to the thread the activity was constructed on, which is
   * where showTrackInfo performs its dialog calls.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and the service is read out of its reference; the
      // checks below allow that reference to yield null.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      // Refreshes title, time and play/pause buttons from the service, which may already be
      // playing from before this bind.
      updatePlaybackUi();

      // If the service is paused on this same playlist, blinking of the elapsed time resumes so
      // the paused state is visible right after rebinding.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
          AudioService.PlaybackState.Paused) {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding no playlist takes this one. If it already holds an equal playlist, the
        // activity adopts the service's instance so both share one object with its current index
        // and state, and the adapter is repointed to it. A service busy with a different playlist
        // is left untouched.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay only fires here when a playlist exists, and the flag is consumed at the same
        // time.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName serviceName, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // The cache service is told which cache file to use before the reconcile task reads from it.
      cacheService.requestCache("Radio193365_cache.dat");
      cacheStatusTask = new CacheStatusTask();
      // The task reads the activity's fields from its background thread, so this reference must be
      // set before execute.
      cacheStatusTask.activity = Radio193365.this;
      cacheStatusTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName serviceName) {
      cacheServiceBound = false;
      cacheStatusListener = null;
    }
  };

  // Blinks the elapsed time while playback is paused
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      // Each tick flips visibility, so the time view alternates between shown and hidden on
      // consecutive ticks; onStop and the non-paused states stop the timer and leave the view
      // visible.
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
   * Polls the service position and reposts itself 1000 ms later only while the service reports
   * playing, so the loop ends by itself after a pause or stop. A position of -1 shows "0:00";
   * otherwise TimeFormatter formats it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            Radio193365.this.setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            Radio193365.this.setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            Radio193365.this.setTimeText(TimeFormatter.format(pos));
          } else {
            Radio193365.this.setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share sentence for one track. A title with extras becomes "title (artist, album,
   * year)" keeping only non-empty parts, e.g. title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)". A shareable URI is appended after a space. With an empty title the URI
   * alone is used, and a null item gives an empty string; the result is always formatted through
   * R.string.listening_to.
   */
  private String buildListeningToText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Each branch inserts ", " only between parts that are present, so no leading or doubled
        // separators appear.
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.hasShareableUri()) {
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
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
   * Second permission step for setting a track as a sound. The request code is also the menu group
   * and is kept in pendingSoundType. Without storage write permission it either shows a rationale
   * dialog first or requests the permission straight away, and the outcome arrives in
   * onRequestPermissionsResult. With permission granted it maps the group to a RingtoneManager
   * type, e.g. MENU_NOTIFICATION (2) gives TYPE_NOTIFICATION, and runs setTrackAsSound at once.
   */
  private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
    pendingSoundType = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String permissionMessage =
          getString(R.string.file_save_permission_request);
        showConfirmDialog(permissionMessage,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // Cancel, the back key and any other button drop the pending request so a later
                  // permission result cannot act on a stale index.
                  case DialogInterface.BUTTON_NEGATIVE: {
                      pendingSoundType = -1;
                      pendingTrackIndex = -1;
                      break;
                    }
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the stored menu group (1, 2 or 3), which is exactly what
                    // the cases in onRequestPermissionsResult switch on.
                    ActivityCompat.requestPermissions(Radio193365.this,
                        new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingSoundType);
                    break;
                  default: {
                      pendingSoundType = -1;
                      pendingTrackIndex = -1;
                      break;
                    }
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case MENU_RINGTONE:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_NOTIFICATION:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_ALARM:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // On the synchronous path the request is done here, so the pending values are cleared right
      // away.
      pendingSoundType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the maximum age in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent playlistIntent = new Intent("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.LOAD", null,
        this, Radio193365_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193365_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(playlistIntent);
  }

  /**
   * Final step of an info fetch. The task and pending item are cleared at once so a cancel or
   * state save no longer sees them, then the dialog work is posted to the handler: the progress
   * dialog 3 is removed, the info fields are filled and the info dialog is shown, with
   * onPrepareDialog copying the fields into its views.
   */
  void showTrackInfo(final AudioItem item,
      final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          final String LINE_END =
            System.getProperty("line.separator");
          final ShoutcastInfo info = shoutcastInfo;
          // With no stream metadata only the track title is shown and the stream section stays
          // empty, so onPrepareDialog hides it.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (info.getSongTitle().length() > 0) {
              // A stream song title is shown under the track title after one blank line, e.g.
              // "Morning Show", blank line, "Current Song".
              trackInfoTitle =
                item.title + LINE_END + LINE_END + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A non-zero status selects the online string; each following line formats one
            // listener or bitrate figure from the metadata.
            trackInfoShoutcast = (info.status != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + LINE_END +
              getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners) + LINE_END +
              getString(R.string.metadata_peak_listeners,
                  info.peakListeners) + LINE_END +
              getString(R.string.metadata_max_listeners,
                  info.maxListeners) + LINE_END +
              getString(R.string.metadata_bitrate,
                  info.bitrate);
          }
          // Artist, album and year are cleared so onPrepareDialog hides those sections rather than
          // showing values left from an earlier track.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // The flag must be true before showDialog, because onPrepareDialog fills the views only
          // while it is set.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the order to the activity's playlist and to the service's playlist (possibly the same
   * object), stores its enum name under PLAYLIST_MODE in the shared "AudioActivity" preferences
   * with a synchronous commit, and toasts the message only when it is non-empty.
   */
  private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
    if (playlist != null)
      playlist.order = order;
    Playlist aoPlaylist = audioService != null ?
      audioService.getPlaylist() : null;
    if (aoPlaylist != null)
      aoPlaylist.order = order;
    SharedPreferences prefs =
      this.getSharedPreferences(
          "com.mivorio.dev270583.app691654.AudioActivity",
          Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Same pattern as setShuffleMode for the repeat mode, routed through the service's setter and
   * stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences prefs =
      this.getSharedPreferences(
          "com.mivorio.dev270583.app691654.AudioActivity",
          Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; the cancel
   * listener covers dismissal by the back key.
   */
  private void showConfirmDialog(String permissionMessage,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(permissionMessage)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The pause button shows only when playing is true and the service is on this playlist; in every
   * other case the play button shows. Buttons are looked up lazily because onStop does not clear
   * them but they may not exist yet.
   */
  private void updatePlayPauseButtons(boolean playing) {
    final boolean thisPlaylist = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (thisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (thisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null URI different from lastBadHtml; e.g. with lastBadHtml "u" the URI "u"
   * gives false, so that stream gets empty info without a new fetch.
   */
  private boolean isNewBadHtml(String html) {
    if (html != null && !html.equals(lastBadHtml)) {
      return true;
    }
    return false;
  }

  /**
   * First permission step on API 23 and later: stores the request, asks for confirmation, then
   * opens the system write-settings screen for this package with request code 50. onActivityResult
   * checks that code, re-tests canWriteSettings and continues into setTrackAsSoundWithPermission
   * with the stored values.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    pendingSoundType = requestCode;
    pendingTrackIndex = index;
    String permissionMessage =
      getString(R.string.write_settings_permission_request);
    showConfirmDialog(permissionMessage,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                  startActivityForResult(intent, 50);
                  break;
                }
              default: {
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Hands the newly loaded playlist to the service, keeping its current track
  private void applyPlaylistToService(Playlist newPlaylist) {
    // A service holding no playlist simply receives the new one. Callers assign the new list to
    // playlist before calling, so the matches test compares the service's list with the new list
    // as well.
    if (audioService != null && newPlaylist != null) {
      Playlist aoPlaylist = audioService.getPlaylist();
      if (aoPlaylist != null) {
        if (!aoPlaylist.matches(playlist)) {
          // The service is playing some other playlist, so it is left alone and keeps that
          // playlist.
          if (!aoPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int playlistIndex = aoPlaylist.getCurrentIndex();
          // The old index is reused only if the new list holds the service's current item there;
          // otherwise that item is searched by object and then by URI. E.g. the service is on
          // index 4, the new list gained a track before it, and indexOf finds it at 5, so 5
          // becomes current.
          if (playlistIndex == -1 ||
              !AudioItem.areSame(newPlaylist.getItem(playlistIndex),
                audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playlistIndex = newPlaylist.indexOf(currentItem);
              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              playlistIndex = -1;
            }
          }
          // An index not found (-1) is not applied, so the new list keeps whatever current index
          // it came with.
          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }
        // The service's state is copied only when it had a playlist, so the list row states
        // reflect real playback.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast instance is reused and only its text changes; null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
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
   * A color of -1 means derive one: the contrast color of the toolbar theme, left unchanged if the
   * theme attribute resolves to 0; any other value is used as given. The result tints the play,
   * pause and stop icons and colors the title and time text.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
      }
    } else {
      textColor = color;
    }
    activeTextColor = textColor;
    int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      activeTextColor = ThemeUtils.getOverlayColor(ThemeUtils.getThemeColor(this, themeResId), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, each failing with a long toast: mounted external storage, a loaded playlist, a valid
   * index with an item, not a live stream, and for ringtones a phone device. When all pass it
   * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type; its
   * result comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setTrackAsSound(int trackIndex, int soundType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item == null) {
          Toast.makeText(Radio193365.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }

        if (item.source.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
          Toast.makeText(Radio193365.this, message, Toast.LENGTH_LONG).show();
        } else if (!isPhoneDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(Radio193365.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent =
            new Intent(Radio193365.this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
      } else {
        Toast.makeText(Radio193365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message =
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(Radio193365.this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is looked up lazily because onStop does not keep it valid across every path that
   * shows time.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Marks the index current on the activity's list, then acts only when the adapter has an item
   * there and the service exists: the playlist is handed over and a play intent carrying
   * TRACK_INDEX is sent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi reload the now-playing title, since
      // it only sets the title while this field is null.
      trackTitleView = null;
      // If the service is not bound a bind is started and serviceStartRequested stops onStart from
      // binding twice; the UI then refreshes in onServiceConnected.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is kept alongside the view because it is saved in the instance state and compared
   * with the no_track string when playback stops.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other value throws
   * IllegalArgumentException, and the callers in this class pass only those three.
   */
  private String getSoundTypeName(int soundType) {
    String name;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  private static String getEventKey() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Re-expands the playlist from the resource arrays. A template playlist with the fixed id, the
   * order from getPlaylistOrder, repeat OFF and this class as owner is handed to the manager
   * through its static setter, which must happen before startService. The EXPAND intent carries
   * the array resource ids and asks for a save after expanding; the result arrives as
   * PLAYLIST_EXPANDED or ERROR, and both paths stop the spinner started here.
   */
  private void refreshPlaylist() {
    Intent playlistIntent =
      new Intent("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.EXPAND", null,
          this.getApplicationContext(), Radio193365_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Radio193365/radio_playlist_691654_270583_193365";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.order = getPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio193365_PlaylistManager.setPlaylist(builder.build());
    playlistIntent.putExtra(
        "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio193365_track_files);
    playlistIntent.putExtra(
        "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio193365_track_titles);
    playlistIntent.putExtra(
        "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio193365_track_descriptions);
    playlistIntent.putExtra(
        "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio193365_track_types);
    playlistIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME",
        "Radio193365_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(playlistIntent);
    startRefreshSpinner();
  }

  /**
   * The first call creates the adapter with this activity as item and context listener; later
   * calls point the existing adapter at the current playlist. The scroll position comes from the
   * "listIndex" value that savePlaylistPosition writes to the activity's private preferences.
   */
  private void updateTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193365));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }

      if (autoPlayPending && playlist != null && audioService != null) {
        boolean thisPlaylist =
          playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts from the first track only while the service is stopped, or is paused
        // on another playlist. Either way the flag is consumed.
        if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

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
   * Stores the first fully visible row (0 when none is, as -1 is returned) plus the playlist's
   * playback state name and current index, using a synchronous commit. Runs from onPause and
   * before a refresh so a rebuilt list can scroll back.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Most UI updates are gated on this so a service playing another playlist does not change this
   * screen.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below API 23 no runtime check exists, so writing settings is treated as allowed.
   */
  private boolean canWriteSettings() {
    boolean canSet = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canSet = Settings.System.canWrite(this);
    }
    return canSet;
  }

  /**
   * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as non-phone; a missing
   * TelephonyManager counts as a phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager telephony =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null ||
      telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the options menu is not built yet, the request is remembered and onCreateOptionsMenu
   * replays it once refreshMenuItem exists.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Acts only when the service plays this playlist. The title is set only while trackTitleView is
   * null, i.e. before the first lookup or after playTrack or onStop cleared it. When the service
   * is playing, the position poller is scheduled one second ahead.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          this.setTimeText(TimeFormatter.format(seekPosition));
        } else {
          this.setTimeText("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        this.setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist travels through the manager's static setter, not the intent, so the setter must
   * run before startService.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.SAVE", null,
        this, Radio193365_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193365_playlist.json");
    Radio193365_PlaylistManager.setPlaylist(playlist);
    startService(playlistIntent);
  }

  @Override
  public void onItemClick(int pos) {
    // Negative positions are ignored; any other position is passed to playTrack.
    if (pos >= 0) {
      playTrack(pos);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry uses the action as its group and the track position as its item id, which is how
    // onContextItemSelected recovers both. The ringtone entry appears only on phone devices; the
    // others follow their enable flags.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && isPhoneDevice())
        menu.add(MENU_RINGTONE, position, 0,
            R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(MENU_NOTIFICATION, position, 0,
            R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(MENU_ALARM, position, 0,
            R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(MENU_SHARE, position, 0,
            R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio193365_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * permission is now granted and a request is pending, the flow moves on to the
   * storage-permission step; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingSoundType != -1 && pendingTrackIndex != -1) {
          setTrackAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
        }
      } else {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int viewId = view.getId();

    // Play hands the activity's playlist to the service and starts at its current index, or at
    // index 0 when there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
        this.startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // While the service plays this playlist, prev and next go to the service; otherwise only the
      // list's current index moves and the rows redraw, with nothing played.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        this.startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio193365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        this.startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio193365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, reading the list's order when a playlist exists.
      if ((playlist != null ? playlist.order : getPlaylistOrder()) == Playlist.PlaylistOrder.SEQUENTIAL) {
        this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing playlist or mode
      // as OFF.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
        playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    // The item id is the track position set in onCreateTrackContextMenu; an id of -1 skips
    // handling and goes to the superclass.
    final int index = item.getItemId();
    if (index != -1) {
      // handled stays true for every known group even when an enable flag blocks the action, so
      // only unknown groups reach the superclass.
      handled = true;
      switch (item.getGroupId()) {
        case MENU_RINGTONE: {
            if (ringtoneMenuEnabled) {
              // On API 23 and later the write-settings grant comes first, then
              // setTrackAsSoundWithPermission checks storage permission.
              if (canWriteSettings()) {
                setTrackAsSoundWithPermission(MENU_RINGTONE, index);
              } else {
                requestWriteSettingsPermission(MENU_RINGTONE, index);
              }
            }
            break;
          }
        case MENU_NOTIFICATION: {
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                setTrackAsSoundWithPermission(MENU_NOTIFICATION, index);
              } else {
                requestWriteSettingsPermission(MENU_NOTIFICATION, index);
              }
            }
            break;
          }
        case MENU_ALARM: {
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                setTrackAsSoundWithPermission(MENU_ALARM, index);
              } else {
                requestWriteSettingsPermission(MENU_ALARM, index);
              }
            }
            break;
          }
        case MENU_SHARE: {
            if (shareMenuEnabled) {
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                  // An item at the index gives the "listening to" text for that track; a
                  // zero-length result falls back to the app name. The share intent is sent only
                  // when one was built.
                  String shareText = buildListeningToText(trackItem);
                  if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appThemeId));
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
              }
            }
            break;
          }
        case MENU_TRACK_INFO: {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                trackItem.source.isLiveStream();
                // The item is stored before showing dialog 3 because onPrepareDialog for that
                // dialog reads pendingTrackInfoItem to start the fetch.
                pendingTrackInfoItem = trackItem;
                showDialog(3);
              }
            }
            break;
          }
        case MENU_CACHE_DOWNLOAD: {
            if (playlist != null) {
              AudioItem toDownload = playlist.getItem(index);
              // Only downloadable, non-live items are queued. The bound service is called
              // directly; without it an intent starts the cache service with the URI and an
              // AUTOPLAY extra of true.
              if (toDownload != null && toDownload.isDownloadable() && !toDownload.source.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(toDownload.uri, false, true);
                } else {
                  Intent cacheItemIntent =
                    new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                  cacheItemIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI",
                      toDownload.uri);
                  cacheItemIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                  startService(cacheItemIntent);
                }

                getEventKey();
                getActivityTitleForAnalytics();
              }
            }
            break;
          }
        case MENU_CACHE_STREAM: {
            if (playlist != null) {
              AudioItem toStream = playlist.getItem(index);
              // Same as the download case, but the intent path sends AUTOPLAY false and no
              // analytics calls follow.
              if (toStream != null && toStream.isDownloadable() && !toStream.source.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(toStream.uri, false, false);
                } else {
                  Intent cacheItemIntent =
                    new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                  cacheItemIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI",
                      toStream.uri);
                  cacheItemIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                  startService(cacheItemIntent);
                }
              }
            }
            break;
          }
        case MENU_CACHE_CANCEL: {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null) {
              AudioItem toCancel = playlist.getItem(index);
              if (toCancel != null) {
                cacheService.cancelDownload(toCancel.uri);
              }
            }
            break;
          }
        case MENU_RUN_TRACK: {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
          }
        case MENU_CACHE_RUN: {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
          }
        case MENU_PAUSE: {
            if (audioService != null && playlist != null) {
              // Pause, like stop and reset below, applies only when the service holds this
              // playlist and the chosen row is its current track.
              boolean canPlayTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
              if (canPlayTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
              }
            }
            break;
          }
        case MENU_STOP: {
            if (audioService != null && playlist != null) {
              boolean canPlayTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
              if (canPlayTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
              }
            }
            break;
          }
        case MENU_RESET_TRACK: {
            if (audioService != null && playlist != null) {
              boolean canPlayTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
              boolean updateUi = false;
              // The current track is rewound in the service and, with the cache bound, its stored
              // cache position is set to 0; other tracks only get the cache reset, and the rows
              // redraw whenever something changed.
              if (canPlayTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.rewind();
                if (cacheService != null) {
                  cacheService.setPosition(playlist.getUri(index), 0);
                }
                updateUi = true;
              } else if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(index), 0);
                updateUi = true;
              }
              if (updateUi) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
            break;
          }
        case MENU_DELETE_CACHED_FILE: {
            if (playlist != null) {
              AudioItem toDelete = playlist.getItem(index);
              if (toDelete != null) {
                if (cacheService != null) {
                  // Deletion goes through the bound service when available, otherwise through a
                  // DELETE intent to the cache service.
                  cacheService.deleteCachedFile(toDelete.uri);
                } else {
                  Intent deleteIntent =
                    new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI",
                      toDelete.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          }
        default:
          handled = false;
          break;
      }
    }
    return handled ? true : super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The superclass runs first; it is expected to set the content view, since findViewById is
    // used right after.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio193365_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Specify the layout to inflate
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 equals View.NO_ID, so the inflated controls keep the id their own layout gives them.
      stub.setInflatedId(-1);
      // Inflate the ViewStub
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appThemeId == -1) {
      appThemeId = AppInfo.getThemeId(this);
    }

    boolean restoredTrackInfo = false;
    if (savedInstanceState != null) {
      // Restores the track-info fields so the info dialog can be rebuilt, plus the spinner and
      // refresh flags; the "LastBad7Html" key pairs with onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem =
        (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was pending or the info dialog was open before recreation, which forces
      // a zero max age below.
      restoredTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    autoPlayPending = false;

    // With the manager idle, an expandable playlist is loaded from its saved file with a one-day
    // maximum age (86400000 ms = 24 × 60 × 60 × 1000), or 0 while track info is showing or being
    // restored. A non-expandable playlist is built straight from the resource arrays and shown at
    // once.
    if (!Radio193365_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio193365_track_types, R.array.Radio193365_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = !showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193365/radio_playlist_691654_270583_193365";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio193365_track_files,
            R.array.Radio193365_track_titles,
            R.array.Radio193365_track_descriptions, R.array.Radio193365_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.order = getPlaylistOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        updateTrackList();
      }
    } else {
      // With the manager busy, its broadcast later delivers the playlist; expandability is
      // recomputed only on a fresh start because a restored state already holds it.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio193365_track_types,
            R.array.Radio193365_track_files);
      }

      if (Radio193365_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout =
      (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAds(this, contentAdLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Current screen rotation, read from the default display.
      rotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive colors from the theme until onToolbarSwatchReady supplies a
    // control color.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: each is created once and refreshed in onPrepareDialog on every show.
   * trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
   * scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag so a later recreation does not reopen the
              // dialog.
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
      case 3:
        {
          ProgressDialog progress = new ProgressDialog(this);
          dialog = progress;
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the progress dialog cancels the fetch, drops the pending item and
              // removes the dialog so it is rebuilt fresh next time; with no running task nothing
              // is done.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
              }
            }
          });
          break;
        }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced into the action bar with an icon when sharing is enabled, otherwise
    // removed.
    if (shareOptionEnabled) {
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

    // The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
    // starts now that the item exists; otherwise the item is removed and refreshMenuItem cleared.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Any running info fetch is cancelled and references dropped, so nothing keeps pointing at
    // this destroyed activity through these fields.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share:
        {
          String shareText = "";
          // Sharing prefers the service's now-playing text unless it equals the no_track string,
          // appending the current item's URI when shareable; this reads the service's track
          // whatever playlist it plays. Without a current service track the playlist's current
          // item is used, and an empty text falls back to the app name.
          if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
              shareText = getString(R.string.listening_to, title);

            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null && trackItem.hasShareableUri()) {
              if (shareText.length() > 0)
                shareText += " ";
              shareText += trackItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildListeningToText(playlist.getCurrentItem());
          }
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeId));
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

          startActivity(shareIntent);
          handled = true;
          break;
        }

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
        handled = true;
        break;

      // The scroll position is saved first so the list can return to it once the expanded playlist
      // arrives.
      case R.id.refresh:
        savePlaylistPosition();
        refreshPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // The shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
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

      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Runs on every pause so the list position and playback state survive the activity being
    // killed.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each of the artist, album, year, stream and description sections shows its heading, rule and
    // text only when its value is non-empty, and hides all three otherwise.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View horizRule = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView =
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (horizRule != null)
            horizRule.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (horizRule != null)
            horizRule.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        horizRule = trackInfoView.findViewById(R.id.album_line);
        TextView albumView =
          (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (horizRule != null)
            horizRule.setVisibility(View.VISIBLE);
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (horizRule != null)
            horizRule.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        horizRule = trackInfoView.findViewById(R.id.year_line);
        TextView yearView =
          (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (horizRule != null)
            horizRule.setVisibility(View.VISIBLE);
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (horizRule != null)
            horizRule.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        horizRule = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView =
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (horizRule != null)
            horizRule.setVisibility(View.VISIBLE);
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (horizRule != null)
            horizRule.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        horizRule = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView =
          (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (horizRule != null)
            horizRule.setVisibility(View.VISIBLE);
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the description's height is
              // known; trackInfoScrollY is 0 for fresh info and the saved offset after recreation.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (horizRule != null)
            horizRule.setVisibility(View.GONE);
          if (descriptionView != null)
            descriptionView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch when it is shown. Live streams fetch stream metadata unless the
      // URI is lastBadHtml; other items read tags from a bundled asset or from the remote URI.
      // Every path ends in showTrackInfo or, after a successful tag load, in the info dialog.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;
            StreamMetadataTask.OnLoadListener shoutcastListener = new StreamMetadataTask.OnLoadListener() {
              @Override
              public void onLoad(ShoutcastInfo result) {
                ShoutcastInfo info = (ShoutcastInfo) result;
                // A null result records this URI so the next request for the same stream skips
                // straight to empty info.
                if (info == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, info);
              }
            };
            StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          RemoteTrackInfoTask.OnLoadListener listener = new RemoteTrackInfoTask.OnLoadListener() {
            @Override
            public void onLoad(TrackInfo result) {
              TrackInfo info = result;
              // A failed tag load still shows the basic item info.
              if (info == null) {
                showTrackInfo(item, ShoutcastInfo.empty());
                return;
              }
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              // The success path clears the task and pending item itself and removes the progress
              // dialog, mirroring showTrackInfo but with the tag fields filled.
              removeDialog(3);

              trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
              trackInfoAlbum = info.album;
              trackInfoArtist = info.artist;
              trackInfoYear = info.year;
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          if (item.isAsset()) {
            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
            trackInfoTask = assetTask;
            try {
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset path is the playlist folder plus the URI, e.g. folder "tracks" and URI
              // "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e1) {
              e1.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, ShoutcastInfo.empty());
                  }
                });
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask =
              new RemoteTrackInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            Toast.makeText(Radio193365.this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the sound groups used by setTrackAsSoundWithPermission; a grant sets
   * the stored track as that sound. The pending request is cleared for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case MENU_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MENU_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MENU_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return: an already expanded one is expanded
    // again, and a saved one is reloaded with a one-day maximum age.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio193365_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping the instance; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved so onCreate can resume the fetch after recreation.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo",
          pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog only while it is open; otherwise the last
    // stored value is not written.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The START intent binds with BIND_AUTO_CREATE, and the flags stop a second bind when
    // playTrack already started one.
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    // Receivers are created and registered only when their field is null, which onStop ensures
    // after unregistering, so each is registered once per start.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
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
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
            "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // With the service already connected, the UI is brought up to date right away.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio193365_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    // Both flags are cleared so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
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

    // The timer is stopped and the time view left visible so the next start does not begin in a
    // hidden state.
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    // Views are cleared so they are looked up again, and updatePlaybackUi reloads the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    // A background color of -1 leaves the controls' background unchanged; the control color always
    // goes to applyThemeColors, where -1 means derive from the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(controlColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
   * Takes new playlists from the manager. For a load or expansion the repeat mode is reset to OFF,
   * the order comes from getPlaylistOrder, the list goes to the service through
   * applyPlaylistToService and is then shown. A failed load triggers an expansion from the
   * resource arrays, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it tests the old list: true when the service
        // has no playlist or holds the one this screen showed.
        boolean playlistMatch = audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder oldOrder = getPlaylistOrder();
        Playlist newPlaylist = Radio193365_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.order = oldOrder;
          applyPlaylistToService(playlist);

          updateTrackList();
          // A loaded playlist is saved back again through the manager, which an expanded one skips
          // because the expansion request already asked for a save.
          savePlaylist();

          // When the service held no list or the old one, the new list is set on it directly, even
          // in cases applyPlaylistToService returned early.
          if (playlistMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // After a load, blinking resumes if the service is paused on this list.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
              AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } else if ("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
      } else if ("com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatch = audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder oldOrder = getPlaylistOrder();
        Playlist newPlaylist = Radio193365_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.order = oldOrder;
          applyPlaylistToService(playlist);

          updateTrackList();

          if (playlistMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshSpinner();
      } else if (!"com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra =
          intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // The status extra holds a PlaylistStatus enum name; only ERROR_EXPANDING changes the
          // UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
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
      // Every broadcast is ignored unless the service is playing this playlist, so another
      // playlist's playback never changes this screen.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
        String stateText =
          intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
        intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
        // The state extra is a PlaybackState enum name converted with valueOf.
        AudioService.PlaybackState state =
          AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // Preparing shows the new title, switches to the pause button, ends any blinking and
          // resets the time to "0:00".
          case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);

              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
                seekBar.setProgress(0);
              Radio193365.this.setTimeText("0:00");
              break;
            }
          case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null)
                seekBar.setProgress(0);
              Radio193365.this.setTimeText("0:00");

              updatePlayPauseButtons(false);

              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // On stop the title is blanked, except when it already shows the no_track string.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
          case Playing: {
              // Playing refreshes the UI, which also restarts the position poller.
              Radio193365.this.updatePlaybackUi();
              updatePlayPauseButtons(true);

              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
          case Paused: {
              updatePlayPauseButtons(false);

              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            }
          default:
            break;
        }
        // Rows redraw after every state change so each row reflects the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
        // The pushed position is shown directly; the seek bar is updated only when it exists.
        if (seekBar != null) {
          int seekPosition =
            intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          Radio193365.this.setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition =
            intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
          Radio193365.this.setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track string; while the service is stopped, any other text is
        // replaced by an empty title unless the current title is the no_track string.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
        String errorMessage =
          intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles cache entries with the files on disk and with what the service plays, then redraws
   * the list when anything changed. It reads the activity's playlist and services from a
   * background thread and stops early once cancelled.
   */
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
    Radio193365 activity;

    @Override
    protected Boolean doInBackground(Void... parms) {
      boolean listChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoDelete = CacheSettings.areTracksCached();
        boolean autoDownload = CacheSettings.isDownloadContiguous();
        if (activity.audioService != null) {
          boolean playlistsMatch =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the lists differ, isCurrent is only ever used together with playlistsMatch, so it
          // has no effect then.
          AudioItem current =
            playlistsMatch ? activity.audioService.getCurrentItem() :
            AudioItem.empty();
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem o = activity.playlist.getItem(i);
            if (o == null)
              continue;
            String uriString = o.uri;
            boolean isCurrent = o.isSameAs(current);
            if (activity.cacheService.hasItem(uriString)) {
              CacheItem item = activity.cacheService.getItem(uriString);
              if (item.completed) {
                // A completed entry counts as present only when CacheSettings.areTracksCached() is
                // true and its file exists at the cache path; otherwise it is marked not
                // completed.
                boolean fileExists = autoDelete && activity.cacheService != null
                    && uriString != null && uriString.length() > 0
                    && new File(activity.cacheService.getPath(uriString)).exists();
                if (!fileExists) {
                  activity.cacheService.setCompleted(uriString, false);
                  listChanged = true;
                }
              }
              CacheItem.CacheState state = item.state;
              // With contiguous download on, a QUEUED downloadable, non-live item starts
              // downloading. In all other cases a PLAYING or STREAMING entry that is not this
              // list's current track is set back to STOPPED.
              if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  if (!playlistsMatch || !isCurrent) {
                    activity.cacheService.setState(uriString,
                        CacheItem.CacheState.STOPPED);
                    listChanged = true;
                  }
                }
              } else {
                if (o.isDownloadable() && !o.source.isLiveStream()) {
                  activity.cacheService.download(o.uri, false, false);
                }
              }
            }
            // The current track of a matching list takes the service's state: STREAMING or PLAYING
            // while playing, depending on isStreaming, or PAUSED while paused.
            if (isCurrent && playlistsMatch) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setState(uriString,
                      CacheItem.CacheState.STREAMING);
                  listChanged = true;
                } else {
                  activity.cacheService.setState(uriString,
                      CacheItem.CacheState.PLAYING);
                  listChanged = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setState(uriString,
                    CacheItem.CacheState.PAUSED);
                listChanged = true;
              }
            }
          }
        } else {
          // With no service, only completed flags are checked against the files, using the same
          // rule as above.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem o = activity.playlist.getItem(i);
            if (o == null)
              continue;
            String uriString = o.uri;
            if (activity.cacheService.hasItem(uriString)
                && activity.cacheService.getItem(uriString).completed) {
              boolean fileExists = autoDelete && activity.cacheService != null
                  && uriString != null && uriString.length() > 0
                  && new File(activity.cacheService.getPath(uriString)).exists();
              if (!fileExists) {
                activity.cacheService.setCompleted(uriString, false);
                listChanged = true;
              }
            }
          }
        }
      }
      return new Boolean(listChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean listChanged) {
      // Skips the redraw when cancelled, when nothing changed or when the list view is gone.
      if (!isCancelled() && listChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
