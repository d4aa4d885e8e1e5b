package software.pritanor.tcp_application.client;

import javax.annotation.Nullable;

import lombok.NonNull;

import software.pritanor.tcp_application.CloseListener;
import software.pritanor.tcp_application.Connection;

/**
 * A negotiated connection to a core. The core id and both versions are the values passed when the
 * connection was built after negotiation.
 */
public interface DravevanConnection extends Connection {

    @NonNull
    String getConnectionId();

    @NonNull
    String getCoreId();

    @NonNull
    String getCoreVersion();

    @NonNull
    String getCoreApiVersion();

    /**
     * Register close listener for this connection.
     * When set, the close listener is notified, when this connection is closed.
     * It is safe to change listener, when listener is set, it is always notified about close event.
     *
     * @param closeListener listener to set or 'null' to unset
     */
    void setCloseListener(@Nullable CloseListener closeListener);
}
