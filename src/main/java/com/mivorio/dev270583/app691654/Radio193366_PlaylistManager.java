/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time. A LOAD
 * action reads a playlist file and checks its age. An EXPAND action rebuilds the last loaded
 * playlist from string-array resources named in the intent, and may then save it. A SAVE action
 * writes the current playlist to a file. Results go into the static loadedPlaylist, which later
 * EXPAND and SAVE requests read, and are announced by broadcasts. Each step records its status
 * both in a field and in private shared preferences, so other components can poll it through the
 * static helpers. A CANCEL action is caught in onStartCommand, before queuing, and flags the
 * active loader or builder.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread: loading, expanding and saving playlists.
 */
public class Radio193366_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives one service run and is shared with callers through the accessors
     * below; it is assigned only after a successful load or expansion.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * works on the worker thread; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Builder of the latest expansion, kept so the main thread can cancel it while the worker
     * thread is building.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL request on the main thread; LOAD checks it after loading and EXPAND checks
     * it before building.
     */
    private volatile boolean cancelled;

    /**
     * 60 * 60 * 1000 * 24 = 86,400,000 ms; used when a LOAD intent carries no max-age extra.
     */
    static final int DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 1000 * 24; // 1 day

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Radio193366_PlaylistManager() {
		super("Radio193366_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
    /**
     * Reads the persisted status, so it reflects the last value written by any run of the service,
     * and returns UNKNOWN if nothing was stored yet; valueOf throws IllegalArgumentException if
     * the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus statusLoaded = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager", 
        		Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
        	statusLoaded = PlaylistStatus.valueOf(
    			sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusLoaded;
    }

    /**
     * Updates the field first, then commits synchronously, so a caller of readStatus right after
     * sees the new value.
     */
    private void setStatus (PlaylistStatus statusNew) {
    	status = statusNew;
        SharedPreferences sp = this.getSharedPreferences(
        		"com.mivorio.dev270583.app691654.Radio193366.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
	        SharedPreferences.Editor ed = sp.edit();
	        if (ed != null) {
				ed.putString("STATUS", statusNew.name());
				ed.commit();
	        }
        }
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Receivers can tell from the status extra which step failed, for example ERROR_LOADING or
     * CANCELLED_EXPANDING; the file name and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError (String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();	
		broadcastIntent.setAction
			("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra
			("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra
				("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra
				("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override	
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(startIntent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// cancel a load that is still in progress (not while saving)
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is pending or running is flagged.
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}				
		}
		// The builder is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.LOAD".equals(action)) {
				String fileName = null;
				// The status is set to LOADING before the file name is checked, so pollers see a
				// load even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra
						("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra
						("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlistToLoad = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// or at LOADING if the loader was cancelled.
					playlistToLoad = loadPlaylist(fileName, maxAgeMilliseconds);
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even when a playlist was read.
					if (!cancelled 
						&& (fileLoader == null || !fileLoader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlistToLoad != null) {
							if (playlistToLoad != null) {
								Intent broadcastIntent = new Intent();	
								broadcastIntent.setAction
									("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlistToLoad;
								broadcastIntent.putExtra
									("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra lets receivers tell a STALE file from NOT_FOUND or
							// a read error.
							Intent broadcastIntent = new Intent();	
							broadcastIntent.setAction
								("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra
								("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra
								("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					} else { 
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlistToExpand = null; 
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				// expands the last loaded playlist
				playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
					// A null file name also passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					}
					// A cancel that arrived before this request ran skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						if (playlistToExpand != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									// The tracks come only from these four resource arrays; only
									// the id, title and metadata fields are taken from the loaded
									// playlist.
									String[] loadedFiles = r.getStringArray(filesResId);
									String[] loadedTitles = r.getStringArray(titlesResId);
									String[] loadedDescriptions = r.getStringArray(descriptionsResId);
									String[] loadedTrackTypes = r.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									Playlist.PlaylistBuilder expanderReference = expander;
									expandedPlaylist = expanderReference.addTracks(loadedFiles, loadedTitles, loadedDescriptions, loadedTrackTypes).build();
								}
							}
						}
					}
					// A builder cancelled from the main thread wins over a built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();	
							broadcastIntent.setAction
								("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers that call getLoadedPlaylist see it.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra
								("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING, and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing has been loaded yet, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.SAVE".equals(action)) {
				Playlist playlistToSave = null;
				String fileName = null;
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlistToSave = loadedPlaylist;
				fileName = intent.getStringExtra
						("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, fileName);
			} else if ("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file is fresh. Example: with a max age of 86,400,000 and a
	 * file saved 2 hours earlier, the age is 7,200,000, so the playlist is read and the status is
	 * FRESH. At 25 hours the status is STALE and null is returned. A max age of 0 or less accepts
	 * any age, and a negative age (a timestamp in the future) counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long ageInMillisecs = now - fileLoader.timestamp;
					if (maxAgeMilliseconds <= 0
						|| (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMilliseconds)) {
						loadedPlaylist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!fileLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED with the file name; a null playlist, a null name or an
	 * empty name gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader with the saver while the status is SAVING keeps onDestroy from
			// flagging it.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();	
					broadcastIntent.setAction
						("com.mivorio.dev270583.app691654.Radio193366.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra
						("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
}
