package com.mivorio.dev270583.app691654;

/**
 * Storage of Slot values keyed by an int index.
 */
public interface SparseStore {
    Slot getItem(int index);

    void putItem(int index, Slot slot);
}
