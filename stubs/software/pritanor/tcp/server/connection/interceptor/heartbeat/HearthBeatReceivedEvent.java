// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server.connection.interceptor.heartbeat;

import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;

/**
 * Published for each heartbeat a server connection receives.
 */
public class HearthBeatReceivedEvent extends TcpConnectionEvent {

    public HearthBeatReceivedEvent(TcpConnection connection, String connectionFactoryName) {
        super(connection, connectionFactoryName);
    }
}
