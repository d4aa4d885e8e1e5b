package software.pritanor.tcp_application;

import lombok.NonNull;

import software.pritanor.tcp.JsonObject;

public interface ReceiveListener {
    /**
     * Called with each received message. data is never null.
     */
    void onReceive(@NonNull JsonObject data);
}
