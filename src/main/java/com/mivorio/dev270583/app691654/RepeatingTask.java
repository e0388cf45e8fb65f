package com.mivorio.dev270583.app691654;

import android.os.Handler;

/**
 * Runs a task repeatedly with a delay in between.
 *
 * @see #start()
 * @see #stop()
 */
public final class RepeatingTask {
    int intervalMillis = 500;
    Runnable task;
    Runnable tick;
    Handler handler;
    private boolean running = false;

    public RepeatingTask(Runnable task) {
        this.task = task;
        // Each run reposts itself, so the period is intervalMillis plus the task's own running
        // time.
        tick = new Runnable() {
            @Override
            public void run() {
                // A null task stops the cycle, because nothing is reposted.
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    if (running) {
                        handler.postDelayed(tick, intervalMillis);
                    }
                }
            }
        };
        handler = new Handler();
    }

    /**
     * Start the repeating task if it has not been started.
     * If the task has already been started, this method does nothing.
     *
     * @see #stop()
     */
    public void start() {
        if (!running) {
            handler.postDelayed(tick, intervalMillis);
            running = true;
        }
    }

    /**
     * Stop the repeating task. If it isn't running, this method does nothing.
     *
     * @see #start()
     */
    public void stop() {
        // Removing the pending tick stops the chain; a run already in progress will not repost.
        handler.removeCallbacks(tick);
        running = false;
    }
}
