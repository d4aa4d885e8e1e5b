/*
 * Checks three scheduling behaviours: a single-thread pool runs queued tasks in submission order
 * on one named thread, a cached pool capped at two threads rejects a third task while both threads
 * are blocked, and a one-shot scheduled task runs once unless it is cancelled first. Each pool
 * test shuts its pool down and waits up to ten seconds for termination before asserting on what
 * the tasks recorded.
 */
package software.pritanor.tcp_application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Thread pools and the cancellable one-shot task.
 */
class SchedulingTest {

    @Test
    void singleThreadPoolRunsTasksOneAtATimeInOrder() throws Exception {
        ExecutorService pool = ExecutorUtils.getSingleThreadPool("single-");
        var ran = new CopyOnWriteArrayList<String>();
        for (int i = 0; i < 50; i++) {
            // The lambda can only capture an effectively final copy of the loop index.
            int task = i;
            pool.execute(() -> ran.add(task + Thread.currentThread().getName()));
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        // Each entry is the task index followed by the thread name, so task 7 must have recorded
        // "7single-1": all 50 tasks ran in order on the pool's first thread.
        assertEquals(IntStream.range(0, 50).mapToObj(i -> i + "single-1").toList(), ran);
    }

    @Test
    void cachedThreadPoolRefusesATaskPastItsBusyThreads() throws Exception {
        ExecutorService pool = ExecutorUtils.getCachedThreadPool("cached-", 2);
        CountDownLatch release = new CountDownLatch(1);
        var names = new CopyOnWriteArrayList<String>();
        for (int i = 0; i < 2; i++) {
            pool.execute(() -> {
                names.add(Thread.currentThread().getName());
                awaitQuietly(release);
            });
        }
        // Both threads are held on the latch here, so a third task has no thread; this must come
        // before the countDown below, which frees them.
        assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> { }));
        // Releases the two blocked tasks so that shutdown can terminate within the wait below.
        release.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(names.stream().allMatch(name -> name.startsWith("cached-")));
    }

    @Test
    void scheduledTaskRunsOnceUnlessCancelledBefore() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        CancellableScheduledTask task = new CancellableScheduledTask(ran::countDown, 100, TimeUnit.MILLISECONDS);
        assertTrue(task.isWaiting());
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The latch drops inside the task body, before the task itself finishes, so this gives it
        // time to leave the waiting state.
        Thread.sleep(50);
        assertFalse(task.isWaiting());
        // A task that has already run cannot be cancelled, so cancel reports false.
        assertFalse(task.cancel());

        var cancelledRuns = new CopyOnWriteArrayList<String>();
        CancellableScheduledTask cancelled = new CancellableScheduledTask(() -> cancelledRuns.add("ran"), 200, TimeUnit.MILLISECONDS);
        assertTrue(cancelled.cancel());
        // Waits twice the 200 ms delay, so an uncancelled task would have run by now.
        Thread.sleep(400);
        assertEquals(List.of(), cancelledRuns);
    }

    /**
     * Lets a Runnable wait, since it cannot throw InterruptedException; it waits up to ten seconds
     * and restores the interrupt flag instead of propagating it.
     */
    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
