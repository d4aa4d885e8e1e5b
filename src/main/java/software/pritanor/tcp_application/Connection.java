/*
 * A message connection: JSON sending, closing, state checks, and optional receive and heartbeat
 * listeners.
 */
package software.pritanor.tcp_application;

import javax.annotation.Nullable;

import software.pritanor.tcp.JsonObject;

public interface Connection {
    boolean send(JsonObject data);

    boolean close();

    boolean isOpen();

    void setReceiveListener(@Nullable ReceiveListener listener);

    void setHeartbeatListener(@Nullable HeartbeatListener listener);
}
