/*
 * The two transports a proxy CLI request can name for reaching a device.
 */
package software.pritanor.tcp_application.data;

public enum ConnectionType {

    SSH, TELNET
}
