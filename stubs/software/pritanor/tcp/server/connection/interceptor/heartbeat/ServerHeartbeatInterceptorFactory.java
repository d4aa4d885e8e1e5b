// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server.connection.interceptor.heartbeat;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.Heartbeat;

/**
 * Interceptors that take heartbeats out of the inbound messages, publish a
 * {@link HearthBeatReceivedEvent} for each and answer it with a heartbeat.
 */
public class ServerHeartbeatInterceptorFactory implements TcpConnectionInterceptorFactory {

    private final ApplicationContext applicationContext;

    public ServerHeartbeatInterceptorFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        return new TcpConnectionInterceptorSupport(applicationContext) {
            @Override
            public boolean onMessage(Message<?> message) {
                if (!(message.getPayload() instanceof Heartbeat)) {
                    return super.onMessage(message);
                }
                publishEvent(new HearthBeatReceivedEvent(this, getConnectionFactoryName()));
                send(MessageBuilder.withPayload(new Heartbeat()).build());
                return true;
            }
        };
    }
}
