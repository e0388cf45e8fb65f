/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other components read through
 * getPlaylist. Each step records a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, so the static query helpers can report progress from any ContextWrapper
 * without binding to the service. Results go out as broadcasts: loaded, not loaded, expanded,
 * saved, or a shared error broadcast carrying the status name. Cancel intents skip the queue in
 * onStartCommand and flag the running loader or builder. onDestroy cancels an unfinished loader
 * unless a save is in progress, and cancels any unfinished builder.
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

public class Radio193363_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared by every service instance and by callers. The worker replaces it
	 * after a successful load or expand, and setPlaylist lets other code install one directly.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Mirrors the value last written to preferences. broadcastError and the not-loaded broadcast
	 * read it for their STATUS extra, so setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the current file job for both loading and saving. onStartCommand and onDestroy reach
	 * it from the main thread to mark it CANCELLED while the worker uses it, which is why it is
	 * volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Kept in a field so that a cancel request arriving on the main thread can reach the builder
	 * while the worker is expanding.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent. The worker checks it after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and "STATUS" key that setStatus writes, so the two must
		// stay in step.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expansion with save-after-expanding moves through EXPANDING, then EXPANDED, then SAVING,
	 * so this stays true for most of that job except the brief EXPANDED step.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Radio193363_PlaylistManager()
	{
		super("Radio193363_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here, before they reach the worker queue
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread while the worker may be busy, so it only sets flags
				// the worker polls: the cancelled field, the loader's state and the builder's
				// cancel.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any job that is still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but in onHandleIntent its action
		// matches no branch, so nothing more happens.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader in use during a save is left alone so the file write can finish. Only loads are
		// cancelled here.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours. A value of 0 or less turns off
				// the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				// A missing or empty name fails before any loader is created. The error broadcast
				// leaves out a null filename.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over a result, so even a playlist that was read
				// successfully is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (result != null)
				{
					if (result != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers that call
						// getPlaylist see the new one. The status stays FRESH, as set by
						// loadPlaylist.
						currentPlaylist = result;
						broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// This is a null result without a cancel. The STATUS extra carries the reason
					// loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// A local copy, so a concurrent setPlaylist cannot switch the source while the
				// build is running.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag and a non-empty name. A null name
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This catches a cancel that arrived before this intent was picked up from the
					// queue.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						result = null;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res == null)
						{
							result = null;
						}
						else
						{
							// The builder is stored in the field before any building starts, so a
							// cancel can reach it during addTracks and build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander == null)
							{
								result = null;
							}
							else
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// The descriptive metadata is copied from the loaded playlist.
								// Only the tracks come from the four resource arrays.
								builder.description = playlist.description;
								builder.link = playlist.link;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								result = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancel during the build overrides any result, just as in the load branch.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners see the
						// expansion first. The status then moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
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
					// This is reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.action.SAVE".equals(action))
			{
				// The status is set here even if savePlaylist then rejects its arguments, in which
				// case it becomes ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Creates a fresh loader, reads the file, then returns null unless the load succeeded and the
	 * file is fresh enough. The status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null)
		{
			result = null;
		}
		else
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, which leaves it at
				// LOADING for the caller's cancellation check.
				if (loader.isCancelled() || loader.hasFailed())
				{
					result = null;
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
					// quality is 90000000, which exceeds maxAge, so the result is STALE. A
					// negative quality means the timestamp lies in the future, which is also
					// treated as stale.
					long quality = now - loader.timestamp;
					if (maxAge > 0 && (quality < 0 || quality > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, so onDestroy sees the save job and, with the status at
			// SAVING, does not cancel it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException. The broadcast
		// includes the filename only when it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value. The call runs on the worker thread or during a broadcast step.
				editor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent, so receivers must check whether FILENAME or
	 * PLAYLIST_ID is present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev270583.app691654.Radio193363.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
