/*
 * Checks small helpers: CharRingBuffer, which keeps the newest characters when full and works at
 * both ends; RepeatingTask's schedule on the main looper; and BitFlags.hasFlag.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void charRingBufferOverwritesTheOldestWhenFull() {
        CharRingBuffer buffer = new CharRingBuffer(3);
        // Built with 3, an empty buffer reports room for 4 characters, and it does hold four after
        // the adds below.
        assertEquals(4, buffer.remainingCapacity());
        // Six characters into four slots overwrite the two oldest, which leaves "cdef".
        for (char c : "abcdef".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("cdef", buffer.toString());
        assertTrue(buffer.endsWith("ef"));
        assertTrue(buffer.endsWith(new char[] {'d', 'e', 'f'}));
        assertFalse(buffer.endsWith("abcdef"));
        assertEquals('c', buffer.removeFirst());
        // After c is removed, addFirst puts z at the front, giving "zdef".
        buffer.addFirst('z');
        assertEquals('z', buffer.peekFirst());
        assertEquals('f', buffer.peekLast());
        assertEquals("zdef", buffer.toString());
    }

    @Test(expected = NoSuchElementException.class)
    public void charRingBufferRefusesToRemoveFromEmpty() {
        CharRingBuffer buffer = new CharRingBuffer(8);
        // peekFirst on an empty buffer returns '\0' instead of throwing, while removeFirst throws
        // NoSuchElementException.
        assertEquals('\0', buffer.peekFirst());
        buffer.removeFirst();
    }

    @Test
    public void repeatingTaskRunsEveryIntervalUntilStopped() {
        final int[] runs = {0};
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        // The test expects three runs in 1600 ms even though start is called twice.
        task.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
        task.stop();
        // After stop, two more seconds of looper time add no runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs[0]);
    }

    @Test
    public void bitFlagsTellsBitThree() {
        // 12 is binary 1100, with bit three (value 8) set; 7 is binary 0111, without it.
        assertTrue(BitFlags.hasFlag(12));
        assertFalse(BitFlags.hasFlag(7));
    }
}
