package com.mivorio.dev270583.app691654;

import java.util.NoSuchElementException;

/**
 * A variant of ArrayDeque which only stores char values.
 */
public final class CharRingBuffer {
    private final char[] buffer;
    int size;
    private int head, mask;

    public CharRingBuffer(int initialSize) {
        // Find the lowest size which is a power of two and >= the given size
        int t = 4;
        if (initialSize >= t) {
            // Subtracting one first keeps exact powers of two unchanged; the ORs spread the top
            // set bit into all lower bits before the increment.
            t = initialSize - 1;
            t |= t >>> 1;
            t |= t >>> 2;
            t |= t >>> 4;
            t |= t >>> 8;
            t |= t >>> 16;
            t++;
        }
        buffer = new char[t];
        mask = buffer.length - 1;
    }

    public final int remainingCapacity() {
        return buffer.length - size;
    }

    /**
     * Inserts the specified element at the front of this deque.
     *
     * @param e the element to add
     */
    public final void addFirst(char e) {
        // The index wraps from 0 to length-1 through the mask. When full, this overwrites the last
        // element.
        head = (head - 1) & mask;
        buffer[head] = e;
        if (size != buffer.length) {
            size++;
        }
    }

    /**
     * Inserts the specified element at the end of this deque.
     * When full, the first element is overwritten.
     *
     * @param e the element to add
     */
    public final boolean addLast(char e) {
        // When full, this writes over the oldest element, and head then advances past it.
        buffer[(head + size) & mask] = e;
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }
        return true;
    }

    /**
     * Retrieves, but does not remove, the first element of this deque.
     *
     * @return the head of this deque, or {@code '\0'} if this deque is empty
     */
    public final char peekFirst() {
        if (size == 0) {
            return '\0';
        }
        return buffer[head];
    }

    /**
     * Retrieves, but does not remove, the last element of this deque.
     *
     * @return the tail of this deque, or {@code '\0'} if this deque is empty
     */
    public final char peekLast() {
        if (size == 0) {
            return '\0';
        }
        // The tail is at head+size-1 taken modulo capacity, e.g. head 6, size 3, capacity 8 gives
        // index 0.
        return buffer[(head + size - 1) & mask];
    }

    /**
     * Determine if this buffer currently ends with the given string.
     */
    public final boolean endsWith(CharSequence text) {
        if (size < text.length()) {
            return false;
        }
        int textLen = text.length();
        // The start index may run past the array end; the mask in the loop wraps each position.
        int start = head + size - text.length();
        for (int i = 0; i < textLen; i++) {
            if (buffer[((start + i) & mask)] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine if this buffer currently ends with the given characters set.
     */
    public final boolean endsWith(char[] chars) {
        if (size < chars.length) {
            return false;
        }
        int textLen = chars.length;
        int start = head + size - chars.length;
        for (int i = 0; i < textLen; i++) {
            if (buffer[((start + i) & mask)] != chars[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes and returns the first element from this deque.
     *
     * @return the first element from this deque
     * @throws java.util.NoSuchElementException if this deque is empty
     */
    public final char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        char result = buffer[head];
        head = (head + 1) & mask;
        size--;
        return result;
    }

    /**
     * Returns a string containing all of the elements in this deque
     * in proper sequence (from first to last element).
     *
     * @return a string containing all of the elements in this deque
     */
    @Override
    public final String toString() {
        char[] result = new char[size];
        if (size > 0) {
            // fin is one past the last element. With a full buffer fin equals head, so that case
            // is handled as wrapped.
            int fin = (head + size) & mask;
            if (head < fin) {
                // not wrapped
                System.arraycopy(buffer, head, result, 0, size);
            } else {
                // A full buffer starting at 0 has fin == head == 0, and is copied in one piece.
                if (head == 0) {
                    System.arraycopy(buffer, 0, result, 0, size);
                }
                else if (head >= fin) {
                    // It has wrapped.
                    int ulen = buffer.length - head;
                    // The tail part goes from head to the array end, then fin chars are copied
                    // from index 0.
                    System.arraycopy(buffer, head, result, 0, ulen);
                    System.arraycopy(buffer, 0, result, ulen, fin);
                }
            }
        }
        return new String(result);
    }
}
