/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * from a file, expands the in-memory playlist with tracks taken from string-array resources, and
 * saves that playlist to a file. Each job records its progress as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. Each job also reports its outcome with a broadcast carrying the file name,
 * playlist ID or status. The result of a LOAD or EXPAND goes into a static field, and later EXPAND
 * and SAVE requests work on whatever is there. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193373_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file whose "STATUS" key keeps the last status; setStatus
     * writes it and getStatus reads it.
     */
    private static final String
        PREFS_NAME = "com.mivorio.dev270583.app691654.Radio193373.PlaylistManager";

    /**
     * Private, so this constant is only acted on inside onStartCommand; other classes must send
     * the same action string to cancel.
     */
    private static final String
        ACTION_CANCEL = "com.mivorio.dev270583.app691654.Radio193373.PlaylistManager.action.CANCEL";

    // Set flag to cancel loading/expanding
    private volatile boolean cancelled = false;

    /**
     * Reader or writer for the current load or save. It is volatile because onStartCommand and
     * onDestroy set its state to CANCELLED from the main thread while onHandleIntent uses it on
     * the worker thread.
     */
    private volatile Playlist.PlaylistFile loader = null;

    /**
     * Static, so it outlives each service instance and is shared with the package through the
     * accessors below. It is replaced only by a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builder for the current expand, kept in a field so a cancel on the main thread can reach it.
     * It is not cleared after use, so later checks in this instance still see the last one.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * In-memory copy of the last status, read by broadcastError, the NOT_LOADED reply and
     * onDestroy; getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String
            ACTION_LOAD = "com.mivorio.dev270583.app691654.Radio193373.PlaylistManager.action.LOAD";

    public static final String
            ACTION_EXPAND = "com.mivorio.dev270583.app691654.Radio193373.PlaylistManager.action.EXPAND";

    public static final String
            ACTION_SAVE = "com.mivorio.dev270583.app691654.Radio193373.PlaylistManager.action.SAVE";

    public static final String
        BROADCAST_PREFIX = "com.mivorio.dev270583.app691654.Radio193373.PlaylistManager.broadcast.";

    public static final String
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String
        BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String
        // arg: String - Playlist ID
        EXTRA_PLAYLIST_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * EXPAND reads four string-array resource IDs from these extras, together with EXTRA_FILENAME
     * and EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String
            // Args: Integer - Res ID, Integer - Res ID, Integer - Res ID, Integer - Res ID, String - File name, Boolean - Save after expanding
            EXTRA_FILES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID";

    public static final String
            EXTRA_TITLES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID";

    public static final String
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String
            // Arg: String - File name for LOAD, SAVE
            EXTRA_FILENAME = "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";

    /**
     * When this extra is absent, onHandleIntent uses 86,400,000 ms (one day); zero or a negative
     * value turns off the age check in loadPlaylist.
     */
    public static final String
        // Arg: long - Maximum age of playlist
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String
        // Arg: String - Status
        EXTRA_STATUS = "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS";

    public static final String
            // Arg: Boolean - Save after expanding
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio193373_PlaylistManager() {
        super("Radio193373_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service, and
     * returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and isSaving treats it the same way, since an expand may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus s = getStatus(contextWrapper);
        return ((s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus s = getStatus(contextWrapper);
        return ((s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns a playlist only when the header reads without failure or cancellation and the file
     * is young enough, setting FRESH. Otherwise it returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves LOADING on a cancelled read. It replaces the loader field so a
     * cancel reaches this read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Construct a loader
        loader = new Playlist.PlaylistFile();
        // Do our best to make sure we have a loader
        if (loader != null) {
            try {
                // Time is taken before reading, so the read's duration does not add to the age.
                // With a 86,400,000 ms limit, a file stamped 3,600,000 ms earlier is FRESH and one
                // stamped 90,000,000 ms earlier is STALE. A timestamp later than now gives a
                // negative age, which also counts as STALE.
                final long now = System.currentTimeMillis();
                // Read the header, including the last modified time
                loader.load(this, fileName);
                // A cancelled load leaves the status at LOADING and a failed one sets
                // ERROR_LOADING; both return null, so the caller broadcasts NOT_LOADED or
                // CANCELLED_LOADING.
                if ((!loader.hasFailed()) && (!loader.isCancelled())) {
                    // Find the age of the playlist
                    final long age = now - loader.timestamp;
                    // If it's old, don't load it
                    if ((maxAgeMillisecs <= 0) || ((age > -1) && (age <= maxAgeMillisecs))) {
                        // Try to read the playlist
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Indicate that the playlist was stale and needs refreshing
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No saved playlist file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null or empty name, or no playlist, gives ERROR_SAVING and an error broadcast without
     * touching any file. Otherwise the status goes SAVING, then SAVED with a SAVED broadcast, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Construct a loader
            loader = new Playlist.PlaylistFile(playlist);
            // Do our best to make sure we have a loader
            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_SAVED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(reply);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field before persisting, so callers must call this before broadcastError, which
     * reads the field. commit writes synchronously, so a getStatus call right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /*
     * Broadcast an error with the current status.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so the reply carries whatever setStatus stored last.
        reply.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            reply.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(reply);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is first started, or when startService is called
     *
     * We'll use this to cancel the loading of the playlist
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as startService is called, before the intent is queued,
        // so CANCEL can reach the job now running on the worker thread. The cancelled flag stays
        // true for the rest of this instance, so LOAD and EXPAND requests already queued report
        // cancellation. stopSelf ends the service, which leads to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread with one queued intent at a time, so jobs never overlap each
        // other; only cancels run alongside them.
        if (intent != null) {
            final String action = intent.getAction();
            // Check what we're doing
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so pollers see activity during
                // the read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // These checks come before the null check on the playlist, so a cancel flag or
                    // loader failure wins even over a playlist that was read. The expander test
                    // can match a cancelled expand from an earlier request in this instance.
                    if (cancelled ||
                            ((loader != null) && (loader.hasFailed())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Broadcast that the playlist was loaded
                        if (playlist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist changes only on a successful load; every other
                            // outcome leaves the previous one in place.
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(reply);
                        }
                    } else {
                        // Broadcast not loaded
                        final Intent reply = new Intent();
                        // The reply carries the status, so receivers can tell STALE, NOT_FOUND,
                        // ERROR_LOADING or a LOADING left by a cancelled read apart.
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(reply);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist;
                final Playlist newPlaylist;
                final String id;

                // The static field is read once, so the checks and the builder below all use the
                // same playlist even if setCurrentPlaylist runs in the meantime.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    id = oldPlaylist.id;

                    // Missing extras default to 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test when the flag is set. savePlaylist
                    // then refuses it with ERROR_SAVING, so the status ends there even though the
                    // expand worked.
                    final boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is tested before building, so a cancel that arrived
                    // earlier skips the expand entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                    } else if (oldPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Construct an expander
                            expander =
                                new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The new playlist keeps the old ID and title from the constructor
                                // and takes its description, image URL, category and options from
                                // the old one; only the tracks come from the four arrays.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = oldPlaylist.description;
                                builder.imageUrl = oldPlaylist.imageUrl;
                                builder.category = oldPlaylist.category;
                                builder.options = oldPlaylist.options;
                                newPlaylist = builder.
                                                    addTracks(files, titles, descriptions, trackTypes).
                                                    build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }

                    // Report the result, saving the expanded playlist if requested
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast the fact that we've updated a playlist
                        if (newPlaylist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the optional save, so the
                            // save and any later SAVE request use the expanded one. The EXPANDED
                            // broadcast goes out before SAVED, and the final status becomes SAVED
                            // or ERROR_SAVING rather than EXPANDED.
                            currentPlaylist = newPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(reply);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or, when there is no current playlist or no file
                // name, ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * While the status field is SAVING the loader is left alone so the file write can finish; a
     * pending or running expander is cancelled in any case.
     */
    @Override
    public void onDestroy() {
        // If we're saving we don't cancel - we finish
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
