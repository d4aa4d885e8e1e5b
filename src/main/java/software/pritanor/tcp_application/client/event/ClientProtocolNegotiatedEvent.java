/*
 * Event for a successful negotiation, holding the same three core values as the failed event but
 * exposing them through Lombok getters.
 */
package software.pritanor.tcp_application.client.event;

import lombok.Getter;
import lombok.NonNull;

import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptor;

import software.pritanor.tcp_application.AbstractNegotiationEventMixin;

public final class ClientProtocolNegotiatedEvent extends AbstractNegotiationEventMixin {

    @NonNull
    @Getter
    private final String coreId;

    @NonNull
    @Getter
    private final String coreVersion;

    @NonNull
    @Getter
    private final String coreApiVersion;

    /**
     * The source is a TcpConnectionInterceptor handed to AbstractNegotiationEventMixin; Lombok
     * rejects a null core id, version or API version with NullPointerException.
     */
    public ClientProtocolNegotiatedEvent(TcpConnectionInterceptor connection, String connectionFactoryName, @NonNull String coreId, @NonNull String coreVersion, @NonNull String coreApiVersion) {
        super(connection, connectionFactoryName);
        this.coreId = coreId;
        this.coreVersion = coreVersion;
        this.coreApiVersion = coreApiVersion;
    }
}
