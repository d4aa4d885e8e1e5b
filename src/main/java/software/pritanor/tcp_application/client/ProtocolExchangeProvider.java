/*
 * Immutable holder for the protocol type, core version, core API version and device-CLI flag that
 * the negotiation interceptor writes into its request and events. Lombok getters provide the
 * VersionExchangeProvider accessors, including isDeviceCliDisabled for the boolean. The two static
 * factories copy the version values and flag from another VersionExchangeProvider and fix the
 * protocol to CLASSIC or PROXY_CLI.
 */
package software.pritanor.tcp_application.client;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import software.pritanor.tcp_application.data.ProtocolType;

@Getter
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class ProtocolExchangeProvider implements VersionExchangeProvider {

    @NonNull
    private final ProtocolType protocol;

    @NonNull
    private final String coreVersion;

    @NonNull
    private final String coreApiVersion;

    /**
     * The value is copied into the negotiation request as deviceCliDisabled.
     */
    private final boolean deviceCliDisabled;

    public static ProtocolExchangeProvider classic(@NonNull VersionExchangeProvider versionExchangeProvider) {
        return new ProtocolExchangeProvider(ProtocolType.CLASSIC, versionExchangeProvider.getCoreVersion(), versionExchangeProvider.getCoreApiVersion(), versionExchangeProvider.isDeviceCliDisabled());
    }

    public static ProtocolExchangeProvider proxyCli(@NonNull VersionExchangeProvider versionExchangeProvider) {
        return new ProtocolExchangeProvider(ProtocolType.PROXY_CLI, versionExchangeProvider.getCoreVersion(), versionExchangeProvider.getCoreApiVersion(), versionExchangeProvider.isDeviceCliDisabled());
    }

    public ProtocolExchangeProvider(@NonNull final ProtocolType protocol, @NonNull final String coreVersion, @NonNull final String coreApiVersion, final boolean deviceCliDisabled) {
        this.protocol = protocol;
        this.coreVersion = coreVersion;
        this.coreApiVersion = coreApiVersion;
        this.deviceCliDisabled = deviceCliDisabled;
    }
}
