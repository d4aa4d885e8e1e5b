// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server;

/**
 * The server could not start listening.
 */
public class TcpServerException extends Exception {

    public TcpServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
