/*
 * Runs a TCP server for remote cores. After each successful protocol negotiation, it wraps the
 * connection as a core connection or a proxy CLI connection and keeps it in connectionMap and the
 * timeout monitor. Incoming messages, heartbeats and close events are then routed to that wrapper
 * by connection id. A core connection can ask its core to open a proxy CLI connection. That
 * request is tracked by a random id in proxyConnectionListenersMap. The later PROXY_CLI
 * negotiation, a failure event, a timeout task or a cancel each try to remove that entry, and only
 * the one that removes it acts. Wrappers keep received messages in a buffer until a receive
 * listener is set. startTcpServer must run before connections arrive, and stop closes the monitor
 * after the base server stops.
 */
package software.pritanor.tcp_application.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.TcpConnectionTimeoutMonitor;
import software.pritanor.tcp.server.SpringTcpServer;
import software.pritanor.tcp.server.TcpServerException;
import software.pritanor.tcp.server.connection.interceptor.heartbeat.HearthBeatReceivedEvent;
import software.pritanor.tcp_application.CancellableScheduledTask;
import software.pritanor.tcp_application.CloseListener;
import software.pritanor.tcp_application.Connection;
import software.pritanor.tcp_application.HeartbeatListener;
import software.pritanor.tcp_application.ProxyCliCloseListener;
import software.pritanor.tcp_application.ReceiveListener;
import software.pritanor.tcp_application.data.ConnectionType;
import software.pritanor.tcp_application.data.Credential;
import software.pritanor.tcp_application.data.NetxmsProxyConfig;
import software.pritanor.tcp_application.data.ProtocolType;
import software.pritanor.tcp_application.data.ProxyCliClose;
import software.pritanor.tcp_application.data.ProxyCliCloseReason;
import software.pritanor.tcp_application.data.ProxyCliData;
import software.pritanor.tcp_application.data.ProxyCliRequest;
import software.pritanor.tcp_application.data.ProxyCliTerminalWindowSize;
import software.pritanor.tcp_application.server.event.ServerProtocolFailedEvent;
import software.pritanor.tcp_application.server.event.ServerProtocolNegotiatedEvent;
import software.pritanor.tcp_application.server.listener.CoreConnectionNegotiatedListener;
import software.pritanor.tcp_application.server.listener.ProxyCliConnectionFailureListener;
import software.pritanor.tcp_application.server.listener.ProxyCliConnectionNegotiatedListener;

/**
 * Both maps are concurrent because entries are added and removed from Spring event handlers, the
 * timeout task, delayed-close threads and caller threads, and removal is used as the single
 * hand-off point for each entry.
 */
@Slf4j
public final class DravevanTcpServer extends SpringTcpServer {

    /**
     * In milliseconds. It is given to the adapter factory and is also the delay after which an
     * unanswered proxy CLI request is failed.
     */
    private final int negotiationTimeout;
    @NonNull
    private final ApplicationContext applicationContext;
    @NonNull
    private final AccessKeyProvider accessKeyProvider;
    @NonNull
    private final ProtocolExchangeValidator versionExchangeValidator;

    /**
     * Map of connections identified by connection id
     */
    private final Map<String, Connection> connectionMap = new ConcurrentHashMap<>();

    /**
     * Map of proxy connections, requested by core, identified by generated connection-request-id
     */
    private final Map<String, ProxyConnectionListeners> proxyConnectionListenersMap = new ConcurrentHashMap<>();

    /**
     * Tcp connection timeout monitor
     */
    private final TcpConnectionTimeoutMonitor timeoutMonitor;

    /**
     * While this is null, every CLASSIC connection is closed right after negotiation and never
     * enters connectionMap.
     */
    @Nullable
    private CoreConnectionNegotiatedListener coreConnectionNegotiationListener = null;

