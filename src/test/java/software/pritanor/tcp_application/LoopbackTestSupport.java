/*
 * Gives each test a fresh client context and a four-thread scheduler, and builds servers and
 * clients the way a caller of the library would. startServer makes a server in its own context on
 * a free loopback port, and the client helpers build main and proxy clients that all report the
 * same versions. Everything that must be closed is recorded in cleanups when created, and closeAll
 * undoes it in reverse order before the scheduler and client context go. The key, the versions and
 * await are used by the test classes for both setup and assertions.
 */
package software.pritanor.tcp_application;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp_application.client.DravevanTcpClient;
import software.pritanor.tcp_application.client.ProxyTcpClient;
import software.pritanor.tcp_application.client.VersionExchangeProvider;
import software.pritanor.tcp_application.server.AccessKeyProvider;
import software.pritanor.tcp_application.server.DravevanTcpServer;
import software.pritanor.tcp_application.server.ProtocolExchangeValidator;

/**
 * A server registered as a bean of its own context and cores connecting to it over loopback, as
 * a caller of the library joins them; all of it closed after each test.
 */
abstract class LoopbackTestSupport {

    /**
     * The one key every test core connects with; the default server provider returns it for any
     * core id.
     */
    static final AccessKeyHolder ACCESS_KEY = new AccessKeyHolder("core-1", "communication-key", "validation-string");

    /**
     * Filled in the order things are opened; closeAll runs it backwards.
     */
    final List<AutoCloseable> cleanups = new ArrayList<>();
    AnnotationConfigApplicationContext clientContext;
    ThreadPoolTaskScheduler scheduler;
    DravevanTcpServer server;
    int port;

    @BeforeEach
    void startClientSide() {
        clientContext = new AnnotationConfigApplicationContext();
        clientContext.refresh();
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(4);
        scheduler.initialize();
    }

    @AfterEach
    void closeAll() throws Exception {
        // Reversing closes the last opened first: clients made after the server shut down before
        // it, and a server is stopped before its context closes, since the stop is added after the
        // context.
        Collections.reverse(cleanups);
        for (AutoCloseable cleanup : cleanups) {
            cleanup.close();
        }
        scheduler.shutdown();
        clientContext.close();
    }

    DravevanTcpServer startServer() throws Exception {
        return startServer(3000, 10_000, coreId -> ACCESS_KEY, (protocol, id, coreId, version, apiVersion) -> true);
    }

    /**
     * The two numbers are the negotiation timeout and the socket timeout in milliseconds; each
     * call replaces server and port, while earlier servers stay in cleanups until the test ends.
     */
    DravevanTcpServer startServer(int negotiationTimeout, int soTimeout, AccessKeyProvider accessKeyProvider,
                                  ProtocolExchangeValidator validator) throws Exception {
        AnnotationConfigApplicationContext serverContext = new AnnotationConfigApplicationContext();
        // Registered by supplier before refresh, so getBean returns this one instance.
        serverContext.registerBean(DravevanTcpServer.class,
                () -> new DravevanTcpServer(negotiationTimeout, soTimeout, serverContext, accessKeyProvider, validator));
        serverContext.refresh();
        server = serverContext.getBean(DravevanTcpServer.class);
        port = freePort();
        server.startTcpServer(port);
        cleanups.add(serverContext::close);
        cleanups.add(server::stop);
        return server;
    }

    /**
     * The first two arguments are the heartbeat interval and the socket timeout; the third is
     * fixed at 1000 for every test client.
     */
    DravevanTcpClient client(int keepAliveInterval, int soTimeout, boolean deviceCliDisabled) {
        DravevanTcpClient client = new DravevanTcpClient(keepAliveInterval, soTimeout, 1000, clientContext, scheduler, versions(deviceCliDisabled));
        cleanups.add(client::shutdown);
        return client;
    }

    DravevanTcpClient client() {
        return client(10_000, 10_000, false);
    }

    ProxyTcpClient proxyClient(int soTimeout) {
        // A proxy client with a fixed heartbeat interval of 10 s; the tests vary only its socket
        // timeout, which NegotiationTest lowers to make the core give up on a slow answer.
        ProxyTcpClient client = new ProxyTcpClient(10_000, soTimeout, 1000, clientContext, scheduler, versions(false));
        cleanups.add(client::shutdown);
        return client;
    }

    /**
     * Every test core reports version 2.1 and API version 7; the negotiation tests assert exactly
     * these values on both sides.
     */
    static VersionExchangeProvider versions(boolean deviceCliDisabled) {
        return new VersionExchangeProvider() {
            public String getCoreVersion() {
                return "2.1";
            }

            public String getCoreApiVersion() {
                return "7";
            }

            public boolean isDeviceCliDisabled() {
                return deviceCliDisabled;
            }
        };
    }

    /**
     * A test message.
     */
    record Text(String text) implements JsonObject {
    }

    /**
     * Binding port 0 lets the system choose a free port, which is read and released before the
     * server binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to ten seconds and fails with a message if nothing came; the queues never hold
     * null, so null only means a timeout.
     */
    static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(10, SECONDS);
        assertNotNull(value, "nothing arrived in time");
        return value;
    }
}
