package software.pritanor.tcp_application.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import software.pritanor.tcp.JsonObject;

/**
 * CLI bytes of a proxy CLI session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class ProxyCliData implements JsonObject {

    private byte[] data;
}
