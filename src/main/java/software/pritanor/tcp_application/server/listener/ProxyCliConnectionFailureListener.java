/*
 * Argument-less callback signalling that a proxy CLI connection failed.
 */
package software.pritanor.tcp_application.server.listener;

public interface ProxyCliConnectionFailureListener {

    void onFailed();
}
