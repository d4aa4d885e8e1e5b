/*
 * Base class for connection events raised during negotiation. getInterceptor takes the event
 * source, which must be a TcpConnectionInterceptor or the cast fails. It then follows
 * getListener() links and stops at the first interceptor whose listener is not itself an
 * interceptor.
 */
package software.pritanor.tcp_application;

import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptor;

public abstract class AbstractNegotiationEventMixin extends TcpConnectionEvent {
    public AbstractNegotiationEventMixin(TcpConnection source, String connectionFactoryName) {
        super(source, connectionFactoryName);
    }

    /**
     * Walk the listener chain down to the innermost TcpConnectionInterceptor
     */
    public TcpConnectionInterceptor getInterceptor() {
        TcpConnectionInterceptor outerListener = (TcpConnectionInterceptor) super.getSource();

        // For example, source A whose listener is interceptor B, whose listener is a plain
        // handler, yields B.
        while(outerListener.getListener() instanceof TcpConnectionInterceptor) {
            TcpConnectionInterceptor nextListener = (TcpConnectionInterceptor) outerListener.getListener();

            if(nextListener == null)
                break;
            outerListener = nextListener;
        }

        return outerListener;
    }
}