    /**
     * Default tcp server instantiation
     *
     * @param negotiationTimeout       negotiation timeout in milliseconds
     * @param soTimeout                socket timeout passed to the connection timeout monitor
     * @param applicationContext       application context
     * @param accessKeyProvider        access key provider
     * @param versionExchangeValidator version exchange validator
     */
    public DravevanTcpServer(final int negotiationTimeout,
                           final int soTimeout,
                           @NonNull final ApplicationContext applicationContext,
                           @NonNull final AccessKeyProvider accessKeyProvider,
                           @NonNull final ProtocolExchangeValidator versionExchangeValidator) {
        // Only stores its arguments. The monitor built below is not started until startTcpServer
        // runs.
        this.negotiationTimeout = negotiationTimeout;
        this.applicationContext = applicationContext;
        this.accessKeyProvider = accessKeyProvider;
        this.versionExchangeValidator = versionExchangeValidator;
        // soTimeout is handed only to the monitor. Connections are added to it after negotiation
        // and removed on their close event.
        this.timeoutMonitor = new TcpConnectionTimeoutMonitor(soTimeout);
    }

    /**
     * Starts tcp server on given port
     *
     * @throws TcpServerException if an error occurs during startup
     */
    @Override
    public void startTcpServer(final int port) throws TcpServerException {
        // The adapter factory gets the same negotiation settings and is installed before the base
        // server starts on the port.
        setSpringTcpServerAdapterFactory(new TcpServerAdapterFactory(negotiationTimeout, applicationContext, accessKeyProvider, versionExchangeValidator));
        super.startTcpServer(port);
        // If super.startTcpServer throws, this line is never reached, so the monitor stays
        // unstarted.
        timeoutMonitor.start();
    }

    /**
     * Finds correct {@link Connection} listener and dispatches message
     *
     * @param data         received data
     * @param connectionId connection id
     */
    public void receive(JsonObject data, String connectionId) {
        // Ids that never finished negotiation, were rejected, or were already removed by a close
        // event find nothing here, and their message is dropped after a warning.
        Connection connection = this.connectionMap.get(connectionId);
        if (connection == null) {
            log.warn("Received message '{}' for unknown connection '{}'", data, connectionId);
            return;
        }

        // Proxy connections go through their own onReceive, which consumes ProxyCliClose messages
        // itself. Every other message on either branch ends up in the shared buffer-or-listener
        // logic.
        if (connection instanceof ProxyConnectionImpl) {
            log.trace("Received message of type '{}' for proxy connection '{}', routing to appropriate listener", data.getClass().getSimpleName(), connectionId);
            ((ProxyConnectionImpl) connection).onReceive(data);
            return;
        }

        // Every map value that is not a ProxyConnectionImpl is a CoreConnectionImpl, which is a
        // ReceiveListener, so this cast holds for all entries this class puts in the map.
        log.trace("Received message of type '{}' for core connection '{}', routing to appropriate listener", data.getClass().getSimpleName(), connectionId);
        ((ReceiveListener) connection).onReceive(data);
    }

