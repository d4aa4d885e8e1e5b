package software.pritanor.tcp_application.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import software.pritanor.tcp.JsonObject;

/**
 * Terminal size of a proxy CLI session, in character cells.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class ProxyCliTerminalWindowSize implements JsonObject {

    private int width;

    private int height;
}
