/*
 * Runs playlist work one request at a time on the IntentService worker thread. Load intents read a
 * playlist file and check its age. Expand intents rebuild the current in-memory playlist with
 * tracks taken from string-array resources. Save intents write the current playlist to a file.
 * Each step records its progress in a status held both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Results
 * go out as default-category broadcasts, and the loaded or expanded playlist is kept in a static
 * field shared across the package.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193374_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.LOAD";
  public static final String EXTRA_FILENAME = "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_EXPAND = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.EXPAND";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_SAVE = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.SAVE";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_CANCEL = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_ERROR = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_STATUS = "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS";
  private static final String PREF_FILE = "com.mivorio.dev270583.app691654.Radio193374.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Default age limit when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 =
   * 86,400,000 ms, one day.
   */
  private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;
  /**
   * Static, so the playlist outlives this service instance. Load and expand write it, and expand
   * and save read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirror of the persisted status, read when building error and not-loaded broadcasts; each new
   * instance starts at UNKNOWN.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set by a cancel intent and never cleared, so it also affects later load and expand intents
   * handled by the same instance.
   */
  private volatile boolean cancelled;

  public Radio193374_PlaylistManager() {
    super(Radio193374_PlaylistManager.class.getSimpleName());
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio193374_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Returns the parsed playlist only when loading neither failed nor was cancelled and the file
   * timestamp is recent enough. Otherwise it returns null, with the status set to STALE,
   * ERROR_LOADING or NOT_FOUND. On cancellation the status is left as LOADING for the caller to
   * handle.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    // Stored in the field so onStartCommand or onDestroy can mark it cancelled while it runs.
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the call.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long age = now - playlistLoader.timestamp;
          // A limit of zero or less turns the check off. A negative age means a timestamp in the
          // future, which also counts as stale. Example: under the default limit, a file 25 hours
          // old gives 90,000,000 > 86,400,000, so the result is STALE and null.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
   * or empty filename, or an IOException instead sets ERROR_SAVING and sends an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any earlier loader in the field, so a cancel intent now targets this save;
    // onDestroy leaves it alone while the status is SAVING.
    playlistLoader = new Playlist.PlaylistFile(playlist);
    if (playlistLoader != null) {    
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Uses commit, which writes synchronously, so a readStatus call from another component sees the
   * new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra carries the current status name, so callers set the status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN until setStatus has stored a value. The stored string is an enum name, turned
   * back into a constant with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
      context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        result = PlaylistStatus.valueOf(
            prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * These helpers read the persisted status, so they work from any component without a reference
   * to a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || 
        status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || 
        status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is marked cancelled unless a save is under way, which lets a
    // save finish. The expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && 
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || 
        playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so pollers see the request even when
        // it fails at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);          
          // Cancellation is checked before the result, so a playlist read before a cancel arrived
          // is dropped and CANCELLED_LOADING is reported. A cancelled expander left over from an
          // earlier expand on this instance also counts.
          if (cancelled || (playlistLoader != null && 
              playlistLoader.isCancelled()) || (playlistExpander != 
              null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist changes only on a successful load; the status stays FRESH as
              // set by loadPlaylist.
              currentPlaylist = newPlaylist;
              newIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(newIntent);
            }
          } else {
            // A null result without cancellation: the status holds the reason loadPlaylist set,
            // such as STALE or NOT_FOUND, and is sent as an extra.
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_STATUS, status.name());
            newIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(newIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        boolean save = false;
        String saveFilename = null;
        // Read once into a local so that every later step and the builder use the same playlist,
        // even if setCurrentPlaylist is called from another thread meanwhile.
        Playlist localCurrentPlaylist = currentPlaylist;
        if (localCurrentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = localCurrentPlaylist.id;
          // Resource ids default to 0 when the extra is absent; Resources.getStringArray throws
          // NotFoundException for an id with no array.
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          saveFilename =
            intent.getStringExtra(EXTRA_FILENAME);
          // Saving is requested only when the save flag is true and the filename is not the empty
          // string; savePlaylist checks a null name itself.
          if (!"".equals(saveFilename) && 
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                  false)) {
            save = true;
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrentPlaylist.id);
          } else if (localCurrentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The builder starts from the current playlist's id and title, and the order and
              // repeat mode are copied so the expanded playlist keeps them. It is kept in the
              // field so a cancel can reach it.
              playlistExpander = new Playlist.PlaylistBuilder(
                  localCurrentPlaylist.id, localCurrentPlaylist.title);
              if (playlistExpander != null) {
                final String[] files = 
                  resources.getStringArray(filesResId);
                final String[] titles = 
                  resources.getStringArray(titlesResId);
                final String[] descriptions = 
                  resources.getStringArray(descriptionsResId);
                final String[] trackTypes = 
                  resources.getStringArray(trackTypesResId);
                playlistExpander.order =
                  localCurrentPlaylist.order;
                playlistExpander.order =
                  localCurrentPlaylist.order;
                playlistExpander.repeatMode =
                  localCurrentPlaylist.repeatMode;
                playlistExpander.repeatMode =
                  localCurrentPlaylist.repeatMode;
                // Tracks come from four parallel string arrays, all handed to addTracks together
                // before build.
                expandedPlaylist = 
                  playlistExpander.addTracks(files, titles,
                      descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that reached the builder takes precedence, and any playlist built is
          // discarded.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist get the expanded one.
              currentPlaylist = expandedPlaylist;
              newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(newIntent);
            }
            if (save) {
              // The save runs after the EXPANDED broadcast, so receivers get that broadcast before
              // the save status changes.
              savePlaylist(expandedPlaylist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, unless it rejects its inputs and goes straight to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches work already
    // running in onHandleIntent. The cancel intent is still passed on to the queue, where
    // onHandleIntent does nothing with it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service leads to onDestroy, which again cancels any loader or expander still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
