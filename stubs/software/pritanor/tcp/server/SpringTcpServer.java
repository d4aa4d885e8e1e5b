// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.integration.ip.IpHeaders;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * A TCP server of JSON messages on a Spring Integration NIO server connection factory. Each
 * inbound message goes to receive with its connection id; send answers by connection id.
 * Connection events go to the application context, where a subclass registered as a bean hears
 * them.
 */
@Slf4j
public abstract class SpringTcpServer {

    private static final long START_TIMEOUT_MILLIS = 10_000;

    private final Map<String, TcpConnection> connections = new ConcurrentHashMap<>();

    private SpringTcpServerAdapterFactory springTcpServerAdapterFactory;

    private TcpNioServerConnectionFactory connectionFactory;

    public void setSpringTcpServerAdapterFactory(SpringTcpServerAdapterFactory springTcpServerAdapterFactory) {
        this.springTcpServerAdapterFactory = springTcpServerAdapterFactory;
    }

    /**
     * Returns once the server listens on the port.
     *
     * @throws TcpServerException when it cannot listen
     */
    public void startTcpServer(int port) throws TcpServerException {
        TcpNioServerConnectionFactory factory = springTcpServerAdapterFactory.createConnectionFactory(port);
        factory.registerListener(message -> {
            if (message.getPayload() instanceof JsonObject data) {
                receive(data, (String) message.getHeaders().get(IpHeaders.CONNECTION_ID));
            }
            return false;
        });
        // closed connections leave the map through onConnectionCloseEvent
        factory.registerSender(connection -> connections.put(connection.getConnectionId(), connection));
        factory.afterPropertiesSet();
        this.connectionFactory = factory;
        factory.start();

        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (!factory.isListening()) {
            // a factory that could not bind has stopped itself
            if (!factory.isRunning()) {
                throw new TcpServerException("Could not listen on port " + port, null);
            }
            if (System.currentTimeMillis() > deadline) {
                factory.stop();
                throw new TcpServerException("Not listening on port " + port + " in time", null);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                factory.stop();
                throw new TcpServerException("Interrupted while starting on port " + port, e);
            }
        }
        log.info("Listening on port '{}'", factory.getPort());
    }

    public abstract void receive(JsonObject data, String connectionId);

    /**
     * @return false when that connection is not open
     */
    public boolean send(JsonObject data, String connectionId) {
        TcpConnection connection = connections.get(connectionId);
        if (connection == null || !connection.isOpen()) {
            return false;
        }
        connection.send(MessageBuilder.withPayload(data).setHeader(IpHeaders.CONNECTION_ID, connectionId).build());
        return true;
    }

    @EventListener
    public void onConnectionCloseEvent(TcpConnectionCloseEvent event) {
        connections.remove(event.getConnectionId());
    }

    public void stop() {
        if (connectionFactory != null) {
            connectionFactory.stop();
        }
    }

    public void stop(Runnable callback) {
        stop();
        callback.run();
    }

    protected TcpNioConnectionDecorator findTcpNioConnectionDecoratorOrThrow(TcpConnection connection) {
        return TcpNioConnectionDecorator.find(connection);
    }
}
