// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.client;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.connection.AbstractClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpNioClientConnectionFactory;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.crypto.StringCryptorFactory;
import software.pritanor.tcp.connection.TcpNioConnectionDecorator;
import software.pritanor.tcp.security.AccessKeyHolder;

/**
 * Makes the NIO client connection factory of a {@link SpringTcpClient}: JSON connections
 * encrypted with the access key, the client as their event publisher, listener and sender.
 * Subclasses add to configureConnectionFactory.
 */
public class SpringTcpClientAdapterFactory {

    private final int connectTimeout;
    private final ApplicationContext applicationContext;
    private final SpringTcpClient tcpClient;
    private final AccessKeyHolder accessKeyHolder;
    private final TaskScheduler taskScheduler;

    /**
     * @param connectTimeout in milliseconds
     */
    public SpringTcpClientAdapterFactory(int connectTimeout, ApplicationContext applicationContext, SpringTcpClient tcpClient,
                                         AccessKeyHolder accessKeyHolder, TaskScheduler taskScheduler) {
        this.connectTimeout = connectTimeout;
        this.applicationContext = applicationContext;
        this.tcpClient = tcpClient;
        this.accessKeyHolder = accessKeyHolder;
        this.taskScheduler = taskScheduler;
    }

    public AbstractClientConnectionFactory createConnectionFactory(String host, int port) {
        TcpNioClientConnectionFactory connectionFactory = new TcpNioClientConnectionFactory(host, port);
        configureConnectionFactory(connectionFactory);
        return connectionFactory;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    protected void configureConnectionFactory(AbstractClientConnectionFactory connectionFactory) {
        // Spring takes the connect timeout in whole seconds
        connectionFactory.setConnectTimeout(Math.max(1, (connectTimeout + 999) / 1000));
        TcpNioConnectionDecorator.configure(connectionFactory,
                () -> StringCryptorFactory.of(accessKeyHolder.getCommunicationEncryptionKey()), tcpClient);
        connectionFactory.registerListener(tcpClient.listener);
        connectionFactory.registerSender(tcpClient.sender);
        connectionFactory.setBeanFactory(applicationContext);
    }
}
