/*
 * Names the two default ways a single track can be played.
 */
package com.mivorio.dev270583.app691654;

/**
 * How a track is played by default: streamed as it plays, or downloaded first.
 */
public enum StreamType {
    STREAM, DOWNLOAD
}
