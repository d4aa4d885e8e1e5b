// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.client;

import java.time.Duration;
import java.time.Instant;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.AbstractClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.ClientModeConnectionManager;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.connection.TcpListener;
import org.springframework.integration.ip.tcp.connection.TcpSender;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.Heartbeat;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * A TCP client of JSON messages on a Spring Integration NIO client connection factory, which it
 * keeps connected until shutdown. The subclass is the publisher of the connections' events and
 * routes them to the on...Event methods.
 */
@Slf4j
public abstract class SpringTcpClient implements ApplicationEventPublisher {

    private static final long RECONNECT_INTERVAL_MILLIS = 1000;

    private final int soKeepAliveTimeout;

    private final Queue<JsonObject> sendQueue = new ConcurrentLinkedQueue<>();
    private final Object sendLock = new Object();
    private volatile boolean sendingEnabled = false;

    /**
     * The open connection (its outermost interceptor), null while there is none.
     */
    private volatile TcpConnection connection;

    private final AtomicReference<AbstractClientConnectionFactory> connectionFactory = new AtomicReference<>();
    private SpringTcpClientAdapterFactory springTcpClientAdapterFactory;
    private volatile ScheduledFuture<?> connectionManagerTask;
    private volatile ScheduledFuture<?> heartbeatTask;

    final TcpListener listener = message -> {
        if (message.getPayload() instanceof Heartbeat) {
            onHeartbeatReceived();
        } else if (message.getPayload() instanceof JsonObject data) {
            receive(data);
        }
        return false;
    };

    final TcpSender sender = newConnection -> this.connection = newConnection;

    protected SpringTcpClient(int soKeepAliveTimeout) {
        this.soKeepAliveTimeout = soKeepAliveTimeout;
    }

    public void setSpringTcpClientAdapterFactory(SpringTcpClientAdapterFactory springTcpClientAdapterFactory) {
        this.springTcpClientAdapterFactory = springTcpClientAdapterFactory;
    }

    /**
     * Opens the connection now, and again whenever it is down, until shutdown.
     */
    public void connect(String host, int port) {
        AbstractClientConnectionFactory factory = springTcpClientAdapterFactory.createConnectionFactory(host, port);
        factory.afterPropertiesSet();
        factory.start();
        connectionFactory.set(factory);

        ClientModeConnectionManager connectionManager = new ClientModeConnectionManager(factory);
        connectionManager.run();
        connectionManagerTask = springTcpClientAdapterFactory.getTaskScheduler().scheduleWithFixedDelay(connectionManager,
                Instant.now().plusMillis(RECONNECT_INTERVAL_MILLIS), Duration.ofMillis(RECONNECT_INTERVAL_MILLIS));
    }

    /**
     * Called for each inbound message but heartbeats.
     */
    public abstract void receive(JsonObject data);

    /**
     * Called for each heartbeat received.
     */
    protected void onHeartbeatReceived() {
    }

    /**
     * Queues the message; it goes out, in order, on the open connection once sending is enabled.
     */
    public void send(JsonObject data) {
        sendQueue.add(data);
        flush();
    }

    /**
     * Enables sending until the open connection closes.
     */
    protected void enableSending() {
        sendingEnabled = true;
        flush();
    }

    private void flush() {
        synchronized (sendLock) {
            TcpConnection current;
            JsonObject data;
            while (sendingEnabled && (current = connection) != null && current.isOpen() && (data = sendQueue.poll()) != null) {
                current.send(MessageBuilder.withPayload(data).build());
            }
        }
    }

    /**
     * Sends a heartbeat every keep-alive interval while the connection is open.
     */
    protected void enableHeartbeat() {
        cancel(heartbeatTask);
        heartbeatTask = springTcpClientAdapterFactory.getTaskScheduler().scheduleAtFixedRate(() -> {
            TcpConnection current = connection;
            try {
                if (current != null && current.isOpen()) {
                    current.send(MessageBuilder.withPayload(new Heartbeat()).build());
                }
            } catch (Exception e) {
                log.debug("Could not send heartbeat on connection '{}'", current.getConnectionId(), e);
            }
        }, Instant.now().plusMillis(soKeepAliveTimeout), Duration.ofMillis(soKeepAliveTimeout));
    }

    public void onConnectionOpenEvent(TcpConnectionOpenEvent event) {
        log.debug("Connection '{}' opened", event.getConnectionId());
    }

    public void onConnectionCloseEvent(TcpConnectionCloseEvent event) {
        log.debug("Connection '{}' closed", event.getConnectionId());
        TcpConnection current = connection;
        if (current != null && current.getConnectionId().equals(event.getConnectionId())) {
            sendingEnabled = false;
            connection = null;
            cancel(heartbeatTask);
        }
    }

    public void onConnectionFailedEvent(TcpConnectionFailedEvent event) {
        log.debug("Could not connect: {}", event.getCause().toString());
    }

    public void onConnectionExceptionEvent(TcpConnectionExceptionEvent event) {
        log.debug("Exception on connection '{}'", event.getConnectionId(), event.getCause());
    }

    public void onDeserializationExceptionEvent(TcpDeserializationExceptionEvent event) {
        log.debug("Could not read a message", event.getCause());
    }

    /**
     * Stops connecting and closes the connection. It may run on a connection's own thread, so the
     * factory, which waits for those threads, is stopped on another.
     */
    public void shutdown() {
        cancel(connectionManagerTask);
        cancel(heartbeatTask);
        sendingEnabled = false;
        AbstractClientConnectionFactory factory = connectionFactory.getAndSet(null);
        if (factory != null) {
            new Thread(factory::stop, "tcp-client-shutdown").start();
        }
    }

    protected TcpNioConnectionDecorator findTcpNioConnectionDecoratorOrThrow(TcpConnection tcpConnection) {
        return TcpNioConnectionDecorator.find(tcpConnection);
    }

    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            task.cancel(false);
        }
    }
}
