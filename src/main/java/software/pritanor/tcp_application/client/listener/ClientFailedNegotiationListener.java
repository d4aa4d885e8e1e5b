/*
 * Callback run when client negotiation fails; it receives no failure details.
 */
package software.pritanor.tcp_application.client.listener;

public interface ClientFailedNegotiationListener {

    void onFailure();

}
