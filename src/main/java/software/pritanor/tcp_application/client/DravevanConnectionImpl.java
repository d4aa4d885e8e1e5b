/*
 * Wraps a Spring Integration TcpConnection for the client side, keeps one optional close listener
 * in an AtomicReference, and adds trace logging on receive before handing the data to the parent
 * class. setCloseListener swaps or clears the listener at any time, and onClose reads whatever
 * listener is current at that moment and forwards the event to it, so no locking is needed between
 * the two.
 */
package software.pritanor.tcp_application.client;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.integration.ip.tcp.connection.TcpConnection;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp_application.CloseListener;

/**
 * Connection from client, used only in client implementation.
 */
@Slf4j
final class DravevanConnectionImpl extends AbstractClientConnection implements DravevanConnection, CloseListener {

    /**
     * Starts empty, so a close that happens before any listener is set is only logged and goes
     * nowhere else.
     */
    private final AtomicReference<CloseListener> closeListener = new AtomicReference<>(null);

    DravevanConnectionImpl(
        @NonNull final AbstractTcpClient<?> tcpClient,
        @NonNull final TcpConnection tcpConnection,
        @NonNull final String coreId,
        @NonNull final String coreVersion,
        @NonNull final String coreApiVersion
    ) {
        super(tcpClient, tcpConnection, coreId, coreVersion, coreApiVersion);
    }

    @Override
    public void setCloseListener(@Nullable CloseListener closeListener) {
        this.closeListener.set(closeListener);
        if (closeListener == null) {
            log.trace("Close listener UNSET for connection '{}'", this);
        } else {
            log.trace("Close listener SET for connection '{}'", this);
        }
    }

    @Override
    public void onClose() {
        log.trace("Core '{}' connection '{}' closed", getCoreId(), this);

        // Reading the reference once into a local means the null check and the call use the same
        // listener even if another thread clears it in between.
        final CloseListener closeListener = this.closeListener.get();
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void onReceive(@NonNull JsonObject data) {
        log.trace("Received '{}' for connection '{}'", data, this);
        super.onReceive(data);
    }

    @Override
    public String toString() {
        // Calls isOpen each time, so the trace lines that print this object show the connection
        // state at logging time.
        return "DravevanConnection{" +
                "open=" + this.isOpen() +
                ", connectionId=" + getConnectionId() +
                ", coreId=" + getCoreId() +
                '}';
    }
}
