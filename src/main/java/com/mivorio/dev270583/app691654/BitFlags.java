/*
 * Tests whether bit 3 (value 8) is set; 12 gives true.
 */
package com.mivorio.dev270583.app691654;

public final class BitFlags {
    public static boolean hasFlag(int flags) {
        return (flags & (1 << 3)) != 0;
    }
}
