/*
 * Client for a single proxy CLI session. It is built like DravevanTcpClient, but it uses the
 * proxyCli protocol exchange, passes a caller-given id into negotiation and creates
 * ClientProxyConnectionImpl connections. It reports both successful and failed negotiations to
 * optional listeners. When a connection close event arrives, it lets the parent handle the event
 * and then calls shutdown on itself.
 */
package software.pritanor.tcp_application.client;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp_application.client.listener.ClientFailedNegotiationListener;
import software.pritanor.tcp_application.client.listener.ClientSuccessfulNegotiationListener;

/**
 * Proxy client for tcp communication.
 * Used for only client implementation.
 */
@Slf4j
public final class ProxyTcpClient extends AbstractTcpClient<ClientProxyConnectionImpl> {

    /**
     * Null means that after negotiation, buffering and sending are enabled without any callback.
     */
    @Nullable
    private ClientSuccessfulNegotiationListener successfulNegotiationListener = null;

    /**
     * Null means a failed negotiation is not reported by this class.
     */
    @Nullable
    private ClientFailedNegotiationListener failedNegotiationListener = null;

    /**
     * Filled from soTimeout in the constructor, so negotiation waits as long as a socket read.
     */
    private final int negotiationTimeout;

    private final int connectionTimeout;

    @NonNull
    private final ApplicationContext applicationContext;

    @NonNull
    private final TaskScheduler connectionManagerTaskScheduler;

    @NonNull
    private final VersionExchangeProvider versionExchangeProvider;

    public ProxyTcpClient(int keepAliveInterval,
                          int soTimeout,
                          int connectionTimeout,
                          @NonNull ApplicationContext applicationContext,
                          @NonNull TaskScheduler connectionManagerTaskScheduler,
                          @NonNull VersionExchangeProvider versionExchangeProvider
    ) {
        super(keepAliveInterval, soTimeout, applicationContext);

        this.negotiationTimeout = soTimeout;
        this.connectionTimeout = connectionTimeout;
        this.applicationContext = applicationContext;
        this.connectionManagerTaskScheduler = connectionManagerTaskScheduler;
        this.versionExchangeProvider = versionExchangeProvider;
    }

    /**
     * The id is passed to the adapter factory as its request id, which in turn hands it to
     * ClientInitialNegotiationInterceptorFactory along with the access key.
     */
    public void connect(@NonNull final String id, @NonNull final String address, final int port, @NonNull final AccessKeyHolder accessKeyHolder) {
        super.setSpringTcpClientAdapterFactory(new TcpClientAdapterFactory(
                this.connectionTimeout,
                this.negotiationTimeout,
                this,
                applicationContext,
                accessKeyHolder,
                connectionManagerTaskScheduler,
                ProtocolExchangeProvider.proxyCli(this.versionExchangeProvider),
                id
        ));

        super.connect(address, port);
    }

    @Override
    void notifySuccessfulNegotiationListener(@NonNull final ClientProxyConnectionImpl connection) {
        final String coreId = connection.getCoreId();
        final String connectionId = connection.getConnectionId();

        if (successfulNegotiationListener != null) {
            log.debug("Negotiation listener for core '{}', informed about successful negotiation, PROXY connection '{}'", coreId, connectionId);
            successfulNegotiationListener.onNegotiated(connection);
            // The listener may close the proxy connection during onNegotiated. Queued sending is
            // enabled only if the connection is still open afterwards.
            if (connection.isOpen()) {
                log.debug("Sending(1) of queued messages enabled for core '{}', PROXY connection '{}'", coreId, connectionId);
                connection.enableBufferingMode();
                super.enableSending();
            }
        } else {
            // No listener to consult, so buffering and sending are enabled at once.
            log.debug("Sending(2) of queued messages enabled for core '{}', PROXY connection '{}'", coreId, connectionId);
            connection.enableBufferingMode();
            super.enableSending();
        }
    }

    @Override
    void notifyFailedNegotiationListener() {
        // Called when negotiation fails. The failure listener takes no arguments, so it learns
        // nothing about which connection failed.
        if (failedNegotiationListener != null) {
            failedNegotiationListener.onFailure();
        }
    }

    @Override
    ClientProxyConnectionImpl obtainConnection(@NonNull final AbstractTcpClient<?> tcpClient,
                                               @NonNull final TcpConnection connection,
                                               @NonNull final String coreId,
                                               @NonNull final String coreVersion,
                                               @NonNull final String coreApiVersion
    ) {
        return new ClientProxyConnectionImpl(tcpClient, connection, coreId, coreVersion, coreApiVersion);
    }

    @Override
    public void onConnectionCloseEvent(final TcpConnectionCloseEvent event) {
        // The parent handles the event first, so its own close processing completes before this
        // client shuts down.
        super.onConnectionCloseEvent(event);
        shutdown();
    }

    public void setSuccessfulNegotiationListener(@Nullable final ClientSuccessfulNegotiationListener successfulNegotiationListener) {
        this.successfulNegotiationListener = successfulNegotiationListener;
    }

    public void setFailedNegotiationListener(@Nullable final ClientFailedNegotiationListener failedNegotiationListener) {
        this.failedNegotiationListener = failedNegotiationListener;
    }
}