    /**
     * Successful protocol negotiation handler, special handling for {@link ProxyConnectionImpl}
     *
     * @param event on successful protocol negotiation event instance
     */
    @EventListener
    public void onProtocolNegotiated(@NonNull final ServerProtocolNegotiatedEvent event) {
        // For PROXY_CLI this id is the request id that openProxyCliConnection generated and sent
        // to the core. It is the key used to find the waiting listener pair.
        final String id = event.getId();
        final ProtocolType protocol = event.getProtocol();
        final String coreId = event.getCoreId();
        final String remoteVersion = event.getCoreVersion();
        final String remoteApiVersion = event.getCoreApiVersion();
        final boolean isDeviceCliDisabled = event.isDeviceCliDisabled();
        final TcpConnection underlyingConnection = event.getInterceptor();
        // The connection id of the underlying TCP connection is the key for connectionMap and the
        // timeout monitor, and it is what receive, heartbeat and close events carry.
        final String connectionId = underlyingConnection.getConnectionId();

        log.debug("Internal protocol SUCCESSFULLY negotiated for core '{}', connection '{}', protocol '{}', id '{}'", coreId, connectionId, protocol, id);
        switch (protocol) {
            case CLASSIC:
                // The event reports whether device CLI is disabled, so the flag is inverted. A
                // core with device CLI disabled gets proxyCliEnabled false.
                final CoreConnectionImpl coreConnection = new CoreConnectionImpl(this, underlyingConnection, coreId, remoteVersion, remoteApiVersion, !isDeviceCliDisabled);
                // With no listener the connection is closed without being registered. Its later
                // close event finds no map entry, so no onClose is dispatched for it.
                if (this.coreConnectionNegotiationListener == null) {
                    log.debug("Negotiation listener IS NOT registered for protocol '{}', closing connection '{}'", protocol, connectionId);

                    coreConnection.close();
                    break;
                }
                // The connection is registered before the listener hears about it, so messages
                // arriving meanwhile are found by receive and buffered until a receive listener is
                // set.
                this.connectionMap.put(connectionId, coreConnection);
                this.timeoutMonitor.addConnection(this.findTcpNioConnectionDecoratorOrThrow(underlyingConnection));

                log.debug("Negotiation listener for connection type '{}' informed about SUCCESSFUL internal negotiation of connection '{}'", protocol, connectionId);
                this.coreConnectionNegotiationListener.onNegotiated(coreConnection);
                break;
            case PROXY_CLI:
                final ProxyConnectionImpl proxyConnection = new ProxyConnectionImpl(this, underlyingConnection, coreId, remoteVersion, remoteApiVersion);
                // The entry is removed, not just read, so it is consumed once. A timeout task or
                // cancel that runs later finds nothing: the task does nothing and the cancel
                // returns false.
                final ProxyConnectionListeners proxyConnectionListeners = this.proxyConnectionListenersMap.remove(id);
                // No entry means the request already timed out, was cancelled, or the id is
                // unknown. The proxy connection is then told NO_INTERESTED_ERROR and closed by the
                // core or, after 5 s, by the delayed close.
                if (proxyConnectionListeners == null) {
                    log.debug("Negotiation listener IS NOT registered for protocol '{}', closing connection '{}'", protocol, connectionId);

                    proxyConnection.close(ProxyCliCloseReason.NO_INTERESTED_ERROR);
                    break;
                }
                this.connectionMap.put(connectionId, proxyConnection);
                this.timeoutMonitor.addConnection(this.findTcpNioConnectionDecoratorOrThrow(underlyingConnection));

                log.debug("Negotiation listener for connection type '{}' informed about SUCCESSFUL internal negotiation of connection '{}'", protocol, connectionId);
                // Only the success listener runs here. The failure listener of the same pair is
                // discarded with the removed entry.
                proxyConnectionListeners.getNegotiatedListener().onNegotiated(proxyConnection);
                break;
            default:
                throw new IllegalStateException("Unexpected protocol type");
        }
    }

    /**
     * Failed protocol negotiation handler, special handling for {@link ProxyConnectionListeners}
     *
     * @param event on failed protocol negotiation event instance
     */
    @EventListener
    public void onNegotiationFailure(@NonNull final ServerProtocolFailedEvent event) {
        log.debug("Internal protocol negotiation failed for connection '{}', reason '{}'", event.getConnectionId(), event.getReason());

        // Only EXCHANGE_ERROR on a PROXY_CLI negotiation is acted on. Any other reason or protocol
        // just ends after the log line.
        switch (event.getReason()) {
            case EXCHANGE_ERROR:
                String id = event.getId();
                ProtocolType protocol = event.getProtocol();
                switch (protocol) {
                    case PROXY_CLI:
                        // Removing the entry makes the failure listener fire at most once,
                        // whichever of this handler or the timeout task gets there first.
                        ProxyConnectionListeners proxyConnectionListeners = this.proxyConnectionListenersMap.remove(id);
                        if (proxyConnectionListeners == null) {
                            log.debug("Failed negotiation listener IS NOT registered for protocol '{}', closing connection '{}'", protocol, event.getConnectionId());
                            // No entry means the request was already timed out or cancelled, so
                            // there is no one left to notify and nothing else is done.
                            return;
                        }

                        log.debug("Negotiation listener for connection type '{}' informed about FAILED internal negotiation of connection '{}'", protocol, event.getConnectionId());
                        proxyConnectionListeners.getFailureListener().onFailed();
                        break;
                    default: // NO-OP
                }

                break;
            default: // NO-OP
        }
    }

    /**
     * Heartbeat event handler
     *
     * @param event heartbeat event instance
     */
    @EventListener
    public void onHeartBeatEvent(@NonNull final HearthBeatReceivedEvent event) {
        // Every value in connectionMap extends AbstractConnectionImpl, so the cast holds.
        // Heartbeats for unknown or already removed ids are ignored.
        AbstractConnectionImpl connection = (AbstractConnectionImpl) this.connectionMap.get(event.getConnectionId());
        if (connection == null) {
            return;
        }
        connection.onHeartBeat();
    }

