/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeps the
 * result in a static current playlist and reports each outcome by broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file and checks its age, EXPAND rebuilds the current
 * playlist with tracks from four string-array resources and can then save it, and SAVE writes the
 * current playlist. Each status change goes through setStatus, which also persists it so the
 * static getStatus helpers can read it from any context. CANCEL is acted on in onStartCommand,
 * which flags the running loader or builder and stops the service.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193362_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers; set only after a
     * successful load or expand, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile fields are written on the worker thread in onHandleIntent but read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever file object ran last: loadPlaylist and savePlaylist both replace it, which
     * is why onDestroy consults status before cancelling it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be the name of a
     * PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    public Radio193362_PlaylistManager() {
        super("Radio193362_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a pending or
        // running load is flagged cancelled; the builder is cancelled in either case.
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
            if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long age = intent.getLongExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, age);
                    // Cancellation wins over a returned playlist, so a cancelled load never
                    // replaces currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                Intent r = new Intent();
                                r.setAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                r.addCategory(Intent.CATEGORY_DEFAULT);
                                // Status stays FRESH, as set by loadPlaylist.
                                currentPlaylist = result;
                                r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(r);
                            }
                        } else {
                            // With no playlist, the status left by loadPlaylist (for example STALE
                            // or NOT_FOUND) goes in the extra so receivers can tell why.
                            Intent r = new Intent();
                            r.setAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            r.addCategory(Intent.CATEGORY_DEFAULT);
                            r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
                            r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(r);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot so that a concurrent setCurrentPlaylist cannot change
                // the source halfway through.
                final Playlist playlist = currentPlaylist;
                Playlist result = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four IDs must be supplied, since the default 0 is not a valid resource
                    // ID for getStringArray.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current one's id, title and metadata, and
                            // its tracks come from the four arrays passed together to addTracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                result = expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)).build();
                            }
                        }
                    }

                    // Checked before the result so a cancelled build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent r = new Intent();
                            r.setAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            r.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(r);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers see the expansion
                        // first and then a SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, was not cancelled and is fresh enough; in
     * each other case it returns null and leaves a status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the request. With
                // a maximum of 86,400,000 and a timestamp 90,000,000 ms old, the result is STALE
                // and null. A timestamp in the future gives a negative age and is also stale
                // unless the maximum is non-positive.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A non-positive maximum age means the saved playlist never goes stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast. Bad input or an IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving during the save flags this save
            // object.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent r = new Intent();
                r.setAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.PLAYLIST_SAVED");
                r.addCategory(Intent.CATEGORY_DEFAULT);
                r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(r);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The in-memory field and the shared preference are updated together. commit writes
     * synchronously, so the value is stored before any broadcast that follows, and a receiver
     * calling getStatus sees the matching status.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", s.name());
                spe.commit();
            }
        }
    }

    /**
     * The status extra carries the current status field; the filename and playlist id are added
     * only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent r = new Intent();
        r.setAction("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.broadcast.ERROR");
        r.addCategory(Intent.CATEGORY_DEFAULT);
        r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            r.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(r);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193362.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
