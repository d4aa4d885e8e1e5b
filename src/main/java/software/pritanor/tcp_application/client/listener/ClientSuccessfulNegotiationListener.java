/*
 * Callback handed the ClientProxyCliConnection once negotiation succeeds; its parameter is
 * declared non-null.
 */
package software.pritanor.tcp_application.client.listener;

import lombok.NonNull;

import software.pritanor.tcp_application.client.ClientProxyCliConnection;

public interface ClientSuccessfulNegotiationListener {

    void onNegotiated(@NonNull ClientProxyCliConnection connection);

}
