/*
 * Lets callers seek in the current track once supports() confirms SEEK_TO.
 */
package com.mivorio.dev270583.app691654;

/**
 * Controls the track being played.
 */
public interface PlaybackController {
    boolean supports(PlaybackAction.Action action);

    void seekTo(int position);
}
