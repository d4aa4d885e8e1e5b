/*
 * Builds the server-side TCP adapter on top of a shared Spring adapter factory. After the base
 * configuration runs, it installs a per-connection interceptor chain on the NIO server connection
 * factory. The constructor stores the negotiation timeout, access key provider and exchange
 * validator only so it can pass them into the negotiation interceptor factory. The application
 * context is also stored and goes into every interceptor factory.
 */
package software.pritanor.tcp_application.server;

import lombok.NonNull;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactoryChain;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;

import software.pritanor.tcp.connection.interceptor.ErrorLoggingInterceptorFactory;
import software.pritanor.tcp.server.SpringTcpServerAdapterFactory;
import software.pritanor.tcp.server.connection.interceptor.async.AsyncConnectionInterceptorFactory;
import software.pritanor.tcp.server.connection.interceptor.heartbeat.ServerHeartbeatInterceptorFactory;

final class TcpServerAdapterFactory extends SpringTcpServerAdapterFactory {

    /**
     * Passed unchanged to the negotiation interceptor factory; this class does no range or unit
     * check on it.
     */
    private final int negotiationTimeout;

    @NonNull
    private final ApplicationContext applicationContext;

    @NonNull
    private final AccessKeyProvider accessKeyProvider;

    @NonNull
    private final ProtocolExchangeValidator versionExchangeValidator;

    public TcpServerAdapterFactory(int negotiationTimeout,
                                   @NonNull ApplicationContext applicationContext,
                                   @NonNull AccessKeyProvider accessKeyProvider,
                                   @NonNull ProtocolExchangeValidator versionExchangeValidator) {
        // The base factory gets the context too, but it is kept here as well because
        // configureConnectionFactory needs it to build the interceptor factories.
        super(applicationContext);
        this.applicationContext = applicationContext;
        this.accessKeyProvider = accessKeyProvider;
        this.versionExchangeValidator = versionExchangeValidator;
        this.negotiationTimeout = negotiationTimeout;
    }

    @Override
    protected void configureConnectionFactory(@NonNull TcpNioServerConnectionFactory connectionFactory) {
        // Base setup runs first, so the chain set at the end of this method takes effect over
        // anything the base call may have configured.
        super.configureConnectionFactory(connectionFactory);

        // New interceptor factory instances are created each time this method configures a
        // connection factory, so connection factories share no chain.
        ErrorLoggingInterceptorFactory errorLoggingInterceptorFactory = new ErrorLoggingInterceptorFactory(applicationContext);
        AsyncConnectionInterceptorFactory asyncConnectionInterceptorFactory = new AsyncConnectionInterceptorFactory(applicationContext);
        ServerHeartbeatInterceptorFactory heartbeatInterceptorFactory = new ServerHeartbeatInterceptorFactory(applicationContext);
        ServerInitialNegotiationInterceptorFactory serverInitialNegotiationInterceptorFactory =
                new ServerInitialNegotiationInterceptorFactory(
                        negotiationTimeout,
                        applicationContext,
                        accessKeyProvider,
                        versionExchangeValidator
                );

        // Spring wraps each connection with the interceptors in the order the factories are
        // listed. Reordering therefore changes which interceptor sees inbound data and errors
        // first. Negotiation deliberately sits after the async interceptor and before the
        // heartbeat one.
        TcpConnectionInterceptorFactoryChain interceptorFactoryChain = new TcpConnectionInterceptorFactoryChain();
        interceptorFactoryChain.setInterceptor(
                errorLoggingInterceptorFactory,
                asyncConnectionInterceptorFactory,
                serverInitialNegotiationInterceptorFactory,
                heartbeatInterceptorFactory
        );
        connectionFactory.setInterceptorFactoryChain(interceptorFactoryChain);
    }
}
