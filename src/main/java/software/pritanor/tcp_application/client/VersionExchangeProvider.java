package software.pritanor.tcp_application.client;

import lombok.NonNull;

/**
 * Both clients pass this to ProtocolExchangeProvider. Both version getters must return non-null
 * values.
 */
public interface VersionExchangeProvider {
    @NonNull
    String getCoreVersion();

    @NonNull
    String getCoreApiVersion();

    /**
     * Whether to disable device-cli communication through this core.
     * If disabled, any device-cli communication, local or remote, should be disabled
     */
    boolean isDeviceCliDisabled();
}
