/*
 * Spring connection event for a server connection whose protocol negotiation failed. It carries a
 * reason and, only for exchange errors, the peer id and protocol. Callers can build it only
 * through the three static factories, each of which fixes one reason and decides whether id and
 * protocol are filled.
 */
package software.pritanor.tcp_application.server.event;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;

import software.pritanor.tcp_application.data.ProtocolType;

@Getter
public final class ServerProtocolFailedEvent extends TcpConnectionEvent {

    /**
     * Null for timeout and initial-message failures; set only by exchangeError.
     */
    private final String id;

    private final ProtocolType protocol;

    private final ProtocolFailedReason reason;

    /**
     * Private so that the pairing of reason with null or non-null id and protocol stays as the
     * factories define it.
     */
    private ServerProtocolFailedEvent(TcpConnection connection,
                                      String connectionFactoryName,
                                      @Nullable String id,
                                      @Nullable ProtocolType protocol,
                                      @NonNull ProtocolFailedReason reason) {
        super(connection, connectionFactoryName);
        this.id = id;
        this.protocol = protocol;
        this.reason = reason;
    }

    /**
     * Neither id nor protocol is recorded for a timeout.
     */
    public static ServerProtocolFailedEvent timeout(TcpConnection connection, String connectionFactoryName) {
        return new ServerProtocolFailedEvent(connection, connectionFactoryName, null, null, ProtocolFailedReason.TIME_OUT_ERROR);
    }

    public static ServerProtocolFailedEvent initialMessageError(TcpConnection connection, String connectionFactoryName) {
        return new ServerProtocolFailedEvent(connection, connectionFactoryName, null, null, ProtocolFailedReason.INITIAL_MESSAGE_ERROR);
    }

    /**
     * The only factory that fills id and protocol, and it rejects null for either through Lombok's
     * generated check.
     */
    public static ServerProtocolFailedEvent exchangeError(TcpConnection connection, String connectionFactoryName, @NonNull String id, @NonNull ProtocolType protocol) {
        return new ServerProtocolFailedEvent(connection, connectionFactoryName, id, protocol, ProtocolFailedReason.EXCHANGE_ERROR);
    }

    /**
     * Exactly one constant per static factory, and each factory always assigns the same one.
     */
    public enum ProtocolFailedReason {

        INITIAL_MESSAGE_ERROR,

        EXCHANGE_ERROR,

        TIME_OUT_ERROR

    }
}
