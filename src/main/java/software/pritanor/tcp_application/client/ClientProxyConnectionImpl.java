/*
 * Client connection for the proxy CLI protocol, which carries raw terminal bytes. Inbound
 * ProxyCliData bytes are pushed into a BufferedInputStream for the reader. The output stream
 * delegates buffered bytes to send(byte[]), which wraps them as ProxyCliData. When the peer sends
 * a ProxyCliClose that is not an ACK, the connection records the reason, answers with ACK and
 * closes. A local close(reason) sends the request and forces a close after 5 s if the connection
 * is still open. onClose passes the recorded reason, or null when no peer close arrived, to the
 * close listener.
 */
package software.pritanor.tcp_application.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.integration.ip.tcp.connection.TcpConnection;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp_application.CloseListener;
import software.pritanor.tcp_application.HeartbeatListener;
import software.pritanor.tcp_application.ProxyCliCloseListener;
import software.pritanor.tcp_application.client.listener.TerminalWindowResizeListener;
import software.pritanor.tcp_application.client.util.BufferedInputStream;
import software.pritanor.tcp_application.client.util.DelegateBufferedOutputStream;
import software.pritanor.tcp_application.data.ProxyCliClose;
import software.pritanor.tcp_application.data.ProxyCliCloseReason;
import software.pritanor.tcp_application.data.ProxyCliData;
import software.pritanor.tcp_application.data.ProxyCliTerminalWindowSize;

@Slf4j
final class ClientProxyConnectionImpl extends AbstractClientConnection implements ClientProxyCliConnection, CloseListener {

    /**
     * Listeners sit in AtomicReferences so they can be set or cleared from another thread while
     * receive callbacks read them.
     */
    private final AtomicReference<ProxyCliCloseListener> closeListener = new AtomicReference<>(null);
    private final AtomicReference<TerminalWindowResizeListener> terminalWindowResizeListener = new AtomicReference<>(null);

    @NonNull
    private final InputStream inputStream;

    @NonNull
    private final OutputStream outputStream;

    /**
     * Set only when the peer sends a close that is not an ACK. It stays null for a connection that
     * closed itself.
     */
    private final AtomicReference<ProxyCliCloseReason> closeReason = new AtomicReference<>(null);

    ClientProxyConnectionImpl(@NonNull AbstractTcpClient<?> tcpClient,
                              @NonNull TcpConnection tcpConnection,
                              @NonNull String coreId,
                              @NonNull String coreVersion,
                              @NonNull String coreApiVersion) {
        super(tcpClient, tcpConnection, coreId, coreVersion, coreApiVersion);

        this.inputStream = new BufferedInputStream();
        // The output stream hands its buffered bytes to send(byte[]), so write failures surface
        // there as false.
        this.outputStream = new DelegateBufferedOutputStream<byte[], Boolean>(this::send);
    }

    @Override
    public boolean send(byte[] data) {
        log.trace("Sending '{}' bytes on connection '{}'", data.length, this);

        // Failures are logged and reported as false instead of thrown.
        try {
            send(new ProxyCliData(data));
            return true;

        } catch (Exception e) {
            log.warn("Exception occurred while sending data on connection '{}'", this, e);
            return false;
        }
    }

    @Override
    public void onReceive(@NonNull JsonObject data) {
        log.trace("Received '{}' for connection '{}'", data.getClass().getSimpleName(), this);

        // Close and window-size messages return early and never reach super.onReceive.
        // ProxyCliData and all other types do.
        if (data instanceof ProxyCliClose) {
            var reason = ((ProxyCliClose) data).getReason();

            log.trace("Received request for close on connection '{}' with reason '{}'", this, reason.getReason());

            // An ACK answers a close this side requested. It is ignored here, and closing is left
            // to the peer or to delayedClose.
            if (reason != ProxyCliCloseReason.ACK) {
                // The reason is stored before close() so that onClose can hand it to the listener.
                closeReason.set(reason);

                // received non-ack close, send ack and close connection
                send(new ProxyCliClose(ProxyCliCloseReason.ACK));
                close();
            }

            return;

        } else if (data instanceof ProxyCliTerminalWindowSize) {
            log.trace("Received request for terminal window size on connection '{}'", this);
            // A window size that arrives while no listener is set is dropped.
            var listener = terminalWindowResizeListener.get();
            if (listener != null) {
                var windowSize = (ProxyCliTerminalWindowSize) data;
                listener.onResize(windowSize.getWidth(), windowSize.getHeight());
            }

            return;
        }


        if (data instanceof ProxyCliData) {
            log.trace("Received cli data on connection '{}'", this);
            ((BufferedInputStream) inputStream).receive(((ProxyCliData) data).getData());
        }

        super.onReceive(data);
    }

    @Override
    public void setTerminalWindowResizeListener(@Nullable TerminalWindowResizeListener listener) {
        terminalWindowResizeListener.set(listener);

        if (listener == null) {
            log.trace("Terminal window resize listener UNSET for connection '{}'", this);
        } else {
            log.trace("Terminal window resize listener SET for connection '{}'", this);
        }
    }

    @Override
    public void setHeartbeatListener(@Nullable HeartbeatListener listener) {
        // not applicable for proxy cli, no heartbeat
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCloseListener(@Nullable ProxyCliCloseListener listener) {
        closeListener.set(listener);

        if (listener == null) {
            log.trace("Close listener UNSET for connection '{}'", this);
        } else {
            log.trace("Close listener SET for connection '{}'", this);
        }
    }

    @Override
    public void onClose() {
        // A null reason means no close request came from the peer, and it is logged as self
        // closed.
        var reason = closeReason.get();

        log.warn("Connection '{}' closed with reason '{}'", this, reason != null ? reason.getReason() : "Self closed");
        var listener = closeListener.get();
        if (listener != null) {
            listener.onClose(reason);
        }

        // Runs after the listener, so the streams and the underlying connection are closed once
        // the listener has seen the reason.
        close();
    }

    @Override
    public boolean close() {
        // Each stream is closed in its own try block, so a failure on one still lets the other and
        // super.close run.
        try {
            inputStream.close();
        } catch (Exception e) {
            log.warn("Failed to close input stream from Device", e);
        }

        try {
            outputStream.close();
        } catch (Exception e) {
            log.warn("Failed to close output stream to Dravevan", e);
        }

        return super.close();
    }

    @Override
    public boolean close(@NonNull ProxyCliCloseReason reason) {
        log.debug("Connection '{}', sending close request with reason '{}'", this, reason);
        send(new ProxyCliClose(reason));

        // A new thread per call does the waiting, so the caller is not blocked. The return value
        // says nothing about whether the close request was actually sent.
        new Thread(this::delayedClose).start();

        return true;
    }

    /**
     * Waits 5000 ms. An interrupt ends the wait early and restores the interrupt flag, and the
     * finally block still forces a close. The isOpen check skips the close when the peer has
     * already closed the connection.
     */
    void delayedClose() {
        final int closeTime = 5000;

        log.trace("Connection '{}' waiting '{}' ms for Dravevan to react on close", this, closeTime);

        try {
            Thread.sleep(closeTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (this.isOpen()) {
                log.trace("Dravevan did not close connection '{}' within '{}', forcing close.", this, closeTime);
                close();
            }
        }
    }

    @Override
    public String toString() {
        return "ClientProxyConnection{" +
                "open=" + isOpen() +
                ", connectionId=" + getConnectionId() +
                ", coreId=" + getCoreId() +
                '}';
    }

    @NonNull
    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @NonNull
    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }
}
