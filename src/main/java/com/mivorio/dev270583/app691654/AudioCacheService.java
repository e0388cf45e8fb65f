/*
 * Keeps an in-memory map of cached audio items keyed by source URI, starts downloads and deletions
 * for them, and reports every outcome as a broadcast limited to this app's package. Calls reach
 * the map either directly through a bound binder or through command intents in onStartCommand.
 * Downloads, loading and saving of the map run in separate services (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver), whose reply broadcasts come back to three inner receivers
 * registered in onCreate. Those receivers update the shared map and the loading, saving and
 * pending file-name fields. Switching cache files is ordered: requestCache saves the current map
 * first, and the saver receiver then loads the pending file.
 */
package com.mivorio.dev270583.app691654;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the same PendingTask interface as the map it holds, so a bound client can use the
 * service in place of the map; every accessor forwards to cache and returns a neutral value once
 * cache has been cleared.
 */
public class AudioCacheService extends Service implements PendingTask {
    /**
     * Command actions are matched in onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted
     * there but trigger no work.
     */
    static final String ACTION_START = "com.mivorio.dev270583.app691654.AudioCache.action.START";
    /**
     * Broadcast actions are sent with setPackage(getPackageName()), so only receivers inside this
     * app get them.
     */
    static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev270583.app691654.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev270583.app691654.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_BROADCAST_DELETED = "com.mivorio.dev270583.app691654.AudioCache.broadcast.DELETED";
    static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev270583.app691654.AudioCache.broadcast.CANCELLED";
    static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev270583.app691654.AudioCache.broadcast.ERROR";
    static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev270583.app691654.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String ACTION_BROADCAST_STATUS_CHANGE = "com.mivorio.dev270583.app691654.AudioCache.broadcast.STATUS_CHANGE";
    static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev270583.app691654.AudioCache.broadcast.LOADED";
    static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev270583.app691654.AudioCache.broadcast.SAVED";
    static final String ACTION_SET_ITEM = "com.mivorio.dev270583.app691654.AudioCache.action.SET_ITEM";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev270583.app691654.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev270583.app691654.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.mivorio.dev270583.app691654.AudioCache.action.DELETE";
    /**
     * Extra keys shared by the command intents, the downloader, loader and saver intents, and the
     * outgoing broadcasts; EXTRA_FILE holds a message, a URI or an empty string depending on which
     * broadcast method sends it.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev270583.app691654.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev270583.app691654.extra.TO_PATH";
    static final String EXTRA_FILENAME = "com.mivorio.dev270583.app691654.extra.FILENAME";
    static final String EXTRA_FILE = "com.mivorio.dev270583.app691654.extra.FILE";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev270583.app691654.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev270583.app691654.extra.AUTOPLAY";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS = "com.mivorio.dev270583.app691654.extra.STATUS";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev270583.app691654.extra.AUDIO_CACHE";

    /**
     * Optional in-process listener; each map state change reaches it after broadcastStatus has
     * been sent.
     */
    private CacheListener listener;

