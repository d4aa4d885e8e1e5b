package software.pritanor.tcp_application.client;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import lombok.NonNull;

import software.pritanor.tcp_application.Connection;
import software.pritanor.tcp_application.ProxyCliCloseListener;
import software.pritanor.tcp_application.client.listener.TerminalWindowResizeListener;
import software.pritanor.tcp_application.data.ProxyCliCloseReason;

/**
 * CLI session carried over an application connection. The streams and send carry raw CLI bytes.
 * close(reason) starts a close handshake rather than closing at once.
 */
public interface ClientProxyCliConnection extends Connection {

    /**
     * Get input stream from Dravevan
     *
     * @return input stream
     */
    @NonNull
    InputStream getInputStream();

    /**
     * Get output stream to Dravevan
     *
     * @return output stream
     */
    @NonNull
    OutputStream getOutputStream();

    /**
     * Send data to Dravevan
     *
     * @param data to send
     * @return true if successfully sent, false otherwise
     */
    boolean send(byte[] data);

    /**
     * Send close request to Dravevan
     * If a close request is received from Dravevan, connection will be automatically closed
     * Otherwise, connection will be closed in 5 seconds
     *
     * @param reason close reason to send to Dravevan
     * @return true once the close request was issued
     */
    boolean close(@NonNull ProxyCliCloseReason reason);

    /**
     * Set close listener, invoked when close is received
     *
     * @param listener close listener
     */
    void setCloseListener(@Nullable ProxyCliCloseListener listener);

    /**
     * Set listener for reception of terminal window size
     *
     * @param listener for reception of terminal window size
     */
    void setTerminalWindowResizeListener(@Nullable TerminalWindowResizeListener listener);

}
