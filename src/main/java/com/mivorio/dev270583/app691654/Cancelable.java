package com.mivorio.dev270583.app691654;

/**
 * Represents an operation which can potentially be canceled/cancelled.
 */
public interface Cancelable {
    /**
     * Attempts to cancel the operation.
     */
    boolean cancel(boolean mayInterruptIfRunning);

}
