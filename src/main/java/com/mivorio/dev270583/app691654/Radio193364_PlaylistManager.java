/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast in the default category. A
 * loaded or expanded playlist is kept in the static sharedPlaylist. Later expand and save requests
 * read it, so an expand needs an earlier successful load or a setPlaylist call. Every status
 * change goes through setStatus, which writes both a field and private shared preferences, so the
 * static readStatus checks can see it from any context. Cancel requests are caught in
 * onStartCommand on the main thread, which flags and stops the current loader or expander while
 * the worker checks those flags after each step.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio193364_PlaylistManager extends IntentService {
    // Actions to perform
    private static final String ACTION_SAVE     = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD     = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.action.CANCEL";

    // Extra parameters
    private static final String EXTRA_FILENAME = "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS";

    // Broadcasts to send
    private static final String BROADCAST_PLAYLIST_LOADED   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR   = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance; written by a successful load or expand and by
     * setPlaylist, and read by expand and save.
     */
    private static Playlist sharedPlaylist;
    private static final String PREFS_NAME = "com.mivorio.dev270583.app691654.Radio193364.PlaylistManager";
    /**
     * In-memory copy of the last status set by this instance; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving; volatile because the main thread cancels it in
     * onStartCommand and onDestroy while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared in this instance, so every later load or
     * expand handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio193364_PlaylistManager() {
        super("Radio193364_PlaylistManager");
    }

    /**
     * Returns the current shared playlist.
     */
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Sets the current shared playlist.
     */
    static void setPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Reads the current loading/expanding/saving status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when no status was ever stored, so a fresh install never reads as
        // loading, expanding or saving.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            final String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(s);
        }
        return currentStatus;
    }

    /**
     * Returns true if the playlist is expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save helper, so the SAVING check is what keeps an active
        // save from being flagged as cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel loading, but not a save in progress.
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel expansion.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
                // With a null or empty filename nothing is loaded; the error broadcast then
                // carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    // No filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a non-null playlist is dropped and
                    // not stored in sharedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Notify receivers that loading failed or the file is stale.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist stored (STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING if the load was silently cancelled), so receivers
                        // can tell why.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistIntent);
                    } else if (playlist != null) {
                        // Notify receivers that a new playlist is loaded.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is replaced only here on success, so a stale, missing or
                        // failed load keeps the previous playlist.
                        sharedPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a setPlaylist call from another thread during the build does not
                // change which playlist is expanded.
                Playlist expandableSharedPlaylist = sharedPlaylist;
                if (expandableSharedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = expandableSharedPlaylist.id;
                    Playlist playlist = null;
                    // The four resource IDs default to 0 and are passed unchecked to
                    // getStringArray below.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExing = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build skips it entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandableSharedPlaylist.id);
                    } else if (expandableSharedPlaylist != null) {
                        // Build the expanded playlist from the resource arrays.
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(expandableSharedPlaylist.id, expandableSharedPlaylist.title);
                            if (expander != null) {
                                final String[] titles, descriptions, trackTypes, files;
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                files = res.getStringArray(filesResId);
                                expander.description = expandableSharedPlaylist.description;
                                expander.link = expandableSharedPlaylist.link;
                                expander.imageUrl = expandableSharedPlaylist.imageUrl;
                                expander.category = expandableSharedPlaylist.category;
                                // addTracks takes the arrays in files, titles, descriptions,
                                // trackTypes order, not the order they are fetched in, so keep
                                // that order when changing either call.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes priority over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Notify receivers that the playlist is expanded.
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistIntent);
                        }
                        // The save runs after the expanded broadcast, so the stored status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExing) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently shared; if none is shared, or no filename
                // is given, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, the cancel request is handled by onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // even while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel
                // onHandleIntent still receives the cancel action afterwards and ignores it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // IntentService's onDestroy quits its worker looper, so intents still queued
                // behind the running one are dropped.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here, so the stored status stays LOADING; a
                // failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Loaded, not cancelled and no error.
                    final long fileSaveTimeDiff = timeNow - loader.timestamp;
                    // With the one-day default, a file saved 25 hours ago gives 90,000,000 >
                    // 86,400,000 and is STALE; a timestamp in the future gives a negative
                    // difference and is also STALE; a maxAge of 0 or less turns the check off.
                    if (maxAgeMillisecs > 0 && (fileSaveTimeDiff < 0 || fileSaveTimeDiff > maxAgeMillisecs)) {
                        // The file is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only read from a file that passed the age check.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, and gets its own status so
                // receivers can tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        // Requires both a playlist and a non-empty filename; otherwise it falls through to the
        // error report at the end.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to the file.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify receivers that the playlist was saved.
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(saveIntent);
                    // Returning here skips the error report below, which is reached for bad
                    // arguments or a failed save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus callers before any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Notify receivers of an error or a cancellation.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the in-memory status, so the caller must set the failure or cancel status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
