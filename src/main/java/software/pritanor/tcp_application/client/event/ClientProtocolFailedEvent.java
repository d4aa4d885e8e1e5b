/*
 * Spring Integration TCP connection event raised against a raw TcpConnection when protocol
 * negotiation fails, carrying the core id, core version and core API version involved.
 */
package software.pritanor.tcp_application.client.event;

import lombok.NonNull;

import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;

public final class ClientProtocolFailedEvent extends TcpConnectionEvent {

    @NonNull
    private final String coreId;

    @NonNull
    private final String coreVersion;

    @NonNull
    private final String coreApiVersion;

    /**
     * Lombok inserts null checks for the three annotated core parameters, so a null one throws
     * NullPointerException; source and factory name reach the superclass unchecked.
     */
    public ClientProtocolFailedEvent(TcpConnection source, String connectionFactoryName, @NonNull String coreId, @NonNull String coreVersion, @NonNull String coreApiVersion) {
        super(source, connectionFactoryName);
        this.coreId = coreId;
        this.coreVersion = coreVersion;
        this.coreApiVersion = coreApiVersion;
    }
}
