package com.mivorio.dev270583.app691654;

/**
 * Something that can report readiness and then run.
 */
public interface Runner {
    /**
     * Check if the runner is ready to execute
     *
     * @return true if it is ready to execute, otherwise false.
     */
    boolean isReady();

    /**
     * Execute.
     */
    void execute();
}
