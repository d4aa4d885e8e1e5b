/*
 * Protocol choices a negotiation request can name: classic or proxy CLI.
 */
package software.pritanor.tcp_application.data;

public enum ProtocolType {

    CLASSIC, PROXY_CLI
}
