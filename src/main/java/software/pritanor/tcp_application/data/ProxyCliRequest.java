/*
 * Lombok data object for one proxy CLI request, naming the device address and port, SSH or Telnet,
 * and the credential.
 */
package software.pritanor.tcp_application.data;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import software.pritanor.tcp.JsonObject;

@Data
@NoArgsConstructor
@AllArgsConstructor()
public final class ProxyCliRequest implements JsonObject {

    @NonNull
    private String requestID;

    @NonNull
    private String address;

    private int port;

    @NonNull
    private ConnectionType connectionType;

    @NonNull
    private Credential credential;

    /**
     * The only reference field allowed to be null; Lombok's setters and all-arguments constructor
     * reject null in the others.
     */
    @Nullable
    private NetxmsProxyConfig netxmsProxyConfig;
}