    /**
     * Connection close handler, dispatches {@link CloseListener} for appropriate {@link Connection} instance.
     *
     * @param event connection close event
     */
    @Override
    public void onConnectionCloseEvent(@NonNull final TcpConnectionCloseEvent event) {
        // The base handler runs first, then the id is dropped from the monitor and the map.
        // Because the map entry is removed, onClose runs at most once per registered connection.
        super.onConnectionCloseEvent(event);
        timeoutMonitor.removeConnection(event.getConnectionId());
        // Rejected connections were never put in the map, so their close ends here without a close
        // callback.
        Connection connection = connectionMap.remove(event.getConnectionId());
        if (connection == null) {
            return;
        }
        ((CloseListener) connection).onClose();
    }

    @Override
    public void stop() {
        // The monitor is closed only after the base server's stop returns.
        super.stop();
        timeoutMonitor.close();
    }

    @Override
    public void stop(@NonNull Runnable callback) {
        // The callback goes to the base server unchanged, and the monitor is closed once
        // super.stop(callback) returns.
        super.stop(callback);
        timeoutMonitor.close();
    }

    /**
     * May be called at any time. It affects only CLASSIC negotiations that complete afterwards,
     * and null makes later ones close.
     */
    public void setCoreConnectionNegotiationListener(@Nullable final CoreConnectionNegotiatedListener coreConnectionNegotiationListener) {
        this.coreConnectionNegotiationListener = coreConnectionNegotiationListener;
    }

    /**
     * Holds the success and failure callbacks of one pending proxy CLI request, keyed by its
     * request id.
     */
    @Getter
    @AllArgsConstructor
    private static final class ProxyConnectionListeners {
        @NonNull
        private final ProxyCliConnectionNegotiatedListener negotiatedListener;
        @NonNull
        private final ProxyCliConnectionFailureListener failureListener;
    }

    /**
     * Shared base for both connection kinds. Sends go through the owning server by connection id.
     * Received messages go to a receive listener or into a buffer. Heartbeats go to a heartbeat
     * listener if one is set.
     */
    private abstract static class AbstractConnectionImpl implements Connection, ReceiveListener, HeartbeatListener {
        /**
         * Guards replacing the receive listener together with draining and filling the buffer.
         * ProxyConnectionImpl's onReceive takes it too, so the replay through it takes no other lock.
         */
        protected final Object lock = new Object();
        /**
         * The receive listener is written and read under lock. The heartbeat listener is read
         * without any lock, so the atomic references make a newly set listener visible to the
         * event threads.
         */
        private final AtomicReference<ReceiveListener> receiveListener = new AtomicReference<>(null);
        private final AtomicReference<HeartbeatListener> heartbeatListener = new AtomicReference<>(null);
        @NonNull
        protected final DravevanTcpServer server;
        @NonNull
        protected final TcpConnection tcpConnection;
        @NonNull
        private final String coreId;
        @NonNull
        private final String coreVersion;
        @NonNull
        private final String coreApiVersion;
        /**
         * Unbounded, and accessed under the lock. Messages stay here for as long as no receive
         * listener is set.
         */
        private final LinkedList<JsonObject> buffer = new LinkedList<>();

        /**
         * Same id that the server uses as the key in connectionMap and the timeout monitor.
         */
        @NonNull
        public String getConnectionId() {
            return this.tcpConnection.getConnectionId();
        }

        /**
         * Returns false if the TCP connection is already closed or server.send throws. Otherwise
         * it returns whatever server.send returns.
         */
        @Override
        public boolean send(final JsonObject data) {
            if (!this.isOpen()) {
                log.trace("Could NOT send '{}' for connection '{}': connection already closed", data.getClass().getSimpleName(), this);
                return false;
            }

            log.trace("Sending '{}' for connection '{}'", data.getClass().getSimpleName(), this);

            try {
                return this.server.send(data, this.tcpConnection.getConnectionId());
            } catch (final Exception ex) {
                log.warn("Exception occurred while sending data on connection '{}'", this, ex);
                return false;
            }
        }

        @Override
        public boolean isOpen() {
            return this.tcpConnection.isOpen();
        }

