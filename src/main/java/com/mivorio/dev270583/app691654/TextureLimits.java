/*
 * Publishes two device drawing limits to every thread through static volatile fields, without
 * locking.
 */
package com.mivorio.dev270583.app691654;

/**
 * The largest bitmap the device can draw, as MaxTextureSizeLinearLayout reads it on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {
    public static volatile int maxWidth;
    public static volatile int maxHeight;
}
