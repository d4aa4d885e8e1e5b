/*
 * Fixed codes and messages for closing a proxy CLI session: 0 acknowledges, the 10000 range covers
 * failures reaching or logging in to the device, the 40000 range covers server-side refusals, and
 * 60000 means the pipe closed.
 */
package software.pritanor.tcp_application.data;

public enum ProxyCliCloseReason {
    ACK(0, "Acknowledgment"),
    PROTOCOL_ERROR(10000, "Error when connecting to device."),
    PROTOCOL_CONNECTION_ERROR(10001, "Could not reach device."),
    PROTOCOL_CREDENTIAL_ERROR(10002, "Could not login to device."),
    PROTOCOL_UNKNOWN_HOST_ERROR(10003, "Unknown host."),
    NO_INTERESTED_ERROR(40001, "Server no longer interested."),
    FEATURE_NOT_ENABLED(40002, "Feature is not enabled."),
    PIPE_CLOSED(60000, "Pipe closed.");

    private final int code;

    private final String reason;

    ProxyCliCloseReason(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