        /**
         * Returns true when the underlying close returns normally, and false after logging if it
         * throws.
         */
        @Override
        public boolean close() {
            log.trace("Closing connection for connection '{}'", this);

            try {
                this.tcpConnection.close();
                return true;
            } catch (final Exception ex) {
                log.warn("Exception occurred while closing connection '{}'", this, ex);
                return false;
            }
        }

        /**
         * Passes received data to {@link ReceiveListener} if set, else buffers it
         *
         * @param data received data
         */
        @Override
        public void onReceive(@NonNull final JsonObject data) {
            // The listener is called while the lock is held, so callbacks for one connection run
            // one at a time in arrival order and cannot interleave with a buffer replay.
            synchronized (this.lock) {
                log.trace("Received '{}' for connection '{}'", data, this);

                ReceiveListener listener = this.receiveListener.get();
                if (listener != null) {
                    listener.onReceive(data);
                } else {
                    this.buffer.add(data);
                }
            }
        }

        @Override
        public void setReceiveListener(@Nullable final ReceiveListener listener) {
            // Setting the listener and replaying the buffer happen under one lock, so a message
            // arriving mid-replay waits. With A and B buffered, a new listener gets A, then B,
            // then any later C.
            synchronized (this.lock) {
                this.receiveListener.set(listener);
                // Setting null makes later messages collect in the buffer again until another
                // listener is set.
                if (listener == null) {
                    log.trace("Receive listener UNSET for connection '{}'", this);
                    return;
                }

                log.trace("Receive listener SET for connection '{}'", this);
                this.passBufferedDataToReceiveListener();
            }
        }

        @Override
        public void onHeartBeat() {
            log.trace("Received heart-beat from client for connection '{}' ", this);

            // Unlike received data, a heartbeat that arrives while no heartbeat listener is set is
            // dropped, not buffered.
            HeartbeatListener listener = this.heartbeatListener.get();
            if (listener != null) {
                listener.onHeartBeat();
            }
        }

        @Override
        public void setHeartbeatListener(@Nullable final HeartbeatListener listener) {
            this.heartbeatListener.set(listener);
            if (listener == null) {
                log.trace("Heartbeat listener UNSET for connection '{}'", this);
                return;
            }

            log.trace("Heartbeat listener SET for connection '{}'", this);
        }

        /**
         * Passes all buffered data to listener
         */
        private void passBufferedDataToReceiveListener() {
            log.trace("Passing buffered data to receive listener for connection '{}'", this);
            // The buffer is copied and cleared before replay. If the listener is unset during a
            // callback, the remaining items go back into the emptied buffer in order instead of
            // being appended to the list being iterated.
            LinkedList<JsonObject> bufferCopy = new LinkedList<>(this.buffer);
            this.buffer.clear();
            while (!bufferCopy.isEmpty()) {
                JsonObject data = bufferCopy.poll();
                log.trace("Passing '{}' from buffer to connection '{}'", data.getClass().getSimpleName(), this);
                // This goes through the overridable onReceive and takes the same lock again, which
                // Java allows because monitors are reentrant. ProxyCliClose never reaches the
                // buffer, so the proxy override just passes these on.
                this.onReceive(data);
            }
        }

        /**
         * The server reference is what send uses, and the TCP connection supplies the id, the open
         * state and the close.
         */
        public AbstractConnectionImpl(@NonNull final DravevanTcpServer server,
                                      @NonNull final TcpConnection tcpConnection,
                                      @NonNull final String coreId,
                                      @NonNull final String coreVersion,
                                      @NonNull final String coreApiVersion) {
            this.server = server;
            this.tcpConnection = tcpConnection;
            this.coreId = coreId;
            this.coreVersion = coreVersion;
            this.coreApiVersion = coreApiVersion;
        }

        @NonNull
        public String getCoreId() {
            return this.coreId;
        }

        @NonNull
        public String getCoreVersion() {
            return coreVersion;
        }

        @NonNull
        public String getCoreApiVersion() {
            return coreApiVersion;
        }
    }

