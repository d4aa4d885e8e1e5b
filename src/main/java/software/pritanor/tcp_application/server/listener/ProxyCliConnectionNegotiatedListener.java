/*
 * Callback that receives the server proxy CLI connection after its negotiation completes; the
 * argument is marked non-null.
 */
package software.pritanor.tcp_application.server.listener;

import lombok.NonNull;

import software.pritanor.tcp_application.server.ServerProxyCliConnection;

public interface ProxyCliConnectionNegotiatedListener {

    void onNegotiated(@NonNull ServerProxyCliConnection proxyCliConnection);
}
