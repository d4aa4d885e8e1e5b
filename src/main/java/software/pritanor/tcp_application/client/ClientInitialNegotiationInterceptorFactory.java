/*
 * Supplies a fresh negotiation interceptor for each getInterceptor call, all with the same
 * settings. The timeout, event publisher, key holder and protocol provider go to the interceptor
 * constructor that uses the default start delay. The optional request ID is set right after
 * construction, before that delay ends and the request is built. Each interceptor schedules its
 * own start and timeout as it is constructed.
 */
package software.pritanor.tcp_application.client;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

import software.pritanor.tcp.security.AccessKeyHolder;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
final class ClientInitialNegotiationInterceptorFactory implements TcpConnectionInterceptorFactory {

    /**
     * Milliseconds. It is counted from the end of the interceptor's start delay.
     */
    int negotiationTimeout;

    @NonNull
    ApplicationEventPublisher eventPublisher;

    @NonNull
    AccessKeyHolder accessKeyHolder;

    @NonNull
    ProtocolExchangeProvider protocolExchangeProvider;

    /**
     * A null value leaves the request's ID untouched.
     */
    @Nullable
    String requestID;

    @Override
    @NonNull
    public TcpConnectionInterceptorSupport getInterceptor() {
        var clientInitialNegotiationInterceptor = new ClientInitialNegotiationInterceptor(
                negotiationTimeout, eventPublisher, accessKeyHolder, protocolExchangeProvider
        );
        clientInitialNegotiationInterceptor.setRequestID(requestID);

        return clientInitialNegotiationInterceptor;
    }


}
