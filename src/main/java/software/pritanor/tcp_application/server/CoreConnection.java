package software.pritanor.tcp_application.server;

import javax.annotation.Nullable;

import lombok.NonNull;

import software.pritanor.tcp_application.CloseListener;
import software.pritanor.tcp_application.Connection;
import software.pritanor.tcp_application.ProxyCliService;

/**
 * Represent connection between server and core, which has completed initial negotiation.
 *
 * Non-negotiated connections are not represented via this interface.
 */
public interface CoreConnection extends Connection, ProxyCliService {

    /**
     * Connection ID is unique identifier of the single TCP connection.
     * A new TCP connection from the same core has the same core ID but a different connection ID.
     *
     * @see #getCoreId()
     */
    @NonNull
    String getConnectionId();

    /**
     * Core ID is unique identifier associated with connected core.
     * It remains the same across TCP connections created by the same core.
     *
     * @see #getConnectionId()
     */
    @NonNull
    String getCoreId();

    /**
     * Returns core's version received during initial negotiation.
     *
     * @return core's version received during negotiation
     */
    @NonNull
    String getCoreVersion();

    /**
     * Returns core's protocol version (API version) received during initial negotiation.
     *
     * @return core's protocol version received during negotiation
     */
    @NonNull
    String getCoreApiVersion();

    /**
     * Returns client IP address.
     */
    @Nullable
    String getClientAddress();

    /**
     * Returns client port.
     */
    @Nullable
    Integer getClientPort();

    /**
     * Set event listener to be notified of situations when the connection is closed.
     * Only single listener is supported.
     * If another instance of listener is set previous instance is not notified anymore.
     *
     * @param listener listener to notify or null if previously set listener should be removed
     */
    void setCloseListener(@Nullable CloseListener listener);

}
