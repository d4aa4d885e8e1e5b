package software.pritanor.tcp_application.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import software.pritanor.tcp.NegotiationData;

/**
 * The server's answer to InitialNegotiationRequest: the request id and the server's encrypted
 * validation string.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class InitialNegotiationResponse implements NegotiationData {

    private String id;

    private String validationString;
}
