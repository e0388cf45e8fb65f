/*
 * Drives a radio-style track list screen: it gets a playlist, shows it in a RecyclerView, and lets
 * the user play, pause, stop, step, shuffle, repeat, share, cache and query tracks. Playback runs
 * in a bound AudioService and downloads in a bound AudioCacheService; both are bound in onStart
 * and unbound in onStop, and commands reach them as started-service intents. Broadcast receivers
 * registered in onStart carry results back: playback state, position and titles from the audio
 * service, load and expand results from Radio193360_PlaylistManager, and ringtone-service actions.
 * Most playback handlers first check isPlayingThisPlaylist, so events about another playlist leave
 * this screen untouched. The track-info, ringtone-permission and refresh flows keep pending state
 * in fields that survive rotation through onSaveInstanceState.
 */
package com.mivorio.dev270583.app691654;

import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio193360
    extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnTrackContextListener {
    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the player's current state. The activity field must be set before execute(),
     * because doInBackground reads everything through it. The cache service connection does this
     * each time it connects, and onStop cancels the task.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Runs on the AsyncTask worker thread and returns TRUE when any cache record was written,
         * so onPostExecute knows whether the list needs redrawing. With no playlist or no cache
         * service, nothing is examined and the result is false.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            boolean cacheChanged;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a settings change takes effect on the
                // next pass.
                boolean removeFromCacheIfFileNotFound = CacheSettings.areTracksCached();
                boolean automaticallyDownloadQueuedItems = CacheSettings.isDownloadContiguous();
                // With a bound audio service the pass also syncs the PLAYING, STREAMING and PAUSED
                // states. Without one, the else branch below only checks completion flags.
                if(activity.audioService != null) {
                    // True only when the service holds this same playlist. Every state write below
                    // is gated on it, so playing another playlist never marks tracks here as
                    // active.
                    boolean isThisPlaylistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is loaded, AudioItem.empty() is compared instead of
                    // the service's current item. The match result is only ever used together with
                    // isThisPlaylistLoaded.
                    AudioItem currentCachedAudioItem = isThisPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    cacheChanged = false;
                    // isCancelled is checked before each item, so a cancel(true) from onStop ends
                    // a long pass between two items.
                    for(int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            boolean matchesCurrentCachedAudioItem = audioItem.isSameAs(currentCachedAudioItem);
                            // Tracks with no cache record skip this block but still reach the
                            // state update that follows it.
                            if(activity.audioCacheService.hasItem(audioItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                                // A completed record is reset to incomplete when the tracks-cached
                                // setting is off, or when the setting is on and the cached file is
                                // missing. Only a completed record whose file is present, with the
                                // setting on, is left alone.
                                if(cacheItem.completed &&
                                        (!removeFromCacheIfFileNotFound || !activity.cacheFileExists(audioItemUri))) {
                                    activity.audioCacheService.setCompleted(audioItemUri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A queued record is downloaded only when contiguous download is
                                // on and the item is downloadable and not a live stream. The
                                // arguments are the same as those of the download menu action that
                                // sends AUTOPLAY false.
                                if(automaticallyDownloadQueuedItems && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                } else
                                if((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (
                                        !isThisPlaylistLoaded || !matchesCurrentCachedAudioItem)) {
                                    // A record left PLAYING or STREAMING for a track that is not
                                    // the service's current track of this playlist is set to
                                    // STOPPED. Among this playlist's records, only the current
                                    // track can keep an active state.
                                    activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // This runs whether or not a cache record exists. Playing maps to
                            // STREAMING or PLAYING, depending on whether the service is streaming,
                            // and paused maps to PAUSED. Any other service state leaves the record
                            // as it is. Because cacheChanged is set on every such write, the list
                            // is redrawn after each pass while a track of this playlist is playing
                            // or paused.
                            if(isThisPlaylistLoaded && matchesCurrentCachedAudioItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else
                                if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only stale completion flags are reset, using the
                    // same rule as the branch above.
                    int itemCount = activity.playlist.size();
                    cacheChanged = false;
                    for(int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            if(activity.audioCacheService.hasItem(audioItemUri) &&
                                    activity.audioCacheService.getItem(audioItemUri).completed &&
                                    (!removeFromCacheIfFileNotFound || !activity.cacheFileExists(audioItemUri))) {
                                activity.audioCacheService.setCompleted(audioItemUri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }
            // Boxed for the raw AsyncTask signature; onPostExecute casts it back.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Every row is redrawn through notifyDataSetChanged, but only when the pass changed a
            // record, the task was not cancelled and the list view exists.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Owning screen. Its creator sets it before execute(), and the worker thread reads through
         * it.
         */
        Radio193360 activity;
    }

    /**
     * Receives playback broadcasts from the audio service and mirrors them on the player bar and
     * the list. Every action is ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                // STATE_CHANGED must carry a STATE extra naming an AudioService.PlaybackState
                // constant. valueOf throws for a missing or unknown name.
                if("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED".equals(action)) {
                    String stateTxt = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(stateTxt)) {
                    // Preparing shows the new title and the pause control. It also stops any
                    // paused-state blinking with the time left visible, and zeroes the seek bar
                    // and the time text.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        showPlayingControls(true);
                        // The blinker can stop during its hidden phase, so the time label is made
                        // visible right after stopping it.
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play control. The title is blanked
                    // unless it already shows the no-track text.
                    case Stopped:
                        updateNowPlayingUi();
                        showPlayingControls(false);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing calls refreshPlayerUi, which reloads the title and time and starts
                    // the once-per-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        showPlayingControls(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play control and starts the blinker, so the time label
                    // flashes until playback resumes or stops.
                    case Paused:
                        showPlayingControls(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                    }
                    // Rows show per-track state, so every state change redraws the whole list.
                    // recyclerView is assumed to be set, since onCreate assigns it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0. The time text is updated whether
                    // or not a seek bar exists.
                    int pos;
                    if(seekBar != null) {
                        pos = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        pos = intent.getIntExtra("com.mivorio.dev270583.app691654.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else
                if("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows the no-track string. While the service is
                    // stopped, any other text is blanked, unless the title already shows the
                    // no-track string, in which case the new text is shown.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                } else
                if(!"com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev270583.app691654.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED falls through with no effect. Only ERROR reaches this branch,
                    // and it shows its message in the title when one is present.
                    String errMsg = intent.getStringExtra("com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE");
                    if(errMsg != null)
                        setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev270583.app691654.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Radio193360_PlaylistManager. A loaded or expanded playlist replaces
     * this screen's playlist. A failed load starts an expansion from the track resource arrays. An
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateServicePlaylist = true;
            String action = intent.getAction();
            if("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it is bound and holds either no
                // playlist or this same one; a service holding some other playlist keeps it. A
                // null service clears the flag, so audioService is non-null wherever the flag is
                // true below.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateServicePlaylist = false;
                // Repeat is reset to OFF and the order is taken from getPlaylistMode on every
                // load, overwriting whatever values the loaded object carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                // The manager hands the result over through a static field, not the intent. A null
                // result leaves the current playlist in place.
                Playlist loadedPlaylist = Radio193360_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // This runs before setupPlaylistList, so the service's current index and
                    // playback state are copied onto the new object before the list binds to it.
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    // A loaded playlist is saved right back. The expanded branch below does not
                    // save, because its EXPAND request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if(updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // If the service holds this playlist in the paused state, the time label
                    // resumes blinking.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null)
                            blinker.start();
                    }
                }
            } else
            if("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources, which also
                // starts the refresh spinner.
                startPlaylistExpand();
            } else
            if("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same rule as for PLAYLIST_LOADED decides whether the service is handed the
                // expanded playlist.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateServicePlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist expandedPlaylist = Radio193360_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    if(updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else
            if(!"com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; SAVED falls through with no effect. The STATUS
                // extra names a PlaylistStatus constant. ERROR_EXPANDING stops the spinner, and
                // other statuses change nothing.
                String statusTxt = intent.getStringExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.STATUS");
                if(statusTxt != null) {
                    switch(PlaylistStatus.valueOf(statusTxt)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives every field its starting value and builds the four callbacks the activity reuses: the
     * two service connections, the time-label blinker and the progress updater. No views are
     * touched here, since none exist before onCreate.
     */
    public Radio193360() {
        // -1 means not yet resolved; onCreate replaces it with the value from AppInfo.getThemeId.
        defaultAccentColor = -1;
        trackTitleView = null;
        statusHelper = null;
        seekBar = null;
        timeCurrentView = null;
        stopButton = null;
        playButton = null;
        pauseButton = null;
        // -1 in both pending permission fields means no ringtone request is waiting for a
        // permission result.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
        playerMode = StreamType.STREAM;
        audioServiceReceiver = null;
        ringtoneReceiver = null;
        playlistReceiver = null;
        toast = null;
        // Both colours are ARGB white with alpha 0xdf until applyThemeColor replaces them from the
        // theme.
        toolbarTextColor = 0xdfffffff;
        textColor = 0xdfffffff;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareActionVisible = true;
        blinkVisible = false;
        bindingStarted = false;
        serviceBound = false;
        // Created during construction, so it posts to the looper of the thread that creates the
        // activity. The track-info callbacks use it to run their dialog work there.
        handler = new Handler();
        lastRotation = -1;
        // Connection to AudioService. bindingStarted is set before bindService, and serviceBound
        // is set here, so onStart does not bind twice while a connection is pending.
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceReference. The null checks below
                // cover a get() that returns null.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                refreshPlayerUi();
                // A paused session found on connect starts the time label blinking again.
                if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinker != null)
                        blinker.start();
                }
                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is replaced with this one, with
                    // autoplay off, so the next play command has tracks to play.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else
                    if(playlist.isSameAs(servicePlaylist)) {
                        // If the service already holds an equivalent playlist, its instance is
                        // adopted here and pushed into the adapter. The list, the controls and the
                        // service then share one current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioItemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(audioItemAdapter != null)
                            audioItemAdapter.setPlaylist(servicePlaylist);
                    }
                    // A pending autoplay starts track 0 and is then cleared, so it fires only
                    // once.
                    if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Connection to AudioCacheService. Each connect asks the service for this screen's cache
        // file, then starts a fresh CacheRefreshTask bound to this activity.
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.requestCache("Radio193360_cache.dat");
                cacheCheckTask = new CacheRefreshTask();
                cacheCheckTask.activity = Radio193360.this;
                cacheCheckTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                statusHelper = null;
            }
        };
        // Each run flips the time label between visible and invisible, and blinkVisible records
        // which phase comes next. Stopping it can leave the label hidden, so every blinker.stop()
        // in this class is followed by making the label VISIBLE.
        blinker = new RepeatingTask(new Runnable() {

            @Override
            public final void run() {
                if(timeCurrentView != null) {
                    if(Radio193360.this.blinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    Radio193360.this.blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position while it plays. Each run updates the seek bar and the time
        // text, then posts itself again 1000 ms later only if the service is still playing, so the
        // loop ends on its own at pause or stop. A position of -1 shows 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int pos = audioService.getPosition();
                        if(pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        // The repost goes on the seek bar when it exists; otherwise it goes on the
                        // time label, which must then exist.
                        if(audioService.isPlaying())
                            seekBar.postDelayed(this, 1000L);
                    } else {
                        int pos = audioService.getPosition();
                        if(pos != -1)
                            setTimeText(TimeFormatter.format(pos));
                        else
                            setTimeText("0:00");
                        if(audioService.isPlaying())
                            timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Picks the player bar's text colour and uses it to tint the play, pause and stop icons, the
     * title and the time. A value of -1 means derive it as the contrast colour of the toolbar
     * theme's colour, if that attribute resolves; any other value is used as given. textColor is
     * kept separately as the overlay of that colour on the toolbar background.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0)
                toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
        } else {
            toolbarTextColor = color;
        }
        textColor = toolbarTextColor;
        int toolbarThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            int themeBackgroundColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
            textColor = ThemeUtils.getOverlayColor(themeBackgroundColor, toolbarTextColor);
        }
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if(playButtonView != null)
            playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if(pauseButtonView != null)
            pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if(trackTitleTextView != null)
            trackTitleTextView.setTextColor(toolbarTextColor);
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if(timeTextView != null)
            timeTextView.setTextColor(toolbarTextColor);
        ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
        if(stopButtonView != null)
            stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists from API 23. Below that there is no runtime check, so
        // true is returned.
        if(sdkVersion >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is confirmed. It
     * records the menu type (1 ringtone, 2 notification, 3 alarm) and the track index so the
     * permission result can finish the job. It then asks for WRITE_EXTERNAL_STORAGE, showing a
     * rationale first when Android advises one. If the permission is already granted, it sets the
     * sound at once and clears the pending fields.
     */
    private void ensureStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is still
        // missing.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permissionCheck != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener rationaleDialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        // -1 is the OK (positive) button and -2 is Cancel (negative).
                        // showPermissionDialog wires both to this one listener.
                        switch(choice) {
                        case -2:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        case -1:
                            // The pending menu type doubles as the request code, which
                            // onRequestPermissionsResult switches on.
                            ActivityCompat.requestPermissions(Radio193360.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                };
                // Cancelling the dialog clears the pending request, just as the Cancel button
                // does.
                DialogInterface.OnCancelListener rationaleDialogCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, rationaleDialogClickListener, rationaleDialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        } else {
            // Menu type 3 (alarm) becomes sound type 4, matching getSoundTypeName; types 1 and 2
            // pass through unchanged. For example, an alarm request on track 5 calls
            // setRingtone(5, 4).
            switch(type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        // Fallback used only when no fixed default order is set.
        if(order == null) {
            if(playlist != null)
                order = playlist.order;
            else if(audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Maps sound types 1, 2 and 4 to their label strings. Any other value throws
     * IllegalArgumentException, so callers must pass the mapped value, not menu type 3.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch(type) {
        case 1:
            result = getString(R.string.ringtone);
            break;
        case 2:
            result = getString(R.string.notification_sound);
            break;
        case 4:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise phone type 0
     * (PHONE_TYPE_NONE) means no phone radio, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        if(manager == null)
            result = true;
        else
            result = manager.getPhoneType() != 0;
        return result;
    }

    /**
     * True for a non-null uri that is not the last one whose stream metadata failed to load. This
     * keeps a failing station from being fetched again each time its info is requested.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Compares this screen's playlist with the service's through isSameAs; returns false when
     * either one is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            result = true;
        return result;
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, passing the given maximum age. The
     * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshnessMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.action.LOAD", null, this, Radio193360_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193360_playlist.json");
        loadIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillisecs);
        startService(loadIntent);
    }

    /**
     * Selects the given index in the playlist, hands the playlist to the service with autoplay
     * off, and sends the service's play action with that index. Nothing is sent when the adapter
     * has no item at that index or the service is not connected.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter audioItemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((audioItemAdapter != null ? (AudioItem)audioItemAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlayerUi fetch the now-playing text
            // again, since it only sets the title while this field is null.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and the UI refresh
            // then happens in onServiceConnected.
            if(!serviceBound) {
                bindingStarted = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only when the
     * service holds this playlist. While playing, it schedules progressUpdater 1000 ms out, and
     * that runnable keeps itself going.
     */
    private void refreshPlayerUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                // -1 means the service has no position yet.
                int pos = audioService.getPosition();
                if(pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else {
                setTimeText("0:00");
            }
            showPlayingControls(audioService.isPlaying());
        }
    }

    /**
     * First step of the ringtone flow on systems that need write-settings access. It explains the
     * need and, on OK, opens the system write-settings screen for this package with request code
     * 50. onActivityResult then continues with ensureStoragePermission if access was granted. Any
     * other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        DialogInterface.OnClickListener rationaleDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch(choice) {
                default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                case -1:
                    Intent requestWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    requestWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev270583.app691654"));
                    startActivityForResult(requestWriteSettingsIntent, 50);
                    break;
                case -2:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener rationaleDialogCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, rationaleDialogClickListener, rationaleDialogCancelListener);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.action.SAVE", null, this, Radio193360_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193360_playlist.json");
        // The playlist travels through the manager's static current-playlist field, so it must be
        // set before the SAVE intent starts the service.
        Radio193360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the list scroll position (the first fully visible row, or 0 when none is) in this
     * activity's private preferences. With a playlist, it also stores the playback state and
     * current index. setupPlaylistList scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes before returning, so the values are stored even if the
                    // process ends right after onPause.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Sets the order on both this screen's playlist and the service's playlist, which may be
     * separate objects. It then persists the order under PLAYLIST_MODE in the shared AudioActivity
     * preferences and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistOrder, String toastMessage) {
        if(playlist != null)
            playlist.order = playlistOrder;
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
            servicePlaylist.order = playlistOrder;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("PLAYLIST_MODE", playlistOrder.name());
                ed.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies the repeat mode through the service and to this playlist, persists it under
     * REPEAT_MODE in the same shared preferences, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev270583.app691654.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Last step of the ringtone flow: sends the track to SetRingtoneService together with the
     * playlist folder and the sound type (1, 2 or 4). The labelled blocks choose the message.
     * Breaking label1 shows the could-not-get-item toast. Breaking label0 skips that toast,
     * because another message was already shown or the service was started. For example, an index
     * outside the playlist leaves audioItem null and ends at that toast.
     */
    private void setRingtone(int position, int type) {
        // "mounted" is Environment.MEDIA_MOUNTED. Without mounted external storage, only the
        // failure toast is shown.
        if("mounted".equals(Environment.getExternalStorageState())) {
            label0:
            {
label1:
                {
                    if(playlist != null) {
                        AudioItem audioItem = null;
                        if(playlist.isValidIndex(position))
                            audioItem = playlist.getItem(position);
                        if(audioItem == null)
                            break label1;
                        if(audioItem.source.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                getSoundTypeName(type)
                            }), Toast.LENGTH_LONG).show();
                            break label0;
                        }
                        // Only the ringtone type (1) needs telephony; notification and alarm
                        // sounds are allowed without it.
                        if(!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            break label0;
                        }
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        break label0;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break label0;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label on first use and caches it. If the layout lacks the label, the text is
     * dropped.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when the view is missing, so the title survives rotation
        // through onSaveInstanceState.
        statusText = trackTitle;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Binds the playlist to the list. On first use it creates a PlaylistAdapter with this activity
     * as click and context listener; later calls only swap the playlist in. It then restores the
     * saved scroll row. If autoplay is pending, it plays track 0 when the service is stopped, or
     * when the service is paused on a different playlist.
     */
    private void setupPlaylistList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193360));
            else {
                PlaylistAdapter audioItemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(audioItemAdapter != null)
                    audioItemAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int rememberedTrackIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(rememberedTrackIndex);
            }
            if(autoPlayPending && playlist != null && audioService != null) {
                boolean isThisPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isThisPlaylistLoaded), so a paused
                // session of this same playlist is left to resume rather than being restarted.
                if(audioService.isStopped() || audioService.isPaused() && !isThisPlaylistLoaded)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its choice argument (-1 for
     * OK, -2 for Cancel).
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showPlayingControls(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while this screen's playlist
        // is playing; play shows otherwise, even if another playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the toast already shown.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays inside the manager service. A playlist
     * built from only this screen's id, order, repeat mode and owner is placed in the manager's
     * static field. The EXPAND intent names the four resource arrays and asks for the result to be
     * saved. PlaylistManagerReceiver later receives EXPANDED or ERROR and stops the spinner
     * started here.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193360_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio193360/radio_playlist_691654_270583_193360";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio193360_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193360_track_files);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193360_track_titles);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193360_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193360_track_types);
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.FILENAME", "Radio193360_playlist.json");
        expandIntent.putExtra("com.mivorio.dev270583.app691654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * If the options menu is not built yet, progressPending defers the spinner until
     * onCreateOptionsMenu finds the refresh item.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    void stopRefreshAnimation() {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    /**
     * Hands newPlaylist to the service while keeping playback in place. If the service holds a
     * playlist that neither matches the screen's playlist nor is the same as newPlaylist, the
     * method returns and the service keeps its own. Otherwise the service's current index is
     * carried over, re-found by item and then by uri if the items have shifted. The service's
     * playback state is also copied across before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // matches is tested against the playlist field, which both callers set to
                // newPlaylist just before calling.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service is on index 3 playing item X, and in the new list X
                    // sits at 5. Index 3 no longer holds X, so indexOf finds 5 (or indexOfUri
                    // finds it by X's uri), and the new list's current index becomes 5. If X is
                    // not found the result is -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied whenever the service has a playlist, so the rows reflect the service's
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Zeroes the seek bar and time text; the Stopped broadcast calls this.
     */
    private void updateNowPlayingUi() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String parentClasses[] = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Answered by a single static ParentChecker shared by every instance.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio193360.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is still pending, the
     * flow moves on to the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingPermissionItem != -1)
                    ensureStoragePermission(pendingPermissionType, pendingPermissionItem);
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar and indicator buttons. Play, pause and stop go to the audio service
     * as started-service intents and do nothing before it connects. Prev and next only move the
     * local selection when the service is not playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int trackIndex = 0;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(id == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else
            if(id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else
            if(id == R.id.prev) {
                // With this playlist in the service, the service steps the track and its
                // broadcasts update the screen. Otherwise only the highlighted row moves.
                if(isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
                if((playlist != null ? playlist.order : getPlaylistMode()) == Playlist.PlaylistOrder.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, toastMessage);
                }
            } else
            if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist, the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatModeNow = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatModeNow) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches track context-menu choices. The item id is the track index, which
     * onCreateTrackContextMenu passes as the id, and the group id selects the action. An id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didSomething = true;
        int menuItemId = item.getItemId();
        if(menuItemId != -1)
            switch(item.getGroupId()) {
            // 19 deletes the track's cached file: directly when the cache service is bound,
            // otherwise through a DELETE intent that starts that service.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // 18 restarts a track from zero. For the service's current track of this playlist, the
            // player rewinds and the cached position is reset. For any other track only the cached
            // position is reset, which needs the cache service. Rows are redrawn only if something
            // was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean posChanged = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if(audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(menuItemId), 0);
                        posChanged = true;
                    } else
                    if(audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(menuItemId), 0);
                        posChanged = true;
                    }
                    if(posChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // 14 and 15 both play the chosen track.
            case 14:
                playTrack(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // 12 and 11 download a downloadable, non-live track. 11 also asks for autoplay,
            // through the third download argument or the AUTOPLAY extra.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 15:
                playTrack(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // 16 and 17 pause or stop, but only when the chosen row is the service's current track
            // of this playlist.
            case 16:
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // 13 cancels the track's download; without a bound cache service nothing happens.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev270583.app691654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev270583.app691654.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // 6 is track info. The item is parked in pendingTrackItem and progress dialog 3 is
            // shown; onPrepareDialog for id 3 then starts the load.
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if(audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // 1, 2 and 3 (ringtone, notification, alarm) each run the permission chain:
            // write-settings access first, then storage, then setRingtone. The menu flags are
            // checked here as well as when the menu is built.
            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings())
                        ensureStoragePermission(1, menuItemId);
                    else
                        requestWriteSettingsPermission(1, menuItemId);
                }
                break;

            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings())
                        ensureStoragePermission(2, menuItemId);
                    else
                        requestWriteSettingsPermission(2, menuItemId);
                }
                break;

            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings())
                        ensureStoragePermission(3, menuItemId);
                    else
                        requestWriteSettingsPermission(3, menuItemId);
                }
                break;

            // 4 shares describeTrack's text, or an app-name line when that text is empty, as plain
            // text through ACTION_SEND.
            case 4:
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if(audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            default:
                didSomething = super.onContextItemSelected(item);
                break;
            }
        else
            didSomething = super.onContextItemSelected(item);
        return didSomething;
    }

    /**
     * Builds the screen: inflates the player controls into their stub, wires the buttons and the
     * list, and restores rotation state. It then gets a playlist. If the manager is already
     * loading or expanding, that run is left to finish. An expandable playlist is loaded from the
     * saved file. A fixed playlist is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193360_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubInflated = stub.inflate();
            if(stubInflated == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The RecyclerView must exist in the layout, because several handlers later call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getThemeId(this);
        }
        boolean isResuming = false;
        // Keys read here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request or open info dialog from before rotation counts as resuming,
            // which sets the load's maximum age to 0 below.
            if(pendingTrackItem != null)
                isResuming = true;
            if(showingTrackInfo)
                isResuming = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // These restore the refresh menu item and its spinner once the menu is rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // No second load is started while one is running; that run's broadcast reaches the
        // receiver registered in onStart.
        if(Radio193360_PlaylistManager.isLoadingOrExpanding(this)) {
            // These values are computed only on a cold start; after rotation the saved values are
            // kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio193360_track_types, R.array.Radio193360_track_files);
                refreshActionPending = playlistExpandable;
            }
            if(Radio193360_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193360_track_types, R.array.Radio193360_track_files);
            if(playlistExpandable) {
                refreshActionPending = true;
                // The maximum age is 0 when resuming track info. Otherwise it is 0x5265c00 ms,
                // which is 86,400,000 ms or 24 hours.
                long freshnessMillisecs = 0L;
                if(showingTrackInfo || isResuming)
                    freshnessMillisecs = 0L;
                else
                    freshnessMillisecs = 0x5265c00L;
                loadPlaylist(freshnessMillisecs);
            } else {
                // A non-expandable playlist needs no manager. Its tracks come straight from the
                // four resource arrays, with repeat OFF and the current order, and the list is
                // bound immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio193360/radio_playlist_691654_270583_193360";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio193360_track_files, R.array.Radio193360_track_titles, R.array.Radio193360_track_descriptions, R.array.Radio193360_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistList();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 makes applyThemeColor derive the text colour from the toolbar theme;
        // onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is the indeterminate
     * progress shown while that info loads. Closing dialog 2 clears showingTrackInfo. Cancelling
     * dialog 3 while a task runs cancels the task and clears pendingTrackItem. In both cases the
     * dialog is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // builds a fresh one.
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * When sharing is enabled, the share action is pinned to the toolbar (2 is
     * SHOW_AS_ACTION_ALWAYS). The refresh item is kept only when refreshActionPending is set, and
     * a deferred spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
            }
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Returns true for handled items. The shuffle items return false, as do the repeat items when
     * there is no playlist, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = true;
        switch(item.getItemId()) {
        // Share text prefers the live session: the now-playing title (unless it is empty or the
        // no-track text), followed by the current item's uri when it is shareable. Without a
        // current track, it describes the playlist's selected item. If both yield nothing, it
        // mentions the app name.
        case R.id.share:
        {
            String shareText = "";
            if(audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, trackTitle);
                AudioItem cachedAudioItem = audioService.getCurrentItem();
                if(cachedAudioItem != null && cachedAudioItem.hasShareableUri()) {
                    if(shareText.length() > 0)
                        shareText += " ";
                    shareText += cachedAudioItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                shareText = describeTrack(playlist.getCurrentItem());
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);

            break;
        }

        case R.id.stop:
        {
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        }

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            didSomething = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            didSomething = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                didSomething = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                didSomething = false;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                didSomething = false;
            break;

        // Always answers that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // The scroll position is saved first, so setupPlaylistList can restore it when the
        // expanded playlist arrives.
        case R.id.refresh:
            savePlaylistState();
            startPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        default:
            didSomething = false;
            break;
        }
        return didSomething || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback summary are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills a dialog right before each showing. For dialog 2, each optional field shows its
     * heading, rule and text when non-empty, and hides all three otherwise. For dialog 3, it
     * starts the right loader for pendingTrackItem: stream metadata for live streams, or tags for
     * asset and remote files. Each loader path ends by removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // An empty or missing title falls back to the no-title string.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied through a posted runnable, so it runs
                        // after the dialog has laid out its text.
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3) {
            final AudioItem pendingTrack = pendingTrackItem;
            if(pendingTrack != null) {
                if(pendingTrack.source.isLiveStream()) {
                    // A uri that failed last time skips the network and shows the dialog without
                    // stream data.
                    if(isNewHtml(pendingTrack.uri)) {
                        pendingTrackItem = pendingTrack;
                        StreamMetadataTask.OnLoadListener callback = new StreamMetadataTask.OnLoadListener() {

                            @Override
                            public final void onLoad(ShoutcastInfo info) {
                                if(info == null) {
                                    // Remembering the failing uri makes isNewHtml false for it
                                    // next time; a success clears it.
                                    lastBadHtml = pendingTrack.uri;
                                    showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                                } else {
                                    lastBadHtml = null;
                                    showTrackInfo(pendingTrack, info);
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        // Kept so that cancelling dialog 3 or destroying the activity can cancel
                        // the fetch.
                        trackInfoTask = task;
                        task.execute(new String[] {
                            pendingTrack.uri
                        });
                    } else {
                        showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = pendingTrack;
                    RemoteTrackInfoTask.OnLoadListener trackInfoTaskCallback = new RemoteTrackInfoTask.OnLoadListener() {

                        @Override
                        public final void onLoad(final TrackInfo info) {
                            // The task and pending item are cleared first. The dialog and field
                            // work is then posted through handler, to run on the thread that
                            // created the activity.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // The tags are used when the file has them. Otherwise the
                                        // item's own title is shown. The description is the
                                        // item's own.
                                        if(info != null) {
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = pendingTrack.description;
                                        } else {
                                            trackInfoTitle = pendingTrack.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = pendingTrack.description;
                                        }
                                        if(trackInfoTitle == null || trackInfoTitle.length() == 0)
                                            trackInfoTitle = getString(R.string.track_has_no_title);
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(2);
                                    }
                                });
                        }
                    };
                    if(pendingTrack.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(trackInfoTaskCallback);
                        trackInfoTask = task;
                        try {
                            String uri = pendingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset files may sit under the playlist folder. For example, folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException e1) {
                            // A missing asset still shows the info dialog, filled from the item's
                            // own title and description.
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = pendingTrack.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingTrack.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(2);
                                    }
                                });
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoTaskCallback);
                        trackInfoTask = task;
                        task.execute(new String[] {
                            pendingTrack.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        // With no pending item, the progress dialog is simply closed.
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu types 1, 2 and 3 passed by ensureStoragePermission. A grant
     * (result 0) finishes with sound types 1, 2 and 4. The pending fields are cleared whatever the
     * outcome, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingPermissionItem, 1);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingPermissionItem, 2);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingPermissionItem, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, the ad block is refreshed and the
     * manager's status decides the next step. An EXPANDED playlist is expanded again, and a SAVED
     * one is reloaded with the 24-hour maximum age. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio193360_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else
            if(status == PlaylistStatus.SAVED) {
                long freshnessMillisecs = 0x5265c00L;
                loadPlaylist(freshnessMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause resets the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info, menu and title state that onCreate reads back. The info dialog's
     * current scroll is captured from the live view, so the reopened dialog returns to the same
     * place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the receivers and refreshes the controls. Each receiver is
     * created only while its field is null, and onStop nulls it after unregistering, so each start
     * and stop pair registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // bindingStarted blocks a second bind while the first one is still connecting; onStop
        // resets it together with serviceBound.
        if(!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // The START action and player type are used only as the bind intent; bindService does
            // not deliver the intent to the service's onStartCommand.
            Intent serviceIntent = new Intent("com.mivorio.dev270583.app691654.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev270583.app691654.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev270583.app691654.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev270583.app691654.Radio193360.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        // Brings the controls up to date if the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy with it, and
     * cancels the cache pass. It stops the blinking with the time label left visible. It unbinds
     * both services, unregisters the receivers, and drops cached views so they are looked up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since that run writes the file itself.
        if(playlistExpandable && !Radio193360_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if(blinker != null) {
            blinker.stop();
            if(timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these makes setTrackTitle and updateNowPlayingUi look the views up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // A background of -1 means no swatch colour; any other value tints the player bar. The
        // body text colour is applied either way.
        if(backgroundColor != -1) {
            tintColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(tintColor);
        }
        applyThemeColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills and shows dialog 2 for a live stream. With metadata, the title gains the current song
     * after a blank line, and the stream section lists online state, listener counts and bitrate.
     * Without metadata, only the item title shows. The task and pending item are cleared first, so
     * dialog 3 is not restored later. The UI work is posted through handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        // A null info, or the object from ShoutcastInfo.empty() compared by
                        // identity, means there is no metadata to show.
                        if(info == null || info == ShoutcastInfo.empty()) {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        } else {
                            String separator = System.getProperty("line.separator");
                            // For example, title "Station" and song "Tune" give "Station", a blank
                            // line, then "Tune". An empty song title leaves just "Station".
                            if(info.getSongTitle().length() > 0)
                                trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
                            else
                                trackInfoTitle = audioItem.title;
                            String status;
                            // Any non-zero status is shown as online.
                            if(info.status != 0)
                                status = getString(R.string.metadata_status_online);
                            else
                                status = getString(R.string.metadata_status_offline);
                            trackInfoShoutcast = (new StringBuilder()).append(status).append(separator).append(getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                            })).append(separator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(info.peakListeners)
                            })).append(separator).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(info.maxListeners)
                            })).append(separator).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(info.bitrate)
                            })).toString();
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(audioItem.uri);
                    }
            });
    }

    @Override
    public void onItemClick(int item) {
        // Negative row indices are ignored; any other index starts that track.
        if(item >= 0) {
            playTrack(item);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry carries the track index as its id and the action as
     * its group, which onContextItemSelected reads. An invalid index yields an empty menu. The
     * track-info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int contextObject) {
        if(playlist != null && playlist.isValidIndex(contextObject)) {
            AudioItem audioItem = playlist.getItem(contextObject);

            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, contextObject, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony())
                menu.add(1, contextObject, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, contextObject, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, contextObject, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, contextObject, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Set in onCreate; several handlers use it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Whether the refresh action belongs in the options menu. It is set for expandable playlists
     * and saved across rotation.
     */
    private boolean refreshActionPending;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the refresh menu item exists.
     */
    private boolean progressPending;
    /**
     * Last text passed to setTrackTitle. Handlers compare it with the no-track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * True while dialog 2 is open. It is saved so the dialog state carries across rotation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, applied through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Whether the track resource arrays need expanding by the manager. It decides how the playlist
     * is loaded, saved and refreshed.
     */
    private boolean playlistExpandable;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This screen's playlist. It may be replaced by the service's instance when the two are the
     * same playlist, so both share state.
     */
    private Playlist playlist;
    private PendingTask statusHelper;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    int defaultAccentColor;

    /**
     * Menu type (1 to 3) of the ringtone request waiting on a permission, or -1.
     */
    private int pendingPermissionType;
    /**
     * Track index of that pending request, or -1.
     */
    private int pendingPermissionItem;

    private StreamType playerMode;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The current cache pass; onStop cancels it.
     */
    private CacheRefreshTask cacheCheckTask;

    private Toast toast;

    private int toolbarTextColor;
    private int textColor;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;

    /**
     * Set in onServiceConnected; null until the service first connects and after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean autoPlayPending;

    /**
     * Blinker phase: true means the next run shows the label.
     */
    private boolean blinkVisible;

    /**
     * Set when a bind is issued and reset in onStop; onStart skips binding while it is set.
     */
    private boolean bindingStarted;
    /**
     * Set by onServiceConnected and cleared by onStop or a disconnect.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;

    private boolean retainingInstance;

    private int tintColor;

    /**
     * Posts track-info work; see the constructor.
     */
    private final Handler handler;
    private int lastRotation;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private RepeatingTask blinker;
    private Runnable progressUpdater;

    /**
     * Uri of the last live stream whose metadata failed to load, or null. It is written from the
     * metadata callback and read by isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; saved across rotation under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, kept so it can be cancelled.
     */
    Cancelable trackInfoTask;

    private static boolean sInitialized;

    static {
        Radio193360.sInitialized = true;
    }

    private static MivorioActivity.ParentChecker parentChecker;

    static {
        // Created once when the class loads and shared by every instance.
        Radio193360.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and a file exists at the
     * service's path for that url.
     */
    private boolean cacheFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Builds the share line for a track. A titled item becomes "title (artist, album, year)",
     * leaving out missing parts and dropping the parentheses when all three are missing, followed
     * by the uri when it is shareable. An untitled item uses its non-empty uri alone. For example,
     * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". The result is
     * wrapped in the listening_to string even when it is empty, including for a null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescr = "";
        if(audioItem != null) {
            String itemTitle = audioItem.title;
            if(itemTitle == null || itemTitle.length() <= 0) {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0)
                    trackDescr = audioItem.uri;
            } else {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemDate = audioItem.year;
                boolean hasArtist = false;
                if(itemArtist != null && itemArtist.length() > 0)
                    hasArtist = true;
                boolean hasAlbum = false;
                if(itemAlbum != null && itemAlbum.length() > 0)
                    hasAlbum = true;
                boolean hasDate = false;
                if(itemDate != null && itemDate.length() > 0)
                    hasDate = true;
                if(hasArtist || hasAlbum || hasDate) {
                    String title = itemTitle + " (";
                    if(hasArtist) {
                        title += itemArtist;
                        if(hasAlbum)
                            title += ", " + itemAlbum;
                        if(hasDate)
                            title += ", " + itemDate;
                    } else
                    if(hasAlbum) {
                        title += itemAlbum;
                        if(hasDate)
                            title += ", " + itemDate;
                    } else
                    if(hasDate) {
                        title += itemDate;
                    }
                    itemTitle = title + ")";
                }
                trackDescr = itemTitle;
                if(audioItem.hasShareableUri()) {
                    if(trackDescr.length() > 0)
                        trackDescr += " ";
                    trackDescr += audioItem.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, trackDescr);
        return listeningTo;
    }
}
