package software.pritanor.tcp_application.server;

import javax.annotation.Nullable;

import lombok.NonNull;

import software.pritanor.tcp_application.Connection;
import software.pritanor.tcp_application.ProxyCliCloseListener;
import software.pritanor.tcp_application.data.ProxyCliCloseReason;

/**
 * Server side of a proxy CLI session. send and close report failure through their return value.
 * Only one close listener is held, so setting another silently replaces the previous one.
 */
public interface ServerProxyCliConnection extends Connection {

    /**
     * Send data to client.
     *
     * @param data data to send
     * @return true if operation succeeds, false otherwise
     */
    boolean send(byte[] data);

    /**
     * Close connection.
     *
     * @param reason reason to be passed to client
     * @return true if operation succeeds, false otherwise
     */
    boolean close(@NonNull ProxyCliCloseReason reason);

    /**
     * Set terminal window back-end's available width and height.
     *
     * @param width  terminal's width in chars
     * @param height terminal's height in chars
     */
    void setTerminalWindowSize(int width, int height);

    /**
     * Set event listener to be notified of situations when the proxy CLI connection is closed.
     * Only single listener is supported.
     * If another instance of listener is set previous instance is not notified anymore.
     *
     * @param listener listener to notify or null if previously set listener should be removed
     */
    void setCloseListener(@Nullable ProxyCliCloseListener listener);

}