    /**
     * Cli connection implementation
     */
    final static class ProxyConnectionImpl extends AbstractConnectionImpl implements ServerProxyCliConnection, CloseListener {
        /**
         * Only one close listener is kept. Setting a new one replaces the old, and null removes
         * it.
         */
        private final AtomicReference<ProxyCliCloseListener> closeListener = new AtomicReference<>(null);
        /**
         * Set only when the core sends a close with a reason other than ACK. It stays null when
         * the connection closes any other way, and the listener then receives null.
         */
        private final AtomicReference<ProxyCliCloseReason> closeReason = new AtomicReference<>(null);

        ProxyConnectionImpl(@NonNull final DravevanTcpServer server,
                            @NonNull final TcpConnection connection,
                            @NonNull final String coreId,
                            @NonNull final String remoteVersion,
                            @NonNull final String remoteApiVersion) {
            super(server, connection, coreId, remoteVersion, remoteApiVersion);
        }

        @Override
        public void setTerminalWindowSize(final int width, final int height) {
            // The outcome of the send is ignored. On a closed connection the size update is
            // silently skipped.
            this.send(new ProxyCliTerminalWindowSize(width, height));
        }

        /**
         * Sends data to Core server
         *
         * @param bytes data
         * @return true if sent successfully, false if error occurred or connection is not open
         */
        @Override
        public boolean send(final byte[] bytes) {
            // Bytes are wrapped in ProxyCliData. Here success means server.send returned without
            // throwing, and its boolean result is not used.
            if (!this.isOpen()) {
                log.debug("Could NOT send '{}' bytes of data for connection '{}'", bytes.length, this);
                return false;
            }

            log.trace("Sending '{}' bytes of data for connection '{}'", bytes.length, this);

            try {
                this.server.send(new ProxyCliData(bytes), this.tcpConnection.getConnectionId());
                return true;
            } catch (final Exception ex) {
                log.warn("Exception occurred while sending data for connection '{}'", this, ex);
            }
            return false;
        }

        /**
         * Sets close listener for the connection
         *
         * @param listener close listener
         */
        @Override
        public void setCloseListener(@Nullable final ProxyCliCloseListener listener) {
            // The listener is read only in onClose, so setting it after the connection has closed
            // has no effect.
            this.closeListener.set(listener);
            if (listener == null) {
                log.trace("Close listener UNSET for connection '{}'", this);
                return;
            }

            log.trace("Close listener SET for connection '{}'", this);
        }

        /**
         * Sends close request to Core server. If Core does not close connection after 5s, dravevan also closes its connection
         *
         * @param reason close reason
         * @return always true
         */
        @Override
        public boolean close(@NonNull final ProxyCliCloseReason reason) {
            // The close request is sent whether or not the connection is open, and each call
            // starts its own thread that waits 5 s before checking. The method returns true
            // immediately, without waiting for the core.
            log.debug("Sending close request for connection '{}', reason '{}'", this, reason);
            this.send(new ProxyCliClose(reason));
            new Thread(this::delayedClose).start();
            return true;
        }

        /**
         * Close event handler, dispatches close the connection close listener
         */
        @Override
        public void onClose() {
            // A null reason means the core sent no non-ACK close before the connection ended.
            ProxyCliCloseReason reason = this.closeReason.get();

            log.trace("Connection '{}' closed, reason '{}'", this, reason != null ? reason.getReason() : "Self closed");

            final ProxyCliCloseListener listener = this.closeListener.get();
            if (listener != null) {
                listener.onClose(reason);
            }
        }

        /**
         * Receive handler, handles close request sent from Core server. If reason different of {@link ProxyCliCloseReason#ACK} sends ack and closes connection.
         *
         * @param data data as {@link JsonObject} instance
         */
        @Override
        public void onReceive(@NonNull final JsonObject data) {
            synchronized (this.lock) {
                // Close messages are handled here under the same lock and never reach the buffer
                // or the receive listener.
                if (data instanceof ProxyCliClose) {
                    ProxyCliCloseReason reason = ((ProxyCliClose) data).getReason();

                    log.trace("Received close request for connection '{}', reason '{}'", this, reason);

                    // A non-ACK close comes from the core. The reason is stored for onClose, an
                    // ACK is sent back, and the connection is closed at once. An ACK answers this
                    // side's own close request and needs no action, since the delayed close covers
                    // a core that never closes.
                    if (reason != ProxyCliCloseReason.ACK) {
                        this.closeReason.set(reason);
                        this.send(new ProxyCliClose(ProxyCliCloseReason.ACK));
                        // This is the inherited no-argument close, which closes the TCP connection
                        // directly without sending another close message or starting a timer.
                        this.close();
                    }

                    return;
                }

                // The lock is reentrant, so the base method takes it again without blocking.
                super.onReceive(data);
            }
        }

