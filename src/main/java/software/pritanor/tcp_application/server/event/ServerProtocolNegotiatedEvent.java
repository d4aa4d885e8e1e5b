/*
 * Event for a server connection whose negotiation succeeded. It carries the peer id, the chosen
 * protocol, core id, core version and core API version, plus whether device CLI is disabled. It
 * extends the shared negotiation event base rather than TcpConnectionEvent directly. Lombok's
 * @NonNull on the constructor parameters makes a null string or protocol throw
 * NullPointerException when the event is built.
 */
package software.pritanor.tcp_application.server.event;

import lombok.Getter;
import lombok.NonNull;

import org.springframework.integration.ip.tcp.connection.TcpConnection;

import software.pritanor.tcp_application.AbstractNegotiationEventMixin;
import software.pritanor.tcp_application.data.ProtocolType;

@Getter
public final class ServerProtocolNegotiatedEvent extends AbstractNegotiationEventMixin {

    @NonNull
    private final String id;

    @NonNull
    private final ProtocolType protocol;

    @NonNull
    private final String coreId;

    @NonNull
    private final String coreVersion;

    @NonNull
    private final String coreApiVersion;

    /**
     * Primitive, so unlike the other fields it cannot be null and needs no check.
     */
    private final boolean deviceCliDisabled;

    public ServerProtocolNegotiatedEvent(TcpConnection connection,
                                         String connectionFactoryName,
                                         @NonNull String id,
                                         @NonNull ProtocolType protocol,
                                         @NonNull String coreId,
                                         @NonNull String coreVersion,
                                         @NonNull String coreApiVersion,
                                         boolean deviceCliDisabled) {
        super(connection, connectionFactoryName);
        this.id = id;
        this.protocol = protocol;
        this.coreId = coreId;
        this.coreVersion = coreVersion;
        this.coreApiVersion = coreApiVersion;
        this.deviceCliDisabled = deviceCliDisabled;
    }
}
