/*
 * Checked exception an AccessKeyProvider throws when it cannot supply an access key holder.
 */
package software.pritanor.tcp_application.server;

public class AccessKeyProviderException extends Exception {

    public AccessKeyProviderException() {
    }

    public AccessKeyProviderException(String message) {
        super(message);
    }
}
