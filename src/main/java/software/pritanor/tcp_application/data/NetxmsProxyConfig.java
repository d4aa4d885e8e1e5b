package software.pritanor.tcp_application.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The proxy through which the core reaches the device.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class NetxmsProxyConfig {

    private String address;

    private int port;
}
