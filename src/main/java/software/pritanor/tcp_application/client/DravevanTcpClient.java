/*
 * Client that connects to a core with the classic protocol exchange, creates a
 * DravevanConnectionImpl for each negotiated connection and routes incoming messages. Each call to
 * connect installs a fresh adapter factory that carries the given access key, both timeouts and
 * the version provider, then delegates to the parent's connect. After a successful negotiation,
 * the optional negotiated listener runs first, and only then are buffering mode and sending
 * enabled. Incoming ProxyCliRequest messages are handed to the proxy request listener, and every
 * other message goes to the parent's receive.
 */
package software.pritanor.tcp_application.client;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp_application.client.listener.ProxyCliRequestListener;
import software.pritanor.tcp_application.client.listener.DravevanConnectionNegotiatedListener;
import software.pritanor.tcp_application.data.ProxyCliRequest;

/**
 * Client for tcp communication.
 * Used for only client implementation.
 */
@Slf4j
public final class DravevanTcpClient extends AbstractTcpClient<DravevanConnectionImpl> {

    /**
     * Null means no listener, and notifySuccessfulNegotiationListener then enables sending
     * straight away.
     */
    @Nullable
    private DravevanConnectionNegotiatedListener negotiatedListener = null;

    /**
     * Null means proxy CLI requests are logged as a warning and dropped.
     */
    @Nullable
    private ProxyCliRequestListener proxyRequestListener = null;

    /**
     * Set from soTimeout in the constructor, so one value serves as both the socket timeout and
     * the negotiation timeout.
     */
    private final int negotiationTimeout;

    private final int connectionTimeout;

    @NonNull
    private final ApplicationContext applicationContext;

    @NonNull
    private final TaskScheduler connectionManagerTaskScheduler;

    @NonNull
    private final VersionExchangeProvider versionExchangeProvider;

    public DravevanTcpClient(
            int keepAliveInterval,
            int soTimeout,
            int connectionTimeout,
            @NonNull ApplicationContext applicationContext,
            @NonNull final TaskScheduler connectionManagerTaskScheduler,
            @NonNull VersionExchangeProvider versionExchangeProvider
    ) {
        super(keepAliveInterval, soTimeout, applicationContext);

        this.negotiationTimeout = soTimeout;
        this.connectionTimeout = connectionTimeout;
        this.applicationContext = applicationContext;
        this.connectionManagerTaskScheduler = connectionManagerTaskScheduler;
        this.versionExchangeProvider = versionExchangeProvider;
    }

    public void connect(@NonNull String address, int port, @NonNull final AccessKeyHolder accessKeyHolder) {
        // A new factory is built on every connect, so a later call can use a different access key.
        // The last argument, the request id, is null here, whereas ProxyTcpClient passes its
        // caller-given id.
        super.setSpringTcpClientAdapterFactory(new TcpClientAdapterFactory(
            this.connectionTimeout,
            this.negotiationTimeout,
            this,
            applicationContext,
            accessKeyHolder,
            connectionManagerTaskScheduler,
            ProtocolExchangeProvider.classic(this.versionExchangeProvider),
            null
        ));

        super.connect(address, port);
    }

    @Override
    void notifySuccessfulNegotiationListener(@NonNull final DravevanConnectionImpl connection) {
        final String coreId = connection.getCoreId();
        final String connectionId = connection.getConnectionId();

        if (negotiatedListener != null) {
            log.debug("Negotiation listener for core '{}', informed about successful negotiation, connection '{}'", coreId, connectionId);
            negotiatedListener.onNegotiated(connection);
            // The listener may close the connection inside onNegotiated. Buffering and sending are
            // enabled only if the connection is still open afterwards, and if it is closed neither
            // step runs.
            if (connection.isOpen()) {
                log.debug("Sending(1) of queued messages enabled for core '{}', connection '{}'", coreId, connectionId);
                connection.enableBufferingMode();
                super.enableSending();
            }
        } else {
            // With no listener to consult, both steps run unconditionally, in the same order as
            // the listener path.
            log.debug("Sending(2) of queued messages enabled for core '{}', connection '{}'", coreId, connectionId);
            connection.enableBufferingMode();
            super.enableSending();
        }
    }

    @Override
    void notifyFailedNegotiationListener() {
        // nothing to do in this case
    }

    /**
     * Factory hook: the parent passes the core id and versions, and this client wraps them with
     * the raw connection in its own connection type.
     */
    @Override
    DravevanConnectionImpl obtainConnection(@NonNull final AbstractTcpClient<?> tcpClient,
                                          @NonNull final TcpConnection connection,
                                          @NonNull final String coreId,
                                          @NonNull final String coreVersion,
                                          @NonNull final String coreApiVersion
    ) {
        return new DravevanConnectionImpl(tcpClient, connection, coreId, coreVersion, coreApiVersion);
    }

    @Override
    public void receive(@NonNull final JsonObject data) {
        // A ProxyCliRequest is handled entirely here and never reaches super.receive, even when no
        // listener is registered.
        if (data instanceof ProxyCliRequest) {
            final ProxyCliRequest request = (ProxyCliRequest) data;

            if (proxyRequestListener != null) {
                log.debug("Received proxy cli request for '{}':'{}'", request.getAddress(), request.getPort());
                // The arguments follow the listener's parameter order (request id, port, address,
                // connection type, credential, proxy config), which differs from the order used in
                // the log line.
                proxyRequestListener.onProxyCliRequest(
                        request.getRequestID(),
                        request.getPort(),
                        request.getAddress(),
                        request.getConnectionType(),
                        request.getCredential(),
                        request.getNetxmsProxyConfig()
                );
            } else {
                log.warn("No proxy cli request listener registered, could not handle proxy cli request for '{}':'{}'", request.getAddress(), request.getPort());
            }

            // Returning here is what keeps proxy requests out of the parent's receive path.
            return;
        }

        super.receive(data);
    }

    public void setNegotiatedListener(@Nullable final DravevanConnectionNegotiatedListener negotiatedListener) {
        this.negotiatedListener = negotiatedListener;
    }

    public void setProxyRequestListener(@Nullable final ProxyCliRequestListener proxyRequestListener) {
        this.proxyRequestListener = proxyRequestListener;
    }
}
