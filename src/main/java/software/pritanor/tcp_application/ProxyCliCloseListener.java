/*
 * Callback run when a proxy CLI session closes; the reason may be null.
 */
package software.pritanor.tcp_application;

import javax.annotation.Nullable;

import software.pritanor.tcp_application.data.ProxyCliCloseReason;

public interface ProxyCliCloseListener {
    void onClose(@Nullable ProxyCliCloseReason reason);
}
