/*
 * Extends the shared SpringTcpClientAdapterFactory so that each client connection factory it
 * configures gets an interceptor chain with error logging followed by client initial negotiation.
 * The constructor passes the connect timeout, access key and scheduler to the parent. It keeps the
 * negotiation timeout, the nullable request id, the protocol exchange provider and the access key
 * for the negotiation interceptor, and it uses the tcp client itself as the event publisher.
 * configureConnectionFactory applies the parent's settings first and then installs the chain on
 * the factory.
 */
package software.pritanor.tcp_application.client;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.AbstractClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactoryChain;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.tcp.client.SpringTcpClientAdapterFactory;
import software.pritanor.tcp.connection.interceptor.ErrorLoggingInterceptorFactory;
import software.pritanor.tcp.security.AccessKeyHolder;

/**
 * Custom tcp client connection factory.
 * Class adding ClientInitialNegotiationInterceptorFactory to the list of interceptors.
 */
final class TcpClientAdapterFactory extends SpringTcpClientAdapterFactory {

    /**
     * Only the negotiation interceptor uses this value; the connect timeout goes to the parent.
     */
    private final int negotiationTimeout;
    /**
     * Null when built by DravevanTcpClient, and the proxy id when built by ProxyTcpClient.
     */
    @Nullable
    private final String requestID;
    @NonNull
    private final ProtocolExchangeProvider protocolExchangeProvider;
    @NonNull
    private final ApplicationEventPublisher eventPublisher;
    @NonNull
    private final AccessKeyHolder accessKeyHolder;

    public TcpClientAdapterFactory(
        final int connectTimeout,
        final int negotiationTimeout,
        @NonNull final AbstractTcpClient<?> tcpClient,
        @NonNull final ApplicationContext applicationContext,
        @NonNull final AccessKeyHolder accessKeyHolder,
        @NonNull final TaskScheduler connectionManagerTaskScheduler,
        @NonNull final ProtocolExchangeProvider protocolExchangeProvider,
        @Nullable final String requestID
    ) {
        super(connectTimeout, applicationContext, tcpClient, accessKeyHolder, connectionManagerTaskScheduler);

        this.requestID = requestID;
        this.negotiationTimeout = negotiationTimeout;
        // The tcp client is stored as the ApplicationEventPublisher, so events from both
        // interceptors are published through the client.
        this.eventPublisher = tcpClient;
        this.protocolExchangeProvider = protocolExchangeProvider;
        this.accessKeyHolder = accessKeyHolder;
    }

    @Override
    protected void configureConnectionFactory(@NonNull final AbstractClientConnectionFactory factory) {
        // The parent's configuration runs before the chain is assigned below.
        super.configureConnectionFactory(factory);

        // A new chain and new interceptor factories are built on every call, so configured
        // factories never share interceptor state.
        final TcpConnectionInterceptorFactoryChain factoryChain = new TcpConnectionInterceptorFactoryChain();
        final ErrorLoggingInterceptorFactory errorLoggingInterceptorFactory = new ErrorLoggingInterceptorFactory(eventPublisher);
        final ClientInitialNegotiationInterceptorFactory clientInitialNegotiationInterceptorFactory =
                new ClientInitialNegotiationInterceptorFactory(negotiationTimeout, eventPublisher, accessKeyHolder, protocolExchangeProvider, requestID);

        // The argument order is the order in which the chain applies its interceptors. Keep error
        // logging ahead of the negotiation interceptor.
        factoryChain.setInterceptor(errorLoggingInterceptorFactory, clientInitialNegotiationInterceptorFactory);
        // Assigns the chain to the factory being configured.
        factory.setInterceptorFactoryChain(factoryChain);
    }
}
