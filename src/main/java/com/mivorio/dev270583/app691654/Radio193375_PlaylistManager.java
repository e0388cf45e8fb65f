/*
 * Runs playlist jobs on an IntentService worker thread: each LOAD, EXPAND or SAVE intent reads,
 * builds or writes a playlist and reports the outcome with a broadcast carrying filename, playlist
 * id or status extras. A successful LOAD or EXPAND stores its result in the static
 * currentPlaylist, which EXPAND and SAVE then take as input, so they need an earlier LOAD or a
 * setCurrentPlaylist call. Each step writes its status to private SharedPreferences through
 * setStatus, so the static readStatus and is... helpers can report progress without a running
 * service. A CANCEL intent is caught in onStartCommand, flags the running loader or builder and
 * stops the service.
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

public class Radio193375_PlaylistManager
	extends IntentService {
	/**
	 * Shared by the setStatus writer and the readStatus reader; both must use this name and the
	 * STATUS key, or readers see UNKNOWN.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev270583.app691654.Radio193375.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	public Radio193375_PlaylistManager() {
		super("Radio193375_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loader for the LOAD or SAVE in progress, kept as a field so onStartCommand and onDestroy on
	 * the main thread can mark it CANCELLED while the worker thread uses it; volatile makes the
	 * new reference visible to those threads.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Builder for the EXPAND in progress, shared with the main thread for cancelling in the same
	 * way as playlistFile.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Set only by a CANCEL and never cleared in this class, so any LOAD or EXPAND handled later by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it for their STATUS extra, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance within the process and is what
	 * getCurrentPlaylist and setCurrentPlaylist share with other components.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the playlist only when the load succeeded and the file is young enough, otherwise
	 * null with status set to the reason; a max age of zero or less skips the age check. Example:
	 * max age 1000 and a timestamp 1500 ms before now give age 1500 > 1000, so STALE and null; a
	 * timestamp in the future gives a negative age, also STALE.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (null == playlistFile) {
			return null;
		}

		try {
			// Taken before load so the age is measured from when loading began, not after a slow
			// read.
			long currentTimeMilliSecs = System.currentTimeMillis();

			playlistFile.load(this, filename);

			// A cancelled load leaves status at LOADING; onHandleIntent detects the cancel and
			// sets CANCELLED_LOADING itself.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				playlist = null;
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long playlistAgeMilliSecs = currentTimeMilliSecs
					- playlistFile.timestamp;

				if (maxAgeMilliSecs <= 0) {
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					if (playlistAgeMilliSecs < 0
						|| playlistAgeMilliSecs > maxAgeMilliSecs) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException ffnex) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			playlist = null;

			ioex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns the status last persisted by any instance, or UNKNOWN if none is stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistMgrPrefs = ctxWrapper
			.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != playlistMgrPrefs) {
			if (playlistMgrPrefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
				String statusString = playlistMgrPrefs.getString(
					PLAYLIST_MANAGER_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename or an IOException gives ERROR_SAVING plus an ERROR
	 * broadcast. Status is set before broadcastError because that method reads the status field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from a LOAD, so a CANCEL during the save targets this writer;
		// onDestroy, however, leaves it unmarked while status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (null == playlistFile) {
			return;
		}

		try {
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent
				.setAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException ioex) {
			ioex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * readStatus right after returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences playlistMgrPrefs = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != playlistMgrPrefs) {
			SharedPreferences.Editor prefsEditor = playlistMgrPrefs.edit();

			if (null != prefsEditor) {
				prefsEditor.putString(PLAYLIST_MANAGER_STATUS_KEY,
					newStatus.name());

				prefsEditor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the status field, while FILENAME and PLAYLIST_ID are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS",
			status.name());
		if (null != filename) {
			broadcastIntent.putExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted status, not a live service, so this and the two helpers below answer
	 * even when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistMgrStatus = readStatus(ctxWrapper);

		return (playlistMgrStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistMgrStatus = readStatus(ctxWrapper);

		return ((playlistMgrStatus == PlaylistStatus.LOADING) ||
			(playlistMgrStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistMgrStatus = readStatus(ctxWrapper);

		return ((playlistMgrStatus == PlaylistStatus.SAVING) ||
			(playlistMgrStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Marks an unfinished loader and builder cancelled so worker-thread work can stop; the loader
	 * is not marked while status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (null != playlistFile) &&
			((playlistFile.isPending()) || (playlistFile.isRunning()))) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((null != playlistBuilder) &&
			((playlistBuilder.isPending()) || (playlistBuilder.isRunning()))) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService delivers one intent at a time here; the action chooses LOAD, EXPAND or SAVE,
	 * and any other action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();

		if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
				.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
			final long maxAgeMilliSecs = intent
				.getLongExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);

			// Checked after loading because a CANCEL is handled on the main thread while
			// loadPlaylistFile runs; any of the three flags counts.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
				return;
			}

			// Null here carries the reason loadPlaylistFile stored, such as NOT_FOUND, STALE or
			// ERROR_LOADING, in the STATUS extra.
			if (null == playlist) {
				Intent broadcastIntent = new Intent();

				broadcastIntent
					.setAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS",
					status.name());
				broadcastIntent.putExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcastIntent);
			} else if (null != playlist) {
				// Only a successful load replaces currentPlaylist; a failed one keeps the previous
				// playlist.
				currentPlaylist = playlist;

				Intent broadcastIntent = new Intent();

				broadcastIntent
					.setAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcastIntent);
			}
		} else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.EXPAND".equals(action)) {
			// Builds a full playlist from four string-array resources named by intent extras,
			// copying id, title and metadata from currentPlaylist; a missing resource-id extra
			// defaults to 0, for which getStringArray throws Resources.NotFoundException.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Read once into a local so a concurrent setCurrentPlaylist cannot change the source
			// halfway through.
			final Playlist curPlaylist = currentPlaylist;

			if (null == curPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}

			final String playlistId = curPlaylist.id;
			final int filesResId = intent.getIntExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent
				.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
			// Needs the flag and a filename that is not empty; a null filename still passes here,
			// and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
				&& intent.getBooleanExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, curPlaylist.id);
			} else if (null == curPlaylist) {
				playlist = null;
			} else {
				Resources res = getResources();

				if (null == res) {
					playlist = null;
				} else {
					playlistBuilder = new Playlist
						.PlaylistBuilder(curPlaylist.id,
							curPlaylist.title);

					if (null == playlistBuilder) {
						playlist = null;
					} else {
						String[] files = res
							.getStringArray(filesResId);
						String[] titles = res
							.getStringArray(titlesResId);
						String[] descriptions = res
							.getStringArray(descriptionsResId);
						String[] types = res
							.getStringArray(trackTypesResId);

						Playlist.PlaylistBuilder builder = playlistBuilder;
						builder.description = curPlaylist.description;
						builder.imageUrl = curPlaylist.imageUrl;
						builder.author = curPlaylist.author;
						builder.link = curPlaylist.link;
						playlist = builder
							.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			// A cancel that reaches the builder during addTracks or build is reported as
			// CANCELLED_EXPANDING even if build returned a playlist.
			if ((null != playlistBuilder) && (playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistId);
				return;
			}

			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);
			} else {
				// If a save follows, status moves on from EXPANDED to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				if (null != playlist) {
					currentPlaylist = playlist;

					Intent broadcastIntent = new Intent();

					broadcastIntent
						.setAction("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
						.putExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		} else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds now; with none set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;

			final String filename = intent
				.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts at once on the job in
	 * progress instead of waiting behind it; the CANCEL intent is still passed to super and
	 * reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) &&
			("com.mivorio.dev270583.app691654.Radio193375.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;

			if (null != playlistFile) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (null != playlistBuilder) {
				playlistBuilder.cancel();
			}

			// Asks the system to stop the service, which leads to onDestroy and its own
			// cancellation checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
