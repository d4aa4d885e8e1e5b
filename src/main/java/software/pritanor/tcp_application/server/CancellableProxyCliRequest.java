package software.pritanor.tcp_application.server;

/**
 * Allows to cancel original request which initiated this ProxyCliService instance.
 */
public interface CancellableProxyCliRequest {

    /**
     * Cancel original request which initiated construction of this ProxyCliService instance.
     *
     * @return true if operation succeeds, false otherwise
     */
    boolean cancel();

}
