/*
 * Runs queued playlist requests one at a time on the IntentService worker thread: it loads a
 * playlist file with an age check, expands the current playlist with tracks from string-array
 * resources, and saves it. Results go out as broadcasts. The playlist is held in a static field,
 * and every status change is also committed to SharedPreferences so the static helpers can read it
 * from any context. A cancel request is caught on the main thread in onStartCommand, which flags
 * the instance and cancels the active loader or builder. Expand and save work on the playlist left
 * by an earlier load or expand.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev270583.app691654.Playlist.PlaylistBuilder;
import com.mivorio.dev270583.app691654.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio193367_PlaylistManager extends IntentService {
	/**
	 * The action strings pick the branch taken in onHandleIntent, the EXTRA_ keys carry request
	 * parameters and results, and the ACTION_BROADCAST_ values are the actions of the intents sent
	 * back to receivers.
	 */
	public static final String	ACTION_PLAYLIST_LOAD					= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.LOAD";
	public static final String	ACTION_PLAYLIST_EXPAND					= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.EXPAND";
	public static final String	ACTION_PLAYLIST_SAVE					= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.SAVE";
	public static final String	ACTION_PLAYLIST_CANCEL					= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.action.CANCEL";
	public static final String	EXTRA_PLAYLIST_FILENAME					= "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_MAX_FILE_AGE_MILLISECS			= "com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_PLAYLIST_ID						= "com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_PLAYLIST_FILES_RES_ID				= "com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_PLAYLIST_TITLES_RES_ID			= "com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID		= "com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_PLAYLIST_TRACK_TYPES_RES_ID		= "com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING		= "com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS							= "com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS";
	public static final String	ACTION_BROADCAST_ERROR					= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.ERROR";
	public static final String	ACTION_BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	ACTION_BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	ACTION_BROADCAST_PLAYLIST_SAVED			= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	APP_PREFERENCES							= "com.mivorio.dev270583.app691654.Radio193367.PlaylistManager";
	public static final String	KEY_STATUS								= "STATUS";

	/**
	 * Static, so it is shared through getPlaylist and setPlaylist; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist		currentPlaylist							= null;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; it is never reset within an instance.
	 */
	private volatile boolean	cancelled								= false;
	private volatile PlaylistStatus	status								= PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel whichever one is in progress.
	 */
	private volatile PlaylistBuilder		expander						= null;
	private volatile PlaylistFile			loader							= null;

	//
	// Methods for retrieving the current status.
	// 

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the name that
	 * setStatus wrote back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isBusySaving.
	 */
	static boolean isBusyLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio193367_PlaylistManager() {
		super("Radio193367_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a file (status SAVING) is left to finish; a pending or running
		// load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The default maximum age is 24 * 60 * 60000 = 86,400,000 ms, one day.
				final long maxFileAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLISECS, 24 * 60 * 60000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxFileAge);
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// during a load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
					} else {
						Intent bcIntent = new Intent();
						bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						sendBroadcast(bcIntent);
					}
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				Playlist playlistToBroadcast = null;
				if (loadedPlaylist != null) {
					// The id is captured before expansion so the error broadcasts further down can
					// still name the playlist.
					final String playlistId = loadedPlaylist.id;
					// Each resource ID defaults to 0 when the extra is absent, so callers must
					// supply all four array IDs for getStringArray to resolve them.
					final int filesId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// Saving is requested only for a non-empty filename; a null filename passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] filesArray = res.getStringArray(filesId);
								final String[] titlesArray = res.getStringArray(titlesId);
								final String[] descriptionsArray = res.getStringArray(descriptionsId);
								final String[] typesArray = res.getStringArray(trackTypesId);
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.link = loadedPlaylist.link;
								// The builder carries over the current playlist's metadata and
								// appends tracks from the four arrays, passed in file, title,
								// description, type order.
								Playlist tmpPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
								playlistToBroadcast = tmpPlaylist;
							}
						}
					}
					// Cancellation during the build takes precedence over a built playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistToBroadcast != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistToBroadcast != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getPlaylist see the expanded version.
							currentPlaylist = playlistToBroadcast;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
							sendBroadcast(bcIntent);
						}
						if (saveAfterExpanding) {
							// The save runs straight after on the same worker thread and moves the
							// status on to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlistToBroadcast, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist ends in ERROR_SAVING.
				Playlist loadedPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, whereas onHandleIntent would only see it after the running request
			// finished. The intent is still passed to super and queued, and onHandleIntent ignores
			// it.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads without cancellation or failure and its age
	 * fits maxAge; a maxAge of zero or less turns the age check off. For example, with maxAge
	 * 86,400,000 and a file stamped two hours ago, age is 7,200,000 and the result is FRESH. A
	 * timestamp in the future gives a negative age, which is treated as STALE. In every other case
	 * it returns null, with the status set to NOT_FOUND, STALE or ERROR_LOADING, or left unchanged
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				long age = 0;
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed loading
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					age = now - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						newPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return newPlaylist;
	}

	/**
	 * Saves only a non-null playlist under a non-empty filename. Any other input, or an
	 * IOException from save, falls through to ERROR_SAVING and an error broadcast. The early
	 * return skips that fallthrough on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy see the save and, while the status is
			// SAVING, leave it running.
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcIntent = new Intent();
					bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					sendBroadcast(bcIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field feeds the broadcasts, and the preference feeds getStatus. commit writes
	 * synchronously, so a status read right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, adding the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcIntent);
	}
}
