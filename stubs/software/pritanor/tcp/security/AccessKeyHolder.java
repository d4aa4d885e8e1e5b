// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.security;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * A core's id, its communication encryption key and its validation string.
 */
@Getter
@AllArgsConstructor
public final class AccessKeyHolder {

    @NonNull
    private final String coreId;

    @NonNull
    private final String communicationEncryptionKey;

    @NonNull
    private final String validationString;
}
