package com.mivorio.dev270583.app691654;

import android.app.Service;

/**
 * Plays a playlist's tracks.
 */
public abstract class AudioService extends Service {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }
}
