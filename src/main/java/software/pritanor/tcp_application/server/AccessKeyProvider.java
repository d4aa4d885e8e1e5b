package software.pritanor.tcp_application.server;

import lombok.NonNull;

import software.pritanor.tcp.security.AccessKeyHolder;

/**
 * Implement this interface to provide {@link AccessKeyHolder} instance corresponding to given coreId.
 * If operation fails {@link AccessKeyProviderException} should be thrown otherwise non-null access key holder should be returned.
 */
public interface AccessKeyProvider {

    /**
     * Provide {@link AccessKeyHolder} instance for given coreId.
     *
     * @param coreId ID of connecting core
     * @return non-null access key holder instance
     * @throws AccessKeyProviderException in case of failure
     */
    @NonNull
    AccessKeyHolder provideAccessKey(@NonNull String coreId) throws AccessKeyProviderException;

}
