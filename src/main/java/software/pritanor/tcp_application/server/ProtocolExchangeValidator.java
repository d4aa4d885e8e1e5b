package software.pritanor.tcp_application.server;

import lombok.NonNull;

import software.pritanor.tcp_application.data.ProtocolType;

/**
 * Called once per connection, before the access key lookup and validation string check. Returning
 * false fails negotiation with a protocol error and closes the connection.
 */
public interface ProtocolExchangeValidator {

    /**
     * The validator method called when protocol and core version exchange is done with connecting core.
     * Note this validation step is done before validation string exchange.
     *
     * @param coreProtocolType protocol type sent by core
     * @param id               negotiation request ID sent by core
     * @param coreId           core ID sent by core
     * @param coreVersion      core version sent by core
     * @param coreApiVersion   core API version sent by core
     * @return should accept
     */
    boolean shouldAcceptClient(
        @NonNull ProtocolType coreProtocolType,
        @NonNull String id,
        @NonNull String coreId,
        @NonNull String coreVersion,
        @NonNull String coreApiVersion
    );

}
