/*
 * Callback receiving the fields of a proxy CLI request as separate arguments and returning a
 * boolean; among the object arguments only netxmsProxyConfig may be null.
 */
package software.pritanor.tcp_application.client.listener;

import javax.annotation.Nullable;

import lombok.NonNull;

import software.pritanor.tcp_application.data.ConnectionType;
import software.pritanor.tcp_application.data.Credential;
import software.pritanor.tcp_application.data.NetxmsProxyConfig;

public interface ProxyCliRequestListener {

    boolean onProxyCliRequest(@NonNull String requestID, int port, @NonNull String address, @NonNull ConnectionType connectionType, @NonNull Credential credential, @Nullable NetxmsProxyConfig netxmsProxyConfig);

}
