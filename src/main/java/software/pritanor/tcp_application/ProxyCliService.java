/*
 * Opens proxy CLI connections to a host and port with a given connection type and credential,
 * optionally through a proxy config. The result is returned at once as a cancellable request. The
 * outcome is reported later to either the negotiated listener or the failure listener.
 */
package software.pritanor.tcp_application;

import javax.annotation.Nullable;

import lombok.NonNull;

import software.pritanor.tcp_application.data.ConnectionType;
import software.pritanor.tcp_application.data.Credential;
import software.pritanor.tcp_application.data.NetxmsProxyConfig;
import software.pritanor.tcp_application.server.CancellableProxyCliRequest;
import software.pritanor.tcp_application.server.listener.ProxyCliConnectionFailureListener;
import software.pritanor.tcp_application.server.listener.ProxyCliConnectionNegotiatedListener;

public interface ProxyCliService {
    @NonNull
    CancellableProxyCliRequest openProxyCliConnection(
            @NonNull String host,
            int port,
            @NonNull ConnectionType connectionType,
            @NonNull Credential credential,
            @Nullable NetxmsProxyConfig proxyConfig,
            @NonNull ProxyCliConnectionNegotiatedListener negotiatedListener,
            @NonNull ProxyCliConnectionFailureListener failureListener);

    boolean isProxyCliEnabled();
}
