/*
 * Callback given a new terminal size as a column count and a row count.
 */
package software.pritanor.tcp_application.client.listener;

public interface TerminalWindowResizeListener {

    void onResize(int cols, int rows);

}
