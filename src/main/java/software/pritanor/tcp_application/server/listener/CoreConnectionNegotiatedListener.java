/*
 * Callback that receives the core connection once its negotiation completes; the argument is
 * marked non-null.
 */
package software.pritanor.tcp_application.server.listener;

import lombok.NonNull;

import software.pritanor.tcp_application.server.CoreConnection;

public interface CoreConnectionNegotiatedListener {

    void onNegotiated(@NonNull CoreConnection coreConnection);
}
