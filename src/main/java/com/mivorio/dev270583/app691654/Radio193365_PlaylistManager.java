/*
 * Runs playlist requests in the background: LOAD reads a playlist file and checks its age, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Requests are queued and handled one at a time by onHandleIntent on
 * the IntentService worker thread, while CANCEL is acted on in onStartCommand as it arrives. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static status
 * helpers can read it from any context. The current playlist lives in a static field that LOAD and
 * EXPAND replace and that EXPAND and SAVE read, so EXPAND and SAVE need an earlier successful LOAD
 * or setPlaylist. Outcomes are reported as broadcasts.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193365_PlaylistManager extends IntentService 
{
    
    public Radio193365_PlaylistManager() 
    {
        super("Radio193365_PlaylistManager");
    }

    
    /**
     * Unlike the other actions, CANCEL takes effect in onStartCommand, so it is not held in the
     * queue behind the request it is meant to stop.
     */
    public static final String ACTION_CANCEL = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.LOAD";
    
    public static final String ACTION_EXPAND = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.action.SAVE";


    /**
     * These extras are read from incoming intents and also written to the outgoing broadcasts, so
     * receivers can tell which file or playlist a broadcast concerns.
     */
    public static final String EXTRA_FILENAME = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_STATUS = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_FILES_RES_ID = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * LOAD reads this as a long; when it is absent, the file may be at most one day old.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
                "com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the status
     * name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = 
                "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager.broadcast.ERROR";

    
    /**
     * Name of the private preferences file where setStatus stores the status under PREF_STATUS, so
     * other components can read it without binding to the service.
     */
    public static final String PREFERENCES_NAME = 
                            "com.mivorio.dev270583.app691654.Radio193365.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    

    
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read them and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL. Once it is true, it stays true for this service instance, so any later
     * LOAD or EXPAND handled by the same instance takes the cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each short-lived service instance; it is replaced only when a LOAD or
     * EXPAND succeeds.
     */
    private static Playlist playlist;


    
    static Playlist getPlaylist()
    {
        return playlist;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        Radio193365_PlaylistManager.playlist = playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus saved = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                                         PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            String statusName = 
                preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            saved = PlaylistStatus.valueOf(statusName);
        }
        
        return saved;
    }
    
    /**
     * True while a LOAD or EXPAND step has set its status and has not yet set a final one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean isLoadingOrExpanding;
        
        PlaylistStatus status = getStatus(context);
        switch (status)
        {
           case LOADING:
           case EXPANDING:
               isLoadingOrExpanding = true;
               break;
           default:
               isLoadingOrExpanding = false;
        }
        
        return isLoadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean isExpanding;
        
        PlaylistStatus status = getStatus(context);
        isExpanding = (status == PlaylistStatus.EXPANDING);
        
        return isExpanding;
    }
    
    /**
     * True for SAVING or EXPANDING; EXPAND counts because it may save afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean isSavingOrExpanding;
        
        PlaylistStatus status = getStatus(context);
        switch (status)
        {
           case SAVING:
           case EXPANDING:
               isSavingOrExpanding = true;
               break;
           default:
               isSavingOrExpanding = false;
        }
        
        return isSavingOrExpanding;
    }

    
    /**
     * Updates the field, which broadcastError and onDestroy read, and also the stored copy that
     * the static helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = 
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is already stored before the next
                // step or broadcast runs.
                editor.commit();
            }
        }
        
    }

    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    
    /**
     * Runs on the main thread even while onHandleIntent is busy, which is why the cancel is
     * applied here and not in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                if (playlistFile != null)
                {
                    // Marks the loader cancelled directly; loadPlaylist and the LOAD branch check
                    // this state after load returns.
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
    
                stopSelf();            }
        }
        
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // On success the status ends as FRESH, set by loadPlaylist; no separate loaded
                // status is stored.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (!"".equals(filename) && (filename != null))
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // The result is discarded if a cancel reached the flag, the loader or an
                    // expander left over from an earlier EXPAND.
                    if (!cancelled && 
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (newPlaylist != null)
                        {
                            if (newPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers can read it with getPlaylist.
                                playlist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist, or still LOADING if the loader stopped without
                            // failing, so receivers learn why no playlist came back.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // broadcastError sends the status field, so the status must be set before
                        // the call.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
                
            } 
            else 
            if (ACTION_EXPAND.equals(action)) 
            {
                // EXPAND works from the playlist already held in the static field.
                setStatus(PlaylistStatus.EXPANDING);
                
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                
                playlist = getPlaylist();
                
                final Playlist[] result = new Playlist[1];
                // Without a loaded playlist there is nothing to expand, so ERROR_EXPANDING is
                // reported with no id.
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = 
                        !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                    // Cancelled before expanding started.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, 
                                                                            playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.type = playlist.type;
                                // The new playlist keeps the id, title, author, description and
                                // type of the current one, with the tracks built from the four
                                // resource arrays.
                                result[0] = playlistExpander.addTracks(files, titles, descriptions, 
                                                               trackTypes).build();
                            } 
                        } 
                    }
            
                    // Cancellation is checked before the result, so an expansion that was
                    // cancelled midway is reported as CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result[0] != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        final Playlist finalResult = result[0];
                        if (finalResult != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio193365_PlaylistManager.playlist = finalResult;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, finalResult.id);
                            sendBroadcast(broadcast);
                        }
                        
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(finalResult, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } 
            else 
            if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded, or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } 
            else 
			if (ACTION_CANCEL.equals(action)) 
			{
                // Handled in onStartCommand().
			}
        }
    }

    
    /**
     * Stops unfinished work when the service is torn down; a loader is left alone while saving, so
     * a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() 
    {
        if ((status != PlaylistStatus.SAVING) && 
            (playlistFile != null) && 
            (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        
        if ((playlistExpander != null) && 
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    /**
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when
     * FRESH. If the file comes back cancelled, no status is set here. A maximum
     * age of 0 or less accepts any age. A file whose modification time is in the future gives a
     * negative age and counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxFreshnessMillisecs)
    {
        Playlist loadedPlaylist = null;
        
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading is not counted in
                // the age. For example, with a maximum of 86,400,000 ms, a file stamped 3,600,000
                // ms before now is read and marked FRESH.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long age = now - playlistFile.timestamp;
                    if ((maxFreshnessMillisecs <= 0) || 
                        ((age >= 0) && (age <= maxFreshnessMillisecs)))
                    {
                        loadedPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
            catch (FileNotFoundException exc) 
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc) 
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }    
    
    
    /**
     * Sends SAVED when it succeeds; an IOException or a null playlist, null filename or empty
     * filename all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean successful = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL can reach the save; onDestroy leaves it alone
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
            {
                return;
            }
	        try
	        {
		        playlistFile.save(this, filename);
                successful = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
	        }
	        catch (IOException exc)
	        {
		        exc.printStackTrace();
	        }
        } 
        
        if (!successful)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    /**
     * Sends whatever status the field holds at the time of the call, so callers set the error
     * status first; filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    
}  // public class Radio193365_PlaylistManager extends IntentService
