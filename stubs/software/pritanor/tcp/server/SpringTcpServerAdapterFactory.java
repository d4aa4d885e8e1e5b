// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * Makes the NIO server connection factory of a {@link SpringTcpServer}: JSON connections that
 * publish their events to the application context. Subclasses add to configureConnectionFactory.
 */
public class SpringTcpServerAdapterFactory {

    private final ApplicationContext applicationContext;

    public SpringTcpServerAdapterFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public TcpNioServerConnectionFactory createConnectionFactory(int port) {
        TcpNioServerConnectionFactory connectionFactory = new TcpNioServerConnectionFactory(port);
        configureConnectionFactory(connectionFactory);
        return connectionFactory;
    }

    protected void configureConnectionFactory(TcpNioServerConnectionFactory connectionFactory) {
        // the key of each connection is set on it by the negotiation
        TcpNioConnectionDecorator.configure(connectionFactory, () -> null, applicationContext);
        connectionFactory.setBeanFactory(applicationContext);
    }
}