        private void delayedClose() {
            // Grace period in milliseconds that the core gets to close after a close request.
            final int closeTime = 5_000;

            log.trace("Waiting for '{}'ms for Core to react for close of connection '{}'", closeTime, this);
            try {
                Thread.sleep(closeTime);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the finally block still runs, so an
                // interrupted wait closes the connection early instead of skipping the close.
                Thread.currentThread().interrupt();
            } finally {
                // Closes only if the core has not already closed, so a prompt core close leads to
                // no second close from here.
                if (isOpen()) {
                    log.trace("Core did not close connection '{}' within '{}', closing connection.", this, closeTime);
                    this.close();
                }
            }
        }

        @Override
        public String toString() {
            // Reads the live open state, so the text can differ between log lines for the same
            // connection.
            return "ServerProxyCliConnection{" +
                           "open=" + this.isOpen() +
                           ", coreId=" + this.getCoreId() +
                           ", connectionId=" + this.getConnectionId() +
                           '}';
        }
    }

    /**
     * Core connection implementation
     */
    final class CoreConnectionImpl extends AbstractConnectionImpl implements CoreConnection, CloseListener {
        /**
         * Replacing the listener drops the previous one, and onClose reads whichever is set at
         * that moment.
         */
        private final AtomicReference<CloseListener> closeListener = new AtomicReference<>(null);
        /**
         * Fixed at construction from the negotiation event and checked before each proxy CLI
         * request.
         */
        private final boolean proxyCliEnabled;

        /**
         * Default core connection instantiation
         *
         * @param server           tcp server instance
         * @param connection       underlying tcp connection
         * @param coreId           communicating core server id
         * @param remoteVersion    core version
         * @param remoteApiVersion core api version
         * @param proxyCliEnabled  whether proxy cli is enabled for the core
         */
        CoreConnectionImpl(@NonNull final DravevanTcpServer server,
                           @NonNull final TcpConnection connection,
                           @NonNull final String coreId,
                           @NonNull final String remoteVersion,
                           @NonNull final String remoteApiVersion,
                           final boolean proxyCliEnabled) {
            super(server, connection, coreId, remoteVersion, remoteApiVersion);
            this.proxyCliEnabled = proxyCliEnabled;
        }

        @Nullable
        @Override
        public String getClientAddress() {
            // Null is returned when the remote address is not an InetSocketAddress. getHostString
            // returns the stored host name or literal without a reverse lookup.
            final SocketAddress remoteSocketAddress = this.tcpConnection.getSocketInfo().getRemoteSocketAddress();
            if (remoteSocketAddress instanceof InetSocketAddress) {
                return ((InetSocketAddress) remoteSocketAddress).getHostString();
            }
            return null;
        }

        @Nullable
        @Override
        public Integer getClientPort() {
            // Same check as getClientAddress, so both are null together for a non-IP remote
            // address.
            final SocketAddress remoteSocketAddress = this.tcpConnection.getSocketInfo().getRemoteSocketAddress();
            if (remoteSocketAddress instanceof InetSocketAddress) {
                return ((InetSocketAddress) remoteSocketAddress).getPort();
            }
            return null;
        }

