package software.pritanor.tcp_application;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple one-time scheduled task that can be cancelled.
 */
@SuppressWarnings("WeakerAccess")
public final class CancellableScheduledTask {
    /**
     * Each instance owns a single-thread scheduler, so every pending task holds one thread until
     * it runs or is cancelled.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledFuture<?> scheduledFuture;
    private final AtomicBoolean waiting = new AtomicBoolean(true);

    /**
     * Initialize scheduler.
     *
     * @param task action to be executed after scheduled time.
     * @param timeout     time unit dependent time after scheduled task should be run
     * @param timeUnit    time unit for timeout
     */
    public CancellableScheduledTask(Runnable task, long timeout, TimeUnit timeUnit) {
        this.scheduledFuture = scheduler.schedule(() -> {
            // Cleared before the task runs, so cancel() returns false once the task has started,
            // even while it is still running.
            waiting.set(false);
            try {
                task.run();
            } finally {
                // Shuts the private scheduler down whether the task completes or throws.
                scheduler.shutdown();
            }
        }, timeout, timeUnit);
    }

    /**
     * Cancel the scheduled timer task.
     */
    public boolean cancel() {
        if (isWaiting() && !scheduler.isShutdown()) {
            // false means a task that has already started is not interrupted.
            boolean isCancelled = scheduledFuture.cancel(false);
            scheduler.shutdown();
            return isCancelled;
        } else {
            return false;
        }
    }

    /**
     * Check whether task has not been done or cancelled.
     */
    public boolean isWaiting() {
        return waiting.get();
    }
}
