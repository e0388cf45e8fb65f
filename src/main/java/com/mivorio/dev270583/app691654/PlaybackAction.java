/*
 * Names the actions a playback controller can be asked whether it supports.
 */
package com.mivorio.dev270583.app691654;

/**
 * What a PlaybackController may be asked to do.
 */
public final class PlaybackAction {
    public enum Action { SEEK_TO }
}
