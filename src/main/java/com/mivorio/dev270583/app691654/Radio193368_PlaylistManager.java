/*
 * Runs as a background queue that loads a playlist from a file, expands the current playlist with
 * tracks from string-array resources, and saves a playlist, reporting each outcome as a broadcast
 * intent. onHandleIntent picks the work by action string and calls loadPlaylist, the expansion
 * block or savePlaylist; results go into the static currentPlaylist, which getPlaylist and
 * setCurrentPlaylist expose to the rest of the process. Every status change goes through
 * setStatus, which keeps it in a field and also commits it to private SharedPreferences, so the
 * static helpers can read it without a service instance. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander while onHandleIntent is
 * still busy on the worker thread.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev270583.app691654.Playlist.PlaylistBuilder;
import com.mivorio.dev270583.app691654.Playlist.PlaylistFile;
import com.mivorio.dev270583.app691654.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193368_PlaylistManager extends IntentService
{
    /**
     * Replaced on every load and save; volatile so onStartCommand and onDestroy on the main thread
     * see the instance the worker thread is using.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so LOAD or EXPAND intents still handled by
     * this instance afterwards report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the latest status, read for the STATUS extra of outgoing broadcasts;
     * static callers read the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance, which stops once its queue is empty; LOAD and
     * EXPAND write it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    public Radio193368_PlaylistManager()
    {
        super("Radio193368_PlaylistManager");        
    }
    
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without failure and is fresh, otherwise null,
     * with the reason left in status. A maxAgeMillis of zero or less turns off the age check.
     * Example: with 86400000 and a file stamped 25 hours ago, the age is 90000000, which exceeds
     * the limit, so status becomes STALE and null is returned; a timestamp in the future gives a
     * negative age and is treated as stale too.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
    	Playlist	result = null;
        loader = new PlaylistFile();

        if (loader != null)
        {
	        try
	        {
	            // Taken before loading starts, so the time spent loading does not count towards
	            // the age.
	            long currentTime = System.currentTimeMillis();
	            loader.load(this, fileName);
	            // A cancelled load sets no status here; onHandleIntent detects it through
	            // loader.isCancelled.
	            if (!loader.isCancelled() && !loader.hasFailed())
	            {
	                long playlistAge = currentTime - loader.timestamp;
	                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
	                {
	                    setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	                    result = loader.readPlaylist(this);
	                    
	                    setStatus(PlaylistStatus.FRESH);
	                }
	            }
	            else if (loader.hasFailed())
	            {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	        catch (FileNotFoundException e)
	        {
	        	// Caught before IOException, its superclass, so a missing file is reported as
	        	// NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return result;
    }

    /**
     * Reads the value persisted by setStatus, so any component holding a ContextWrapper can query
     * it. Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus	getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus	result = PlaylistStatus.UNKNOWN;

    	// The preferences file name and the STATUS key must match those written in setStatus.
    	SharedPreferences 	prefs = contextWrapper.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

    	return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null or empty argument, or an IOException from save, ends in ERROR_SAVING plus an ERROR
     * broadcast carrying the filename, which may be null. Success sets SAVED and sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	boolean	successful = false;
    	
    	if (playlist != null && fileName != null && !"".equals(fileName))
    	{        	
            setStatus(PlaylistStatus.SAVING);
            
	        loader = new PlaylistFile(playlist);
	        
	        if (loader != null)
	        {
		    	try
		    	{
					loader.save(this, fileName);
		    		
		            setStatus(PlaylistStatus.SAVED);

                    successful = true;

                    Intent intent = new Intent();

                    intent.setAction("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
    
                    sendBroadcast(intent);
                }
		    	catch (IOException e)
		    	{
		    		e.printStackTrace();
		        }
	        }
    	}
    	
    	if (!successful)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
    	}
    }
    
    /**
     * commit writes synchronously, so each transition is stored before the next step runs and
     * before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;

    	SharedPreferences 	prefs = getSharedPreferences("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
	    	SharedPreferences.Editor	editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
	    	}
    	}
    }

    /**
     * The STATUS extra is taken from the field, so callers set the failure status first; the
     * filename and id extras are left out when null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent 	intent = new Intent();
        
        intent.setAction("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
    
        if (fileName != null)
        {
	        intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
        }
        
        if (playlistId != null)
        {
        	intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These report the last persisted status, not whether the service is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus	status = getStatus(contextWrapper);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus	status = getStatus(contextWrapper);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish; only a load that is running or pending is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
        	{
	            // Notify loader that we're cancelling
	            loader.state = LoaderState.CANCELLED;
        	}
        }

        if (expander != null)
        {
        	if (expander.isRunning() || expander.isPending())
        	{
	        	// Notify expander that we're cancelling
	        	expander.cancel();
        	}
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String  fileName = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
                // The default age limit of 86400000 ms equals 24 hours.
                long    maxAgeMillis = intent.getLongExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName != null && !"".equals(fileName))
                {
                    Playlist    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Checked after loading returns: any of the three cancellation signals wins,
                    // and a playlist that did load is dropped. An expander cancelled during an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
    
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                        	if (playlist != null)
	                    	{
	                            Intent 	resultIntent = new Intent();
	    
	                            resultIntent.setAction("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            
	                            // Stored before broadcasting, so a receiver calling getPlaylist
	                            // already gets the new playlist.
	                            currentPlaylist = playlist;
	                            resultIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
	                            
	                            sendBroadcast(resultIntent);
	                    	}
                        }
                        else
                        {
                            Intent 	intent2 = new Intent();
    
                            intent2.setAction("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, which lets receivers tell why nothing was loaded.
                            intent2.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
                            
                            sendBroadcast(intent2);
                        }                        
                    }
                }
                else
                {
            		// Reached when the FILENAME extra is missing or empty.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static currentPlaylist, so a prior LOAD or
                // setCurrentPlaylist must have supplied it; with none, expandedPlaylist stays null
                // and the result is ERROR_EXPANDING with a null id.
                Playlist    basePlaylist = currentPlaylist;
                String 	    playlistId = (basePlaylist != null)?basePlaylist.id:null;
                Playlist    expandedPlaylist = null;
            	String      filename = null;
            	boolean 	saveAfterExpanding = false;
            	
            	if (basePlaylist != null)
            	{
	                // Each resource id defaults to 0 when its extra is absent.
	                final int	filesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int	titlesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int	descriptionsResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int	trackTypesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                
		            filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
		            // Saving needs the flag set and a filename that is not empty; a missing (null)
		            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
		            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
		            
		            if (cancelled)
		            {		            
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
		                broadcastError(null, basePlaylist.id);
		            }
		            else
		            {
            			Resources   localResources = basePlaylist != null?getResources():null;
            			
            			if (localResources != null)
            			{
            				expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
            				
		                	if (expander != null)
		                	{
			                	String[]	filesList = localResources.getStringArray(filesResId);
			                	String[]	titlesList = localResources.getStringArray(titlesResId);
			                	String[]	descriptionsList = localResources.getStringArray(descriptionsResId);
			            		String[]	trackTypesList = localResources.getStringArray(trackTypesResId);
			            		
			            		// Copies the base playlist's location, title, type and options, so
			            		// the expanded playlist keeps them.
			            		expander.location = basePlaylist.location;
			            		expander.title = basePlaylist.title;
			            		expander.type = basePlaylist.type;
			            		expander.options = basePlaylist.options;
			            		
			                	expandedPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
		                	}
            			}
		            }
            	}

            	// The expander may have been cancelled by a CANCEL intent while it was building;
            	// basePlaylist is tested first so a leftover expander does not count when there
            	// was nothing to expand.
            	if (basePlaylist != null && expander != null && expander.isCancelled())
	            {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
	                broadcastError(null, playlistId);
	            }
            	else
            	{
	            	if (expandedPlaylist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		if (expandedPlaylist != null)
	            		{
	                        Intent 	resultIntent = new Intent();
	    
	                        resultIntent.setAction("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // Replaces the current playlist before broadcasting, so the
	                        // PLAYLIST_ID extra and getPlaylist agree.
	                        currentPlaylist = expandedPlaylist;
	                        resultIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        
	                        sendBroadcast(resultIntent);
	            		}
	                    
	                    if (saveAfterExpanding)
	                    {
	                    	// Runs after the PLAYLIST_EXPANDED broadcast, on the same thread, and
	                    	// moves status on to SAVING and then SAVED or ERROR_SAVING.
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);

	            		broadcastError(null, playlistId);
	            	}
            	}
            }
            else if ("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);		                    		

                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.CANCEL".equals(action))
            {
                // No function at the moment
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work already in
     * progress instead of waiting behind it. The superclass is still called, so every intent,
     * CANCEL included, is handed on to the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev270583.app691654.Radio193368.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }    
}
