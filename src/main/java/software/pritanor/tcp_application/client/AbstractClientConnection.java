/*
 * Client-side Connection over a Spring TcpConnection that also keeps the core id and versions
 * reported during negotiation. Until enableBufferingMode is called, send writes straight to the
 * TcpConnection; afterwards it goes through the owning client. Incoming data and heartbeats reach
 * it from AbstractTcpClient and are passed on to whichever listeners are currently set. Both
 * listeners are held in atomic references, so dispatch reads them without locking.
 */
package software.pritanor.tcp_application.client;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.integration.ip.IpHeaders;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp_application.Connection;
import software.pritanor.tcp_application.HeartbeatListener;
import software.pritanor.tcp_application.ReceiveListener;

@Slf4j
abstract class AbstractClientConnection implements Connection, ReceiveListener, HeartbeatListener {
    /**
     * Guards only setReceiveListener; onReceive reads the reference without it.
     */
    private final Object lock = new Object();

    /**
     * While this is null, received data is dropped silently.
     */
    private final AtomicReference<ReceiveListener> receiveListener = new AtomicReference<>(null);
    private final AtomicReference<HeartbeatListener> heartbeatListener = new AtomicReference<>(null);

    /**
     * Client attached to given connection.
     */
    @NonNull
    private final AbstractTcpClient<?> tcpClient;

    /**
     * {@link TcpConnection} associated with this connection.
     */
    @NonNull
    private final TcpConnection tcpConnection;

    // fields returned by the core

    @NonNull
    private final String coreId;

    @NonNull
    private final String coreVersion;

    @NonNull
    private final String coreApiVersion;

    /**
     * Initially sending messages should directly use {@link TcpConnection#send(Message)} object.
     * Once protocol is initialized, variable should be switched to <code>false</code> and sending
     * messages should be buffered.
     */
    private final AtomicBoolean directMode = new AtomicBoolean(true);

    /**
     * The core strings are the values AbstractTcpClient.onProtocolNegotiated passes to
     * obtainConnection.
     */
    AbstractClientConnection(@NonNull AbstractTcpClient<?> tcpClient, @NonNull TcpConnection tcpConnection,
                             @NonNull String coreId, @NonNull String coreVersion, @NonNull String coreApiVersion) {
        this.tcpClient = tcpClient;
        this.tcpConnection = tcpConnection;
        this.coreId = coreId;
        this.coreVersion = coreVersion;
        this.coreApiVersion = coreApiVersion;
    }

    @NonNull
    public String getConnectionId() {
        return tcpConnection.getConnectionId();
    }

    @Override
    public boolean send(JsonObject data) {
        // Failures from either path are logged and reported only as false, so callers must check
        // the return value.
        try {
            if (directMode.get()) {
                log.trace("DIRECTLY sending '{}' on connection '{}'", data.getClass().getSimpleName(), this);
                // The connection id header ties the message to this specific TcpConnection.
                tcpConnection.send(MessageBuilder.withPayload(data).setHeader(IpHeaders.CONNECTION_ID, getConnectionId()).build());
            } else {
                log.trace("Sending '{}' on connection '{}'", data.getClass().getSimpleName(), this);
                // After buffering is enabled, sending goes through the client rather than this
                // TcpConnection.
                tcpClient.send(data);
            }

            return true;
        } catch (Exception e) {
            log.warn("Exception occurred while sending data on connection '{}'", this, e);
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        return tcpConnection.isOpen();
    }

    @Override
    public void setReceiveListener(@Nullable ReceiveListener listener) {
        synchronized (lock) {
            this.receiveListener.set(listener);

            if (listener == null) {
                log.trace("Receive listener UNSET for connection '{}'", this);
            } else {
                log.trace("Receive listener SET for connection '{}'", this);
            }
        }
    }

    @Override
    public void onReceive(@NonNull JsonObject data) {
        // The listener is read once into a local, so a concurrent unset between the null check and
        // the call cannot cause a NullPointerException.
        ReceiveListener listener = this.receiveListener.get();
        if (listener != null) {
            listener.onReceive(data);
        }
    }

    @Override
    public void setHeartbeatListener(@Nullable HeartbeatListener listener) {
        // Unlike setReceiveListener, this is not done under the lock.
        this.heartbeatListener.set(listener);

        if (listener == null) {
            log.trace("Heartbeat listener UNSET for connection '{}'", this);
        } else {
            log.trace("Heartbeat listener SET for connection '{}'", this);
        }
    }

    @Override
    public void onHeartBeat() {
        log.trace("Received heartbeat for connection '{}'", this);

        // The same single read as in onReceive keeps a concurrent unset harmless.
        HeartbeatListener listener = this.heartbeatListener.get();
        if (listener != null) {
            listener.onHeartBeat();
        }
    }

    @Override
    public boolean close() {
        log.trace("Closing connection for connection '{}'", this);

        try {
            // Any exception from the underlying close is logged and returned as false instead of
            // propagating.
            tcpConnection.close();
            return true;
        } catch (Exception e) {
            log.warn("Exception occurred while closing connection '{}'", this, e);
            return false;
        }
    }

    /**
     * After impl-specific init has been performed on the connection, buffering mode should be enabled.
     */
    protected void enableBufferingMode() {
        log.trace("Enabling buffering mode for connection '{}'", this);
        // Nothing sets the flag back, so the switch to buffering is one-way for the life of the
        // connection.
        directMode.set(false);
    }

    @NonNull
    public String getCoreId() {
        return coreId;
    }

    @NonNull
    public String getCoreVersion() {
        return coreVersion;
    }

    @NonNull
    public String getCoreApiVersion() {
        return coreApiVersion;
    }
}
