/*
 * Builds Spring-configured thread pools and returns the plain ThreadPoolExecutor underneath. The
 * named variants only choose sizes, queue capacity and core-thread timeout.
 */
package software.pritanor.tcp_application;

import java.util.concurrent.ExecutorService;

import lombok.NonNull;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ExecutorUtils {
    private ExecutorUtils() {}

    public static ExecutorService getExecutor(@NonNull String threadPoolNamePrefix,
                                              int poolSize, int maxPoolSize, int queueSize, boolean timeout) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(poolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setThreadNamePrefix(threadPoolNamePrefix);
        executor.setQueueCapacity(queueSize);
        executor.setAllowCoreThreadTimeOut(timeout);
        executor.initialize();

        // The pool must be initialized before this call, because the Spring executor refuses to
        // hand out its pool before initialize().
        return executor.getThreadPoolExecutor();
    }

    public static ExecutorService getSingleThreadPool(@NonNull String threadPoolNamePrefix) {
        // One core thread with an unbounded queue means the queue never fills, so no thread beyond
        // the first is ever started.
        return getExecutor(threadPoolNamePrefix, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }

    public static ExecutorService getCachedThreadPool(@NonNull String threadPoolNamePrefix) {
        // A zero queue capacity gives a hand-off queue, so each task needs a free thread or starts
        // a new one. The timeout lets even the core thread die when idle.
        return getExecutor(threadPoolNamePrefix, 1, Integer.MAX_VALUE, 0, true);
    }

    public static ExecutorService getCachedThreadPool(@NonNull String threadPoolNamePrefix, int maxPoolSize) {
        return getExecutor(threadPoolNamePrefix, 1, maxPoolSize, 0, true);
    }
}