        /**
         * Creates new proxy cli connection request and sends it to core server. Generates unique id of request
         * and calls appropriate listeners when response from remote tcp server is in.
         *
         * @param address           address of device
         * @param port              port of device
         * @param connectionType    connection type
         * @param credential        credential
         * @param netxmsProxyConfig netxms proxy configuration
         * @param onSuccess         called when Core informs Dravevan server about successful proxy connection establishment.
         *                          After successful negotiation new {@link DravevanTcpServer.ProxyConnectionImpl} instance
         *                          is created and passed to this listener.
         * @param onError           called when next may happen:
         *                          <li> When core informs dravevan server that it cannot establish connection</li>
         *                          <li> If there is no response within negotiation timeout from Core server</li>
         *                          <li> If it was not possible to send connection request to {@link Connection} instance</li>
         *                          <li> If proxy cli is disabled for the core</li>
         * @return {@link CancellableProxyCliRequest} instance.
         */
        @NonNull
        @Override
        public CancellableProxyCliRequest openProxyCliConnection(@NonNull final String address,
                                                                 final int port,
                                                                 @NonNull final ConnectionType connectionType,
                                                                 @NonNull final Credential credential,
                                                                 @Nullable final NetxmsProxyConfig netxmsProxyConfig,
                                                                 @NonNull final ProxyCliConnectionNegotiatedListener onSuccess,
                                                                 @NonNull final ProxyCliConnectionFailureListener onError) {
            // With proxy CLI disabled, onError runs on the caller's thread before this returns. No
            // request is registered, and the returned cancel always reports false.
            if (!isProxyCliEnabled()) {
                log.debug("Cli feature disabled for remote core, won't send cli request for device '{}':'{}'", address, port);
                onError.onFailed();
                return () -> false;
            }

            // The random id goes to the core inside the request and comes back as the id of the
            // PROXY_CLI negotiation event.
            final String requestID = UUID.randomUUID().toString();

            // The pair is registered before sending, so a negotiation result that arrives quickly
            // still finds it.
            DravevanTcpServer.this.proxyConnectionListenersMap.put(requestID, new ProxyConnectionListeners(onSuccess, onError));

            log.debug("Connection '{}' sending cli open request with id '{}', address '{}', port '{}'", this, requestID, address, port);
            // If the send fails, the entry is removed before onError runs, so neither a late
            // negotiation nor a timeout can notify again. No timeout task is scheduled in this
            // case.
            if (!this.send(new ProxyCliRequest(requestID, address, port, connectionType, credential, netxmsProxyConfig))) {
                log.debug("Connection '{}' could NOT sent cli open request with id '{}', address '{}', port '{}'", this, requestID, address, port);
                DravevanTcpServer.this.proxyConnectionListenersMap.remove(requestID);
                onError.onFailed();
                return () -> false;
            }

            // After negotiationTimeout milliseconds the task fails the request only if its entry
            // is still present. For example, with a 10 000 ms timeout and negotiation at 3 s, the
            // entry is already gone and the task returns.
            new CancellableScheduledTask(() -> {
                log.debug("Connection '{}' could NOT establish new proxy connection within '{}', failing proxy request id '{}', address '{}', port '{}'", this, DravevanTcpServer.this.negotiationTimeout, requestID, address, port);
                ProxyConnectionListeners proxyConnectionListeners = DravevanTcpServer.this.proxyConnectionListenersMap.remove(requestID);
                if (proxyConnectionListeners == null) return;

                proxyConnectionListeners.getFailureListener().onFailed();
            }, DravevanTcpServer.this.negotiationTimeout, TimeUnit.MILLISECONDS);

            // Cancel returns true only if it removed the entry first. A later negotiation for this
            // id is then closed with NO_INTERESTED_ERROR, and neither listener is called.
            return () -> DravevanTcpServer.this.proxyConnectionListenersMap.remove(requestID) != null;
        }

        /**
         * Sets close listener for the connection
         *
         * @param listener close listener
         */
        @Override
        public void setCloseListener(@Nullable final CloseListener listener) {
            // Only one close listener is kept, and null removes it.
            this.closeListener.set(listener);
            if (listener == null) {
                log.trace("Close listener UNSET for connection '{}'", this);
                return;
            }

            log.trace("Close listener SET for connection '{}'", this);
        }

        /**
         * Close event handler, dispatches close the connection close listener
         */
        @Override
        public void onClose() {
            // Runs from the server's close handler after the connection has been removed from
            // connectionMap.
            log.trace("Closed connection '{}'", this);
            final CloseListener listener = this.closeListener.get();
            if (listener != null) {
                listener.onClose();
            }
        }

        @Override
        public String toString() {
            // Reads the live open state each time it is called.
            return "CoreConnection{" +
                           "open=" + this.isOpen() +
                           ", coreId=" + this.getCoreId() +
                           ", connectionId=" + this.getConnectionId() +
                           '}';
        }

        /**
         * Reflects the negotiated flag and gates openProxyCliConnection.
         */
        @Override
        public boolean isProxyCliEnabled() {
            return proxyCliEnabled;
        }
    }

}
