/*
 * Base TCP client that serves as the ApplicationEventPublisher for its connections and tracks at
 * most one negotiated connection. publishEvent handles the standard Spring TCP events and the two
 * negotiation events here, and forwards anything else to the application context. On a negotiated
 * event the client builds a subclass connection through obtainConnection and stores it. It then
 * enables heartbeats, registers the connection with the timeout monitor and notifies the subclass.
 * A close event removes the connection from the monitor, clears the stored connection and calls
 * its onClose. Received data and heartbeats go to the stored connection, or are dropped if there
 * is none.
 */
package software.pritanor.tcp_application.client;

import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.TcpConnectionTimeoutMonitor;
import software.pritanor.tcp.client.SpringTcpClient;
import software.pritanor.tcp_application.CloseListener;
import software.pritanor.tcp_application.client.event.ClientProtocolFailedEvent;
import software.pritanor.tcp_application.client.event.ClientProtocolNegotiatedEvent;

@Slf4j
abstract class AbstractTcpClient<T extends AbstractClientConnection> extends SpringTcpClient implements ApplicationEventPublisher {

    /**
     * Receives only the events that publishEvent does not handle itself.
     */
    @NonNull
    private final ApplicationContext applicationContext;

    /**
     * Currently active connection. Perform operations using {@link AtomicReference#getAndSet(Object)} or {@link AtomicReference#updateAndGet(UnaryOperator)}.
     */
    private final AtomicReference<T> activeConnection = new AtomicReference<>(null);

    /**
     * Started in the constructor and closed in shutdown, so every client must be shut down to stop
     * it.
     */
    private final TcpConnectionTimeoutMonitor timeoutMonitor;

    /**
     * Default init will create client with connection timeout enabled.
     */
    protected AbstractTcpClient(int soKeepAliveTimeout, int soTimeout, @NonNull ApplicationContext applicationContext) {
        // Only the keep-alive value goes to the base client; soTimeout configures the timeout
        // monitor.
        super(soKeepAliveTimeout);
        this.applicationContext = applicationContext;

        this.timeoutMonitor = new TcpConnectionTimeoutMonitor(soTimeout);
        this.timeoutMonitor.start();
    }

    /**
     * Called last in onProtocolNegotiated, after the connection is stored, heartbeats are on and
     * the monitor tracks it.
     */
    abstract void notifySuccessfulNegotiationListener(@NonNull T connection);

    /**
     * Called on a failed negotiation; in that case no connection is stored.
     */
    abstract void notifyFailedNegotiationListener();

    /**
     * Factory for the subclass connection type; the result becomes the active connection.
     */
    abstract T obtainConnection(@NonNull AbstractTcpClient<?> tcpClient, @NonNull TcpConnection tcpConnection,
                                @NonNull String coreId, @NonNull String coreVersion, @NonNull String coreApiVersion);

    public void receive(@NonNull JsonObject data) {
        // Data arriving before negotiation or after a close finds null here and is discarded.
        AbstractClientConnection connection = this.activeConnection.get();
        if (connection == null) {
            return;
        }

        connection.onReceive(data);
    }

    @Override
    protected void onHeartbeatReceived() {
        AbstractClientConnection connection = this.activeConnection.get();
        if (connection != null) {
            connection.onHeartBeat();
        }
    }

    public void onProtocolNegotiated(@NonNull ClientProtocolNegotiatedEvent event) {
        // This interceptor is the TcpConnection that the new connection will send on and close.
        TcpConnection underlyingConnection = event.getInterceptor();
        String coreId = event.getCoreId();
        String coreVersion = event.getCoreVersion();
        String coreApiVersion = event.getCoreApiVersion();

        T connection = obtainConnection(this, underlyingConnection, coreId, coreVersion, coreApiVersion);

        log.debug("Connection '{}' for core '{}' SUCCESSFULLY negotiated", connection, coreId);

        // The connection is stored before the listener is notified, so data arriving in the
        // meantime already reaches it.
        activeConnection.set(connection);

        this.enableHeartbeat();

        // The connection is registered with the monitor here and removed again by connection id in
        // onConnectionCloseEvent.
        timeoutMonitor.addConnection(findTcpNioConnectionDecoratorOrThrow(underlyingConnection));

        notifySuccessfulNegotiationListener(connection);
    }

    public void onProtocolFailure(@NonNull ClientProtocolFailedEvent event) {
        log.debug("Connection '{}' FAILED to negotiate", event.getConnectionId());

        notifyFailedNegotiationListener();
    }

    @Override
    public void onConnectionCloseEvent(TcpConnectionCloseEvent event) {
        super.onConnectionCloseEvent(event);
        // Removal runs for every close, whether or not the connection was ever negotiated.
        timeoutMonitor.removeConnection(event.getConnectionId());

        // getAndSet clears the reference atomically, so if two close events race only one sees the
        // connection and onClose runs once. The stored type must implement CloseListener, because
        // it is cast to that below.
        AbstractClientConnection connection = activeConnection.getAndSet(null);

        if (connection == null) {
            log.trace("Closed non-negotiated connection '{}'", event.getConnectionId());
            return;
        }

        ((CloseListener) connection).onClose();
    }

    @Override
    public void shutdown() {
        // The monitor is closed before the base client shuts down its own resources.
        this.timeoutMonitor.close();
        super.shutdown();
    }

    /**
     * Event types are checked in order, and each handled type goes only to its local handler,
     * never to the context. For example, a ClientProtocolNegotiatedEvent reaches
     * onProtocolNegotiated, while an unrecognised event falls through to applicationContext.
     */
    public void publishEvent(@NonNull Object event) {
        if (event instanceof TcpConnectionFailedEvent) {
            onConnectionFailedEvent((TcpConnectionFailedEvent) event);
        } else if (event instanceof TcpConnectionOpenEvent) {
            onConnectionOpenEvent((TcpConnectionOpenEvent) event);
        } else if (event instanceof TcpConnectionCloseEvent) {
            onConnectionCloseEvent((TcpConnectionCloseEvent) event);
        } else if (event instanceof TcpConnectionExceptionEvent) {
            onConnectionExceptionEvent((TcpConnectionExceptionEvent) event);
        } else if (event instanceof TcpDeserializationExceptionEvent) {
            onDeserializationExceptionEvent((TcpDeserializationExceptionEvent) event);
        } else if (event instanceof ClientProtocolNegotiatedEvent) {
            onProtocolNegotiated((ClientProtocolNegotiatedEvent) event);
        } else if (event instanceof ClientProtocolFailedEvent) {
            onProtocolFailure((ClientProtocolFailedEvent) event);
        } else {
            applicationContext.publishEvent(event);
        }
    }
}
