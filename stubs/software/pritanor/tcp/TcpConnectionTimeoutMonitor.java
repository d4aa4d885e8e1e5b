// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * Closes a watched connection once nothing was read on it for soTimeout milliseconds.
 */
@Slf4j
public class TcpConnectionTimeoutMonitor {

    private final int soTimeout;

    private final Map<String, TcpNioConnectionDecorator> connections = new ConcurrentHashMap<>();

    private ScheduledExecutorService scheduler;

    public TcpConnectionTimeoutMonitor(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public synchronized void start() {
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "tcp-timeout-monitor");
            thread.setDaemon(true);
            return thread;
        });
        long period = Math.max(10, Math.min(soTimeout / 4, 1000));
        scheduler.scheduleWithFixedDelay(this::closeIdleConnections, period, period, TimeUnit.MILLISECONDS);
    }

    public synchronized void close() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        connections.clear();
    }

    public void addConnection(TcpNioConnectionDecorator connection) {
        connections.put(connection.getConnectionId(), connection);
    }

    public void removeConnection(String connectionId) {
        connections.remove(connectionId);
    }

    private void closeIdleConnections() {
        long now = System.currentTimeMillis();
        connections.values().forEach(connection -> {
            if (now - connection.getLastRead() > soTimeout) {
                log.debug("Nothing read on connection '{}' for '{}'ms, closing it", connection.getConnectionId(), soTimeout);
                connections.remove(connection.getConnectionId());
                connection.closeConnection(false);
            }
        });
    }
}
