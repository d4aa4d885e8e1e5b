// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server.connection.interceptor.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;

/**
 * Interceptors that hand each inbound message on from one thread of their own per connection, in
 * order, so the reader thread never waits. The thread ends with the connection.
 */
@Slf4j
public class AsyncConnectionInterceptorFactory implements TcpConnectionInterceptorFactory {

    private final ApplicationContext applicationContext;

    public AsyncConnectionInterceptorFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        return new TcpConnectionInterceptorSupport(applicationContext) {
            private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "tcp-async-" + getConnectionId());
                thread.setDaemon(true);
                return thread;
            });

            @Override
            public boolean onMessage(Message<?> message) {
                try {
                    executor.execute(() -> super.onMessage(message));
                } catch (RejectedExecutionException e) {
                    log.debug("Dropped a message that arrived after connection '{}' closed", getConnectionId());
                }
                return true;
            }

            @Override
            public void close() {
                super.close();
                executor.shutdown();
            }
        };
    }
}
