/*
 * Callback run each time a heartbeat arrives on a connection.
 */
package software.pritanor.tcp_application;

public interface HeartbeatListener {
    void onHeartBeat();
}
