/*
 * Loads, expands and saves the shared playlist in response to LOAD, EXPAND and SAVE action
 * intents, which IntentService handles one at a time on its worker thread. The resulting playlist
 * is kept in a static field that other components read through getPlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static check
 * methods can read progress from any context, and each outcome is reported as a broadcast carrying
 * filename, status or playlist id extras. Loading goes through a Playlist.PlaylistFile and rejects
 * files older than a maximum age. Expanding rebuilds the current playlist with tracks from four
 * string-array resources and may then save it. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it sets a flag and cancels the active loader or builder.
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

public class Radio193369_PlaylistManager extends IntentService {

	public Radio193369_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio193369_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with every component in the
	 * process; it stays null until a load or expand succeeds or setPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	// The centralized playlist instance to be used by all components
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	// Loads a playlist file
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		// Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
		// it from the main thread while it runs.
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null) {

			try {

				// Taken before the load, so the age is measured from the moment loading started.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled load leaves status untouched; onHandleIntent then sees the
				// cancellation and sets CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					long age = now - playlistLoader.timestamp;

					// If the "maxAge" parameter is passed, skip loading if the file is too old
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						playlist = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

					} else {

						setStatus(PlaylistStatus.STALE);

					}
				
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;

	}

	/**
	 * Replaces the shared playlist directly, without changing status or sending a broadcast.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves a playlist
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Set to SAVING just before this, so onDestroy leaves this loader's state alone.
			playlistLoader = new Playlist.PlaylistFile(playlist);

			if (playlistLoader != null) {

				try {

					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// PLAYLIST_SAVED is sent only when save returns without an IOException.
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);

				} catch (IOException e) {

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}

			}

		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent; it is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	// The status is saved as a shared preference accessible also to other contexts
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it and getStatus callers see it.
				prefEditor.commit();
			}
		}

	}
	
	private static final String
		 PREF_NAME = "com.mivorio.dev270583.app691654.Radio193369.PlaylistManager",
		 PREF_KEY_STATUS = "STATUS";
		 
	// Retrieves the status from shared preferences
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the status first. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				"com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", 
				status.name());

		if (filename != null)
			intent.putExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", 
					filename);

		if (playlistId != null)
			intent.putExtra(
					"com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);

		sendBroadcast(intent);

	}
	
	// Static status check methods
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// Reads the stored preference, not the field, so it works without a reference to the
		// running service.
		PlaylistStatus status = getStatus(cw);
		return (
				status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING
				);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (
				status == PlaylistStatus.EXPANDING
				);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (
				status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING
				);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// While status is SAVING the loader's state is not changed, so a save under way is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
		}
		
		if (playlistExpander != null
				&&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();

	}
	
	// Intent queue handling
	@Override
	protected void onHandleIntent(Intent intent) {

		// Called on the worker thread once per queued intent, in arrival order.
		if (intent != null) {

			String action = intent.getAction();

			if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME"
						);

				// The default of 24 * 3600 * 1000 = 86,400,000 ms, one day, fits in an int.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24 * 3600 * 1000);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins even if a playlist was read, and the result is then
					// discarded; a cancelled expander left over from an earlier EXPAND also
					// counts.
					if (cancelled
							||
							(
								playlistLoader != null && playlistLoader.isCancelled()
							)
							||
							(
								playlistExpander != null && playlistExpander.isCancelled()
							)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					
					} else if (playlist != null) {

						if (playlist != null) {

							Intent snintent = new Intent();
							snintent.setAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_LOADED");
							snintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getPlaylist see the new one.
							currentPlaylist = playlist;
							snintent.putExtra(
									"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(snintent);

						}

					} else {

						// Carries the status that loadPlaylist left, so receivers can tell STALE
						// from NOT_FOUND or ERROR_LOADING.
						Intent snintent = new Intent();
						snintent.setAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						snintent.addCategory(Intent.CATEGORY_DEFAULT);
						snintent.putExtra(
								"com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", 
								status.name());
						snintent.putExtra(
								"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(snintent);

					}

				} else {

					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}

			} else if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = getPlaylist();

				if (source != null) {

					// Captured before building so that the error broadcasts below can name the
					// source playlist.
					String playlistId = source.id;

					// The four resource ids default to 0, so callers must supply all of them for
					// getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 
							0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean mustSave = (!"".equals(filename)
							&&
							intent.getBooleanExtra(
									"com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false
									));

					Playlist playlist;

					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);

						playlist = null;
					
					} else if (source != null) {

						Resources res = getResources();

						if (res != null) {

							// Kept in the field so that a CANCEL intent or onDestroy can cancel
							// the build.
							playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);

							if (playlistExpander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The new playlist keeps the source's title, type, description and
								// order. addTracks takes the four arrays as parallel lists.
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.title = source.title;
								builder.type = source.type;
								builder.description = source.description;
								builder.order = source.order;
								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();

							} else {
								playlist = null;
							}

						} else {
							playlist = null;
						}

					} else {
						playlist = null;
					}
					
					// A cancellation during the build takes priority, and the built playlist is
					// dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							Intent snintent = new Intent();
							snintent.setAction("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							snintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							snintent.putExtra(
									"com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							sendBroadcast(snintent);

						}

						// The save runs after the EXPANDED broadcast and moves status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (mustSave)
							savePlaylist(playlist, filename);

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
						"com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME"
						);
				// Saves whatever playlist is currently shared; if there is none, the result is
				// ERROR_SAVING.
				savePlaylist(getPlaylist(), filename);

			} else if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.CANCEL".equals(action)) {
				
			}

		}

	}
	
	/**
	 * Runs on the main thread for each start request before the intent is queued, so a CANCEL
	 * takes effect while another intent is still inside onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if ("com.mivorio.dev270583.app691654.Radio193369.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
