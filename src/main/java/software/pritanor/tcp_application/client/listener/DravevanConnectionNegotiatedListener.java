/*
 * Callback handed a negotiated DravevanConnection; the parameter is declared non-null.
 */
package software.pritanor.tcp_application.client.listener;

import lombok.NonNull;

import software.pritanor.tcp_application.client.DravevanConnection;

public interface DravevanConnectionNegotiatedListener {

    void onNegotiated(@NonNull DravevanConnection connection);

}
