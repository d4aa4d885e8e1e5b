// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.connection;

import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.integration.ip.tcp.connection.TcpNioConnection;
import org.springframework.integration.ip.tcp.connection.TcpNioClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpNioConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;

import software.pritanor.crypto.StringCryptor;
import software.pritanor.tcp.server.connection.serializer.ServerJsonSerializer;

/**
 * A NIO connection with a serializer of its own, so the key set on it after negotiation belongs to
 * this connection alone.
 */
public class TcpNioConnectionDecorator extends TcpNioConnection {

    private final ServerJsonSerializer serializer = new ServerJsonSerializer();

    private final ExecutorService assembler = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "tcp-read-" + getConnectionId());
        thread.setDaemon(true);
        return thread;
    });

    public TcpNioConnectionDecorator(SocketChannel socketChannel, boolean server, boolean lookupHost,
                                     ApplicationEventPublisher applicationEventPublisher, String connectionFactoryName,
                                     StringCryptor stringCryptor) {
        super(socketChannel, server, lookupHost, applicationEventPublisher, connectionFactoryName);
        serializer.setStringCryptor(stringCryptor);
    }

    /**
     * One assembler thread of its own, so messages reach the listener in the order they were read
     * (the factory's pool would run several at once).
     */
    @Override
    public void setTaskExecutor(Executor taskExecutor) {
        super.setTaskExecutor(assembler);
    }

    @Override
    public void close() {
        super.close();
        assembler.shutdown();
    }

    @Override
    public Serializer<?> getSerializer() {
        return serializer;
    }

    @Override
    public Deserializer<?> getDeserializer() {
        return serializer;
    }

    /**
     * Closes this connection through its outermost interceptor, as a read error does.
     */
    @Override
    public void closeConnection(boolean isException) {
        super.closeConnection(isException);
    }

    /**
     * Makes the factory's connections JSON connections of this class, with the cryptor that the
     * supplier gives each of them (null until negotiation sets one).
     */
    public static void configure(AbstractConnectionFactory factory, Supplier<StringCryptor> stringCryptor,
                                 ApplicationEventPublisher eventPublisher) {
        TcpNioConnectionSupport support = (channel, isServer, lookupHost, publisher, name) ->
                new TcpNioConnectionDecorator(channel, isServer, lookupHost, publisher, name, stringCryptor.get());
        // the factory's own instance is never used for I/O; it tells the mapper to pass objects on
        factory.setSerializer(new ServerJsonSerializer());
        factory.setDeserializer(new ServerJsonSerializer());
        factory.setApplicationEventPublisher(eventPublisher);
        factory.setLookupHost(false);
        if (factory instanceof TcpNioServerConnectionFactory server) {
            server.setTcpNioConnectionSupport(support);
        } else if (factory instanceof TcpNioClientConnectionFactory client) {
            client.setTcpNioConnectionSupport(support);
        }
    }

    /**
     * Walks the interceptors down to the connection of this class.
     */
    public static TcpNioConnectionDecorator find(TcpConnection connection) {
        TcpConnection current = connection;
        while (current instanceof TcpConnectionInterceptorSupport interceptor) {
            current = interceptor.getTheConnection();
        }
        if (current instanceof TcpNioConnectionDecorator decorator) {
            return decorator;
        }
        throw new IllegalStateException("No " + TcpNioConnectionDecorator.class.getSimpleName() + " under " + connection);
    }
}