    /**
     * Name of the file the current map was loaded from; stays empty until a LOADED reply is
     * accepted, and onDestroy saves back to this name.
     */
    private String cacheFileName = "";
    /**
     * File most recently handed to the loader; loader replies naming any other file are ignored,
     * and loadCache skips a second request for the same name.
     */
    private String loadingFileName;
    /**
     * File most recently handed to the saver; saver replies are matched against it in the same
     * way.
     */
    private String savingFileName;
    /**
     * File to load once the current save finishes; set by requestCache and consumed by the saver
     * receiver.
     */
    private String pendingFileName = "";
    private boolean loading;
    private boolean saving;
    private final Handler handler = new Handler();
    /**
     * Starts as an empty map so accessors work before any load; a successful load replaces the
     * whole object.
     */
    private PendingTask cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients that bind get this instance back through the binder and call its methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Turns FileDownloader reply broadcasts into map updates; replies for URIs the map does not
     * hold are dropped, for example after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // setState fires the map listener, which sends a STATUS_CHANGE broadcast;
                        // the specific DOWNLOADING broadcast follows it.
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // The action strings are distinct, so at most one of these branches runs for a given
            // broadcast.
            if ("com.mivorio.dev270583.app691654.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Completion is recorded before the state change, so the state-change
                        // callback fired by setState runs after the flag is already set.
                        cache.setCompleted(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fromUri, path, autoplay);
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastError(message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader replies; each reply ends the load only when its file name equals
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaderFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (loaderFileName != null && loaderFileName.equals(loadingFileName)) {
                    cacheFileName = loaderFileName;
                    // The loaded map replaces the previous one entirely, discarding any states set
                    // since the last save; the loader must send an AudioCacheMap parcelable.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Clears the pending name when this load already satisfied it, so a later
                    // saver reply does not load the same file again.
                    if (loaderFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The listener attached in onCreate belongs to the old map, so the new map
                    // needs its own to keep STATUS_CHANGE broadcasts and the external listener
                    // working.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStateChanged(String path, CacheItem.CacheState state) {
                            broadcastStatus(path, state);
                            if (listener != null) {
                                listener.onStateChanged(path, state);
                            }
                        }
                    });
                    broadcastLoaded(loaderFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaderFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (loaderFileName != null && loaderFileName.equals(loadingFileName)) {
                    broadcastCancelled(loaderFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaderFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (loaderFileName != null && loaderFileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies; saved, cancelled and error outcomes all end the save and
     * then start any pending load, so a cache switch still proceeds when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saverFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saverFileName != null && saverFileName.equals(savingFileName)) {
                    broadcastSaved(saverFileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Example: with cacheFileName "a.dat", requestCache("b.dat") sets pending
                        // to "b.dat" and saves "a.dat"; the SAVED reply for "a.dat" lands here and
                        // calls loadCache("b.dat"), and LOADED for "b.dat" later sets
                        // cacheFileName.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saverFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saverFileName != null && saverFileName.equals(savingFileName)) {
                    broadcastCancelled(saverFileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saverFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saverFileName != null && saverFileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    @Override
    public void onCreate() {
        // Replaces a null map or the shared AudioCacheMap.DEFAULT instance, so this service never
        // attaches a listener to or mutates the shared default.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap();
        }
        // Every item state change in the map is broadcast as STATUS_CHANGE and then passed to the
        // external listener if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStateChanged(String path, CacheItem.CacheState state) {
                broadcastStatus(path, state);
                if (listener != null) {
                    listener.onStateChanged(path, state);
                }
            }
        });
        // Each receiver is created and registered only while its field is null; onDestroy clears
        // the fields after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev270583.app691654.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev270583.app691654.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev270583.app691654.FileDownloader.broadcast.ERROR");
            // Outgoing broadcasts here carry CATEGORY_DEFAULT, and a filter matches only when it
            // lists every category of the intent, so the filters add it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev270583.app691654.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Resets save tracking so no reply from an earlier instance is treated as
                // in-flight.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev270583.app691654.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts away from
        // these receivers; earlier releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's reply to that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName first lets the save below pass saveCache's duplicate check
            // even if a save of the same file was in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save the cache
        saveCache(cacheFileName);
        if (cache != null) {
            // The listener is detached so later changes to the map object do not call back into a
            // destroyed service; afterwards every accessor returns its fallback.
            cache.setListener(null);
        }
        cache = null;
    }

    final void loadCache(String fileName) {
        // Requires a non-empty name, a live map and no outstanding load of the same file; the
        // result arrives later through AudioCacheLoaderReceiver.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // A direct load of the pending file makes the pending request redundant.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    private void saveCache(String fileName) {
        // Skipped for an empty name, after onDestroy, or while the same file is already being
        // saved; the whole map travels to the saver as a parcelable extra.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /*
     * If there is no cached file, then load it.
     * If the current cache file is different, then save the
     * current one and then load the new one.
     */
    public final void requestCache(String fileName) {
        // fileName must not be null, since length() is called on it; an empty name is ignored.
        if (fileName.length() > 0) {
            // If there is no file yet, then load the new one.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else {
                // The cache has changed
                if (!fileName.equals(cacheFileName)) {
                    // The new name waits in pendingFileName until the saver reports on the current
                    // file.
                    pendingFileName = fileName;
                    saveCache(cacheFileName);
                    // Once that's saved, it will load the pendingFileName
                } else {
                    // They're the same, so clear the pending request
                    pendingFileName = "";
                }
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Used after onDestroy, when cache is null; the other accessors fall back in the same way
        // to "", false or NONE.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    @Override
    public final void setItemState(String fromUri, int duration, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemState(fromUri, duration, state);
        }
    }

    @Override
    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    @Override
    public final void setPath(String fromUri, String toUri) {
        if (cache != null) {
            cache.setPath(fromUri, toUri);
        }
    }

    @Override
    public final void setCompleted(String fromUri, boolean result) {
        if (cache != null) {
            cache.setCompleted(fromUri, result);
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getState(String fromUri) {
        return cache != null ? cache.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return cache != null ? cache.createPath(fromUri) : "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads its own extras; START_NOT_STICKY below means the system does not
        // restart the service after killing it while commands are pending.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty file name falls back to the default cache file, for both save
                // and load.
                fileName = "com.mivorio.dev270583.app691654_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev270583.app691654_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // overwrite and autoplay default to false when the extras are absent.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
    /**
     * Download the uri to the cache.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns true when the file is already present or a download was started, and false for a
        // null map, an empty URI or caching turned off; no broadcast is sent on false.
        boolean ok = true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // When the map marks the item cached but the file is gone, the code falls through and
            // downloads again; for example, a file removed from disk gets a fresh path and state
            // QUEUED.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    //File already exists
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return ok;
                }
            }

            boolean enabled = CacheSettings.isEnabled();
            if (enabled) {
                // QUEUED is set before the downloader starts; its DOWNLOADING broadcast moves the
                // item on through FileDownloaderReceiver.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Make sure the cache directory exists
                final File folder = new File(cache.getCacheDirPath());
                // The mkdirs result is not checked; it returns false both on failure and when the
                // folder already exists.
                folder.mkdirs();
                // Now create the path for the file
                final String path = cache.createPath(fromUri);
                // The new path is stored in the map first and then read back into the intent, so
                // getPath returns it while the download runs.
                cache.setPath(fromUri, path);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev270583.app691654.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The caller's overwrite flag only decides whether the cached-file check above is
                // skipped; the downloader is always sent false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev270583.app691654.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }
    /**
     * Ask the downloader to cancel the download of the uri, if it is downloading.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only a DOWNLOADING item gets a cancel request; QUEUED and other states are left
            // alone, and the downloader's CANCELLED reply later sets the state.
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev270583.app691654.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }
    /**
     * Delete the file from the cache
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true whenever caching is on and the map marks the item cached, even if the path
        // is empty or the later delete fails; the actual outcome is reported by broadcast.
        boolean ok = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean enabled = CacheSettings.isEnabled();
            if (enabled) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // AsyncDeleter runs the deletion and reports through this callback;
                            // cache is checked again because the service may have been destroyed
                            // in the meantime.
                            AsyncDeleter deleter = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean ok) {
                                    if (ok) {
                                        if (cache != null) {
                                            cache.setCompleted(fromUri, false);
                                            cache.setState(fromUri, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        // On failure the error broadcast carries the URI in
                                        // EXTRA_FILE and a message naming the path.
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcastError(fromUri, message);
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // A file already missing from disk is reset at once, without a DELETED
                            // broadcast; the listener still sends STATUS_CHANGE.
                            cache.setCompleted(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    ok = true;
                }
            }
        }
        return ok;
    }
    final void broadcastDownloaded(String fromUri, String toUri, boolean autoplay) {
        // Each broadcast helper scopes the intent to this package and adds CATEGORY_DEFAULT,
        // matching filters that list that category.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toUri);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }
    final void broadcastDownloading(String fromUri, String toUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toUri);
        sendBroadcast(broadcastIntent);
    }
    final void broadcastDeleted(String fromUri, String toUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toUri);
        sendBroadcast(broadcastIntent);
    }
    final void broadcastCancelled(String toUri) {
        // Called only by the loader and saver receivers, so the value placed in EXTRA_FILENAME is
        // a cache file name.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, toUri);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String toUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, toUri);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String toUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, toUri);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        // Carries no details; EXTRA_FILE is set to an empty string so receivers reading it get ""
        // rather than null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }
    /**
     * Broadcast an error; the message is sent in the file extra.
     * @param message
     */
    final void broadcastError(String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, message);
        sendBroadcast(broadcastIntent);
    }
    /**
     * @param fromUri
     * @param message
     */
    final void broadcastError(String fromUri, String message) {
        // Unlike the other two error variants, this one puts the message in EXTRA_ERROR_MESSAGE
        // and the URI in EXTRA_FILE, so receivers may need to check both extras.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcastIntent);
    }
    /**
     * Broadcast that the item is already in the cache
     * @param fromUri
     * @param toUri
     */
    final void broadcastAlreadyInCache(String fromUri, String toUri, boolean autoplay) {
        // Broadcast a message to tell any activities that are bound to the service
        Intent broadcastIntent = new Intent();
        // Sent instead of a download when the file is already on disk, with the same extras as
        // DOWNLOADED, so a receiver can treat both alike, including autoplay.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toUri);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the status has changed.
     * @param fromUri
     * @param state
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState state) {
        // Broadcast a message to tell any activities that are bound to the service
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, so receivers turn it back with
        // CacheState.valueOf; state must not be null.
        broadcastIntent.putExtra(EXTRA_STATUS, state.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcastIntent);
    }

}
