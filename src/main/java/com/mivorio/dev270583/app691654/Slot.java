package com.mivorio.dev270583.app691654;

/**
 * A value kept in a SparseStore.
 */
public class Slot {
}
