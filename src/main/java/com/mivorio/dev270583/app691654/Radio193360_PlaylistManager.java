/*
 * Runs playlist work in a background service: LOAD reads a saved playlist file and keeps it only
 * if it is fresh enough, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each request is handled in
 * onHandleIntent on the service's worker thread. The handler records progress with setStatus in a
 * private SharedPreferences file, which the static helpers read, and reports the outcome by
 * broadcast. The loaded or expanded playlist lives in a static field shared with the rest of the
 * app. CANCEL is caught early in onStartCommand, which flags the running loader or builder and
 * stops the service.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background service for loading and saving playlists and expanding them
 * 
 * Communicates with clients by broadcasting messages about success / failure, status, loading etc.
 * (See the XXX_BROADCAST_ACTION intent actions)
 * The current status is also kept in SharedPreferences and can be read with getStatus().
 * 
 * To start loading a playlist send a LOAD intent
 *  e.g.
 *   Intent intent = new Intent(this, Radio193360_PlaylistManager.class);
 *   intent.setAction(Radio193360_PlaylistManager.LOAD_ACTION);
 *   intent.putExtra(Radio193360_PlaylistManager.FILENAME_EXTRA, filename);
 *   intent.putExtra(Radio193360_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, maxAgeMilliseconds);
 *   startService(intent);
 *   where max age in millsecs = 0 or less means load always, default is one day
 * 
 * To start expanding the loaded playlist, send an EXPAND intent
 *   Intent intent = new Intent(this, Radio193360_PlaylistManager.class);
 *   intent.setAction(Radio193360_PlaylistManager.EXPAND_ACTION);
 *   intent.putExtra(Radio193360_PlaylistManager.FILES_RESIDE_EXTRA, filesArrayResId);
 *   intent.putExtra(Radio193360_PlaylistManager.TITLES_RESID_EXTRA, titlesArrayResId);
 *   intent.putExtra(Radio193360_PlaylistManager.DESCIPTIONS_RESID_EXTRA, descriptionsArrayResId);
 *   intent.putExtra(Radio193360_PlaylistManager.TRACK_TYPES_RESID_EXTRA, typesArrayResId);
 *   intent.putExtra(Radio193360_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true); // optional 
 *   intent.putExtra(Radio193360_PlaylistManager.FILENAME_EXTRA, filename); // optional
 *   startService(intent);
 *   where save after expanding extra is a flag indicating to save the expanded playlist under the filename extra
 *   
 * You can save the current playlist explicitly by sending a SAVE intent
 *  e.g.
 *   Intent intent = new Intent(this, Radio193360_PlaylistManager.class);
 *   intent.setAction(Radio193360_PlaylistManager.SAVE_ACTION);
 *   intent.putExtra(Radio193360_PlaylistManager.FILENAME_EXTRA, filename); 
 *   startService(intent);
 *
 * You can also cancel loading or expanding, which stops the service...
 *  e.g.
 *   Intent intent = new Intent(this, Radio193360_PlaylistManager.class);
 *   intent.setAction(Radio193360_PlaylistManager.CANCEL_ACTION);
 *   startService(intent);
 */
public class Radio193360_PlaylistManager extends IntentService 
{
	/**
	 * Actions and broadcasts use the Radio193360 namespace, while extras use the shorter
	 * EXTRA_PREFIX, so clients must use these constants rather than rebuild the strings.
	 */
	private static final String	ACTION_PREFIX											= "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.action";
	
	public static final String	LOAD_ACTION													= ACTION_PREFIX + ".LOAD";
	public static final String	SAVE_ACTION													= ACTION_PREFIX + ".SAVE";
	public static final String	EXPAND_ACTION												= ACTION_PREFIX + ".EXPAND";
	public static final String	CANCEL_ACTION												= ACTION_PREFIX + ".CANCEL";

	public static final String	EXTRA_PREFIX												= "com.mivorio.dev270583.app691654.PlaylistManager.extra";
	
	public static final String	PLAYLIST_ID_EXTRA								= EXTRA_PREFIX + ".PLAYLIST_ID";										// "com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String	FILENAME_EXTRA											= EXTRA_PREFIX + ".FILENAME";												// "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";
	public static final String	MAX_AGE_MILLISECS_EXTRA							= EXTRA_PREFIX + ".MAX_AGE_MILLISECS";								// "com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	FILES_RESIDE_EXTRA								= EXTRA_PREFIX + ".FILES_RES_ID";										// "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID";
	public static final String	DESCIPTIONS_RESID_EXTRA						= EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";						// "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	TITLES_RESID_EXTRA									= EXTRA_PREFIX + ".TITLES_RES_ID";									// "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	TRACK_TYPES_RESID_EXTRA							= EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";							// "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	SAVE_AFTER_EXPANDING_EXTRA					= EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";						// "com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	STATUS_EXTRA												= EXTRA_PREFIX + ".STATUS";													// "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS";
	
