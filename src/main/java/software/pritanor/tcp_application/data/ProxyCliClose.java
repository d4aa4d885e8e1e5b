package software.pritanor.tcp_application.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import software.pritanor.tcp.JsonObject;

/**
 * A close request of a proxy CLI session, or its acknowledgement (ACK).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class ProxyCliClose implements JsonObject {

    private ProxyCliCloseReason reason;
}
