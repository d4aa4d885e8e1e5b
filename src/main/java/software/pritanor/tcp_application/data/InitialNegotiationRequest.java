/*
 * Lombok data object implementing NegotiationData, holding the protocol, the core's id and
 * versions, a validation string and a device CLI disabled flag.
 */
package software.pritanor.tcp_application.data;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import software.pritanor.tcp.NegotiationData;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class InitialNegotiationRequest implements NegotiationData {

    /**
     * The no-argument constructor gives each instance a fresh random UUID; the all-arguments
     * constructor replaces it with the id passed in.
     */
    @NonNull
    private String id = UUID.randomUUID().toString();

    @NonNull
    private ProtocolType protocol;

    @NonNull
    private String coreId;

    @NonNull
    private String coreVersion;

    @NonNull
    private String coreApiVersion;

    @NonNull
    private String validationString;

    private boolean deviceCliDisabled;
}
