// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.security;

import java.util.UUID;

/**
 * Adds a random nonce to a validation string before it is encrypted, and drops it again after
 * decryption, so the same string never gives the same cipher input twice.
 */
public final class ValidationStringUtils {

    private static final char SEPARATOR = '#';

    private ValidationStringUtils() {}

    public static String appendSuffix(String validationString) {
        return validationString + SEPARATOR + UUID.randomUUID();
    }

    /**
     * Drops the last separator and what follows it; a string without one is returned as it is.
     */
    public static String removeSuffix(String validationString) {
        int index = validationString.lastIndexOf(SEPARATOR);
        return index < 0 ? validationString : validationString.substring(0, index);
    }
}