	/**
	 * Key under which setStatus stores the PlaylistStatus enum name; getStatus parses it back with
	 * valueOf.
	 */
	public static final String  PREF_STATUS                         = "STATUS";
	/**
	 * Private preferences file written by setStatus and read by getStatus, so the status can be
	 * polled without binding to the service.
	 */
	private static final String preferenceFilename                  = "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager";
	
	public static final String	PLAYLIST_LOADED_BROADCAST_ACTION		= "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	PLAYLIST_NOT_LOADED_BROADCAST_ACTION	= "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	PLAYLIST_SAVED_BROADCAST_ACTION			= "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	PLAYLIST_EXPANDED_BROADCAST_ACTION 	= "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	ERROR_BROADCAST_ACTION							= "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so it outlives each service instance within the process; a successful LOAD or EXPAND
	 * replaces it and SAVE writes whatever it holds.
	 */
	private static Playlist		currentPlaylist									= null;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel; it keeps the last loader or saver and is not cleared afterwards.
	 */
	private volatile Playlist.PlaylistFile						playlistFile						= null;
	/**
	 * Set only by EXPAND and read from the main thread for cancelling, like playlistFile.
	 */
	private volatile Playlist.PlaylistBuilder				expander								= null;
	/**
	 * In-memory copy of the persisted status; onDestroy uses it to spare a save in progress, and
	 * broadcastError sends it as STATUS_EXTRA.
	 */
	private volatile PlaylistStatus	status									= PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL in onStartCommand and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio193360_PlaylistManager(){
		super("Radio193360_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus always stores an enum name, so
	 * valueOf succeeds for values it wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(preferenceFilename, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the latest setStatus call even if the
	 * instance that made it has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null unless the file loaded, was not cancelled and is fresh enough. Status ends as
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Time is taken before the load, so age is measured from the request; e.g. a file
				// stamped 1000 ms before the request is 1000 ms old even if loading takes 500 ms
				// more.
				long currentTime = System.currentTimeMillis();

				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// With the default limit of 86,400,000 ms, a file 90,000,000 ms old is STALE;
					// a negative age (timestamp in the future) is also STALE unless the limit is 0
					// or less.
					long ageMilliseconds = currentTime - playlistFile.timestamp;
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Success sets SAVED, broadcasts the filename and returns early; a null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set here too, because an EXPAND with saving calls this directly, and
			// onDestroy relies on this state to let the write finish.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast playlist saved
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					sendBroadcast(intent);
					return;
					
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}							
			} 
	  }
		// error saving...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a client woken by the broadcast that follows each call reads
	 * the new value through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(preferenceFilename, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS_EXTRA comes from the in-memory field, so every caller sets the status first; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (playlistFilename != null)
			intent.putExtra(FILENAME_EXTRA, playlistFilename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save is left to finish, but a pending or running load is marked CANCELLED and a pending or
	 * running expansion is cancelled; stopSelf from CANCEL also ends here.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
		
	/**
	 * IntentService calls this on its worker thread for one intent at a time; a null intent or an
	 * unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();


			if (LOAD_ACTION.equals(action)) {
				// LOADING is set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default is 24*60*60*1000 = 86,400,000 ms, which fits in an int before
				// widening to long.
				long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancel signal wins over the result, including a cancelled expander left
					// from an earlier EXPAND in this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast playlist loaded
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// can read it with getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(i);
						}
					} else {
						// broadcast playlist NOT loaded
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, e.g. STALE or NOT_FOUND.
						i.putExtra(STATUS_EXTRA, status.name());
						i.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			// SAVE
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds when this intent reaches the worker,
				// not when it was sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			// EXPAND
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// This local shadows the static field, so the update further down uses the
				// class-qualified name to reach the shared playlist.
				Playlist currentPlaylist = Radio193360_PlaylistManager.getCurrentPlaylist();
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					filesResId = intent.getIntExtra(FILES_RESIDE_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCIPTIONS_RESID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving happens only when the flag is set and the filename is not empty.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id and title, copies
							// its other metadata, and then receives the four resource arrays
							// together through addTracks before build.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// A cancel from onStartCommand during the build is checked before the result
					// is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast; the status
							// then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING
							// if saving follows.
							Radio193360_PlaylistManager.currentPlaylist = expandedPlaylist;
							i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					// EXPAND needs a loaded playlist; without one, the error is broadcast with
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// CANCEL
			else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy; super still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
