// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.connection.interceptor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;

/**
 * Interceptors that log, with the connection id, what an inbound message's handlers or a send
 * throw. A send failure is thrown on to the caller.
 */
@Slf4j
public class ErrorLoggingInterceptorFactory implements TcpConnectionInterceptorFactory {

    private final ApplicationEventPublisher eventPublisher;

    public ErrorLoggingInterceptorFactory(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        return new TcpConnectionInterceptorSupport(eventPublisher) {
            @Override
            public boolean onMessage(Message<?> message) {
                try {
                    return super.onMessage(message);
                } catch (RuntimeException e) {
                    log.error("Handling a message failed on connection '{}'", getConnectionId(), e);
                    return false;
                }
            }

            @Override
            public void send(Message<?> message) {
                try {
                    super.send(message);
                } catch (RuntimeException e) {
                    log.error("Sending failed on connection '{}'", getConnectionId(), e);
                    throw e;
                }
            }
        };
    }
}
