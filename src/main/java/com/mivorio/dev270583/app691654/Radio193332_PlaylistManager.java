/*
 * IntentService that loads, expands and saves a playlist on its worker thread in answer to LOAD,
 * EXPAND and SAVE actions, and reports each outcome as a broadcast. The working playlist lives in
 * a static field: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so
 * something must set it before EXPAND or SAVE can succeed. Every step records its PlaylistStatus
 * both in a volatile field and, under STATUS, in private shared preferences, which the static
 * checks read from any context. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running loader and builder and stops the service.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193332_PlaylistManager extends IntentService {

    /**
     * Mirrors the stored status; broadcastError and onDestroy read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so every later intent this instance
     * handles sees it.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio193332_PlaylistManager() {
        super("Radio193332_PlaylistManager");
    }

    /**
     * Load playlist object from file only if it exists and is not too old
     * @param playlistFilename the file to load from
     * @param maxAgeMillis the maximum age in milliseconds
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if(null != playlistLoader) {

            try{
                // The age is measured against the time of the load request, before the file read
                // begins.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageInMillisecs = now - playlistLoader.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check, and a timestamp in
                    // the future counts as stale. For example, with max 86,400,000 and a
                    // 25-hour-old file, the age is 90,000,000, so the status becomes STALE and
                    // null is returned.
                    if(maxAgeMillis > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillis)){
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is turned into a Playlist. A cancelled load sets no
                        // status here, leaving it at LOADING, and returns null.
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Retrieve the status
     * @param ctx a ContextWrapper instance
     * @return the current PlaylistStatus
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx){

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that setStatus writes. UNKNOWN is returned when
        // no status has ever been stored.
        SharedPreferences settingsStorage = ctx.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager", MODE_PRIVATE);
        if (null != settingsStorage && settingsStorage.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settingsStorage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;

    }

    /**
     * Set the current playlist
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist){

        currentPlaylist = playlist;

    }

    /**
     * Save the current playlist to a file
     * @param playlist the playlist to save
     * @param playlistFilename the file to save to
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename){

        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast below.
        if(null != playlist && null != playlistFilename && !"".equals(playlistFilename)){

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFile(playlist);
            if(null == playlistLoader) return;

            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(intent);
                // Returning here skips the error tail; an IOException falls through to it instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Store the new status
     * @param newStatus the status to store
     */
    private void setStatus(final PlaylistStatus newStatus){

        status = newStatus;
        SharedPreferences settingsStorage = getSharedPreferences("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager", MODE_PRIVATE);
        if (null != settingsStorage ) {
            SharedPreferences.Editor storageEditor = settingsStorage.edit();
            if(null != storageEditor){
                storageEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so a getStatus call
                // afterwards sees the new value.
                storageEditor.commit();
            }
        }

    }

    /**
     * Broadcast an error with the current status
     * @param playlistFilename the file name, may be null
     * @param playlistID the playlist id, may be null
     */
    private void broadcastError(final String playlistFilename, final String playlistID){

        // Broadcast the error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, which is why every caller sets a status before
        // broadcasting an error.
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
        if(null != playlistFilename) intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", playlistFilename);
        if(null != playlistID) intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);

    }

    /**
     * Check if currently expanding a playlist
     * @param ctx a ContextWrapper instance
     * @return true if expanding
     */
    static boolean isExpanding(final ContextWrapper ctx){
        return (PlaylistStatus.EXPANDING == getStatus(ctx));
    }

    /**
     * Check if currently loading or expanding a playlist
     * @param ctx a ContextWrapper instance
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx){
        PlaylistStatus playlistStatus = getStatus(ctx);
        return (PlaylistStatus.LOADING == playlistStatus ||  PlaylistStatus.EXPANDING == playlistStatus);
    }

    /**
     * Check if currently saving or expanding a playlist
     * @param ctx a ContextWrapper instance
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx){
        PlaylistStatus playlistStatus = getStatus(ctx);
        return (PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Stop the loader if it is still busy, unless it is saving
        if(PlaylistStatus.SAVING != status && null != playlistLoader){
            // A loader that is saving is left alone so the file write is not interrupted.
            if(playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // Cancel the expander (if there is one)
        if(null != playlistExpander) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(null != intent){
            final String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
                if(null != playlistFilename && !"".equals(playlistFilename)){
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked after the load and wins even when a playlist was
                    // read successfully.
                    if(cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }else if(null != playlist){
                        if(null != playlist){
                            // Broadcast the loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio193332_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot, so a later setCurrentPlaylist call cannot swap the
                // source during the build.
                Playlist source = currentPlaylist;
                String sourcePlaylistID;
                if(null != source) {
                    sourcePlaylistID = source.id;
                    Playlist expandedPlaylist = null;
                    // Four resource IDs of parallel string arrays for files, titles, descriptions
                    // and track types, each defaulting to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean doSave = false;
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                    if(!"".equals(playlistFilename)) {
                        // Saving happens only when the flag is set; savePlaylist itself rejects a
                        // null or empty filename.
                        doSave = intent.getBooleanExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (null != source) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The builder takes the source's id and title. Author, link, image
                                // URL and location are copied next, and the tracks come from the
                                // four arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
                                if (null != playlistExpander) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    Playlist.PlaylistBuilder expander = playlistExpander;
                                    expander.author = source.author;
                                    expander.link = source.link;
                                    expander.imageUrl = source.imageUrl;
                                    expander.location = source.location;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                    }

                    // A builder cancelled from onStartCommand takes priority over any playlist it
                    // may have returned.
                    if(null != playlistExpander && playlistExpander.isCancelled()){
                        // Either playlist was cancelled during construction
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }else if(null != expandedPlaylist){
                        setStatus(PlaylistStatus.EXPANDED);
                        if(null != expandedPlaylist){
                            // Broadcast the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes it.
                            Radio193332_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);

                        }
                        if(doSave){ // Save the expanded playlist
                            // The status moves from EXPANDED on to SAVING and then SAVED or
                            // ERROR_SAVING, after the expanded broadcast has already gone out.
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }
                }else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(Radio193332_PlaylistManager.getCurrentPlaylist(), playlistFilename);
            } else if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.CANCEL".equals(action)){
                // Ignore - this is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would only see it after the current work finishes. The intent is
            // still queued by super below, and onHandleIntent ignores it.
            if ("com.mivorio.dev270583.app691654.Radio193332.PlaylistManager.action.CANCEL".equals(action)) {
                // Stop the loader
                cancelled = true;
                if(null != playlistLoader){
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                // Cancel the expander for real
                if(null != playlistExpander)playlistExpander.cancel();
                // Stopping leads to onDestroy, which again cancels any busy loader or builder.
                stopSelf(); // Quit the service
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
