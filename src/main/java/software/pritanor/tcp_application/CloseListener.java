/*
 * Callback run once when a negotiated client connection is closed.
 */
package software.pritanor.tcp_application;

public interface CloseListener {
    void onClose();
}
