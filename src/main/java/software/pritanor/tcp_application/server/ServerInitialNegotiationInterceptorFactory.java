/*
 * Creates the negotiation interceptor for the server's TCP connections, passing along the timeout
 * in milliseconds, the event publisher, the access key provider and the protocol validator.
 */
package software.pritanor.tcp_application.server;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

@RequiredArgsConstructor
final class ServerInitialNegotiationInterceptorFactory implements TcpConnectionInterceptorFactory {

    private final int negotiationTimeout;
    @NonNull
    private final ApplicationEventPublisher eventPublisher;
    @NonNull
    private final AccessKeyProvider accessKeyProvider;
    @NonNull
    private final ProtocolExchangeValidator versionExchangeValidator;

    @Override
    @NonNull
    public TcpConnectionInterceptorSupport getInterceptor() {
        // Returns a new interceptor on every call, because each one holds its own negotiation
        // state and timeout task.
        return new ServerInitialNegotiationInterceptor(negotiationTimeout, eventPublisher, accessKeyProvider, versionExchangeValidator);
    }
}
