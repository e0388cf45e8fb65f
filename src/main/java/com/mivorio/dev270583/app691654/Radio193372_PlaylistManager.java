/*
 * Runs playlist work as a queued IntentService. LOAD reads a playlist file and checks its age,
 * EXPAND rebuilds the current playlist with tracks taken from four string-array resources, and
 * SAVE writes the current playlist to a file. The result is kept in a static playlist field shared
 * across the process and read through getPlaylist, and each outcome is announced by a broadcast.
 * Each status change goes through setStatus, which holds it in a volatile field and also writes it
 * to private SharedPreferences, so the static query methods can report progress from any context.
 * A CANCEL intent is acted on in onStartCommand, before the queue reaches it, by setting the
 * cancelled flag and cancelling the current loader and builder.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193372_PlaylistManager extends IntentService {

    /**
     * Latest status set by setStatus. broadcastError and the not-loaded broadcast read it, and
     * onDestroy checks it so that a running save is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread, hence volatile. It is never reset, so it stays set
     * for every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * callers of getPlaylist and setPlaylist.
     */
    private static Playlist playlist;
    /**
     * Current builder, kept in a field so onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Current file task for a load or a save, kept in a field so it can be marked cancelled from
     * the main thread.
     */
    private volatile Playlist.PlaylistFile loader;

    public Radio193372_PlaylistManager() {
        super("Radio193372_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return Radio193372_PlaylistManager.playlist;
    }

    /**
     * Returns the parsed playlist only when the file loaded without cancellation or failure and
     * its timestamp is no older than maxAgeMilliseconds; a max age of zero or less accepts any
     * age. For example, with a max age of 86400000 ms, a file stamped 90000000 ms before now is
     * STALE and null is returned. A timestamp in the future gives negative staleness and is also
     * STALE. A cancelled load leaves the status unchanged, so the caller has to check cancellation
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The current time is sampled before loading, so staleness is measured from when
                // the request began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(Radio193372_PlaylistManager.this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long staleness = currentTimeMillis - loader.timestamp;
                    if ((maxAgeMilliseconds <= 0L) || ((staleness >= 0L) && (staleness <= maxAgeMilliseconds))) {
                        playlist = loader.readPlaylist(Radio193372_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences rather than from a service instance, so any context can
     * query it even when no service is running. With no stored value the result is UNKNOWN.
     * valueOf throws if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
            retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    static void setPlaylist(Playlist playlist) {
        Radio193372_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise a successful save sends PLAYLIST_SAVED with the filename, and an
     * IOException sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader, so a CANCEL intent can mark it cancelled, while onDestroy skips it
            // as long as the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio193372_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes with commit, which is synchronous, so the stored value is in place before any
     * broadcast that follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
           }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, adding the filename and playlist id
     * extras only when they are non-null. Callers set the status first, so the extra describes
     * this failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These queries read only the persisted status, so they work without the service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed, while a pending or
        // running load is marked CANCELLED. The builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A missing or empty filename fails before any file access.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load that returned a
                    // playlist before the cancel arrived still reports CANCELLED_LOADING and is
                    // not published.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published to the static field before the broadcast
                            // is sent, so receivers can fetch it through getPlaylist.
                            setPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                Resources resources;
                String[] audioFiles, audioTitles, audioDescriptions, audioTrackTypes;
                // EXPAND works on the playlist already in the static field. If there is none, the
                // result is ERROR_EXPANDING with a null playlist id.
                Playlist playlist = getPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id must name a string-array resource. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    int audioFilesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
                    int audioTitlesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int audioDescriptionsResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int audioTrackTypesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                    // Saving depends on the boolean extra and is turned off for an empty filename.
                    // A null filename still sets the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!("".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // The new builder is stored in expander before tracks are added, so a
                        // CANCEL that arrives during addTracks can reach it.
                        if ((playlist != null) && ((resources = getResources()) != null) && (((expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null))) {
                            audioFiles = resources.getStringArray(audioFilesResId);
                            audioTitles = resources.getStringArray(audioTitlesResId);
                            audioDescriptions = resources.getStringArray(audioDescriptionsResId);
                            audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
                            // Copies the source playlist's metadata into the builder, so the
                            // rebuilt playlist keeps it.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                        }
                    }
                }
                // A cancelled builder takes precedence over any built result, so a cancelled
                // expansion is never published or saved.
                if ((playlist != null) && (expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before PLAYLIST_EXPANDED
                        // is sent. Saving, if requested, happens after that broadcast.
                        setPlaylist(expandedPlaylist);
                        broadcast.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME"));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is in the static field. If there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getPlaylist();
                savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193372.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
