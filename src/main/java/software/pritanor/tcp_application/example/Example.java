/*
 * Runs one of two roles chosen on the command line: a server that accepts cores, or a core that
 * connects to such a server, both holding the same access key. Once a core negotiates, each side
 * sets listeners for messages, heartbeats and close; the core sends two messages and the server
 * answers each. The server then asks the core for a proxy CLI session to a device, and the core
 * answers by opening a second connection that carries the request id. Over that session the server
 * sets a terminal size, sends a command, prints what comes back and closes it two seconds on,
 * while the core echoes the bytes upper-cased in place of a real device.
 */
package software.pritanor.tcp_application.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp_application.CancellableScheduledTask;
import software.pritanor.tcp_application.client.ClientProxyCliConnection;
import software.pritanor.tcp_application.client.DravevanTcpClient;
import software.pritanor.tcp_application.client.ProtocolExchangeProvider;
import software.pritanor.tcp_application.client.ProxyTcpClient;
import software.pritanor.tcp_application.data.ConnectionType;
import software.pritanor.tcp_application.data.Credential;
import software.pritanor.tcp_application.data.ProtocolType;
import software.pritanor.tcp_application.data.ProxyCliCloseReason;
import software.pritanor.tcp_application.data.ProxyCliData;
import software.pritanor.tcp_application.server.AccessKeyProvider;
import software.pritanor.tcp_application.server.AccessKeyProviderException;
import software.pritanor.tcp_application.server.CoreConnection;
import software.pritanor.tcp_application.server.DravevanTcpServer;
import software.pritanor.tcp_application.server.ProtocolExchangeValidator;
import software.pritanor.tcp_application.server.ServerProxyCliConnection;

/**
 * A Dravevan server and a core that connects to it, each doing a caller's part:
 * {@code server PORT} or {@code core HOST PORT}.
 */
public final class Example {

    /**
     * Shared by both roles: the server's provider hands it out and its validator accepts it, and
     * the core presents it when it connects. As the negotiation tests show, a different encryption
     * key or validation string on either side makes negotiation fail.
     */
    private static final AccessKeyHolder ACCESS_KEY = new AccessKeyHolder("core-1", "example-communication-key", "example-validation-string");

    private Example() {}

    /**
     * Only exactly two arguments starting with "server" or exactly three starting with "core" are
     * accepted; anything else prints the usage and exits with status 2, and a port that is not a
     * number makes Integer.parseInt throw.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("server")) {
            server(Integer.parseInt(args[1]));
        } else if (args.length == 3 && args[0].equals("core")) {
            core(args[1], Integer.parseInt(args[2]));
        } else {
            System.err.println("usage: server PORT | core HOST PORT");
            System.exit(2);
        }
    }

    static void server(int port) throws Exception {
        // Refuses any core id but the key's own by throwing AccessKeyProviderException, which the
        // server treats as a refused negotiation.
        AccessKeyProvider accessKeyProvider = coreId -> {
            if (!ACCESS_KEY.getCoreId().equals(coreId)) {
                throw new AccessKeyProviderException();
            }
            return ACCESS_KEY;
        };
        // Accepts a core only by its id; protocol, request id and both versions are ignored, so
        // proxy CLI negotiations pass as well as the core's main one.
        ProtocolExchangeValidator validator = (protocol, id, coreId, version, apiVersion) -> ACCESS_KEY.getCoreId().equals(coreId);

        // the server is a bean of the context, so its event listeners hear the connections' events
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The arguments are the negotiation timeout and the socket timeout in milliseconds, in the
        // order the tests' startServer names them; the tests show a connection that stays silent
        // for the socket timeout is closed.
        context.registerBean(DravevanTcpServer.class, () -> new DravevanTcpServer(5000, 30_000, context, accessKeyProvider, validator));
        context.refresh();
        DravevanTcpServer server = context.getBean(DravevanTcpServer.class);
        // Set before the server starts listening, because a server with no core listener closes
        // each core it negotiates, as the negotiation tests show.
        server.setCoreConnectionNegotiationListener(Example::onCore);
        server.startTcpServer(port);
        System.out.println("server: listening on port " + port);
    }

    /**
     * Called once for each negotiated core; it wires that connection's listeners and then at once
     * asks the core for a proxy CLI session.
     */
    private static void onCore(CoreConnection core) {
        System.out.printf("server: core '%s' (version %s, API %s) connected from %s:%d%n",
                core.getCoreId(), core.getCoreVersion(), core.getCoreApiVersion(), core.getClientAddress(), core.getClientPort());
        core.setReceiveListener(data -> {
            System.out.println("server: received " + data);
            // Casts every received object to ExampleMessage and answers it; the core side only
            // prints what it receives, so each of its two messages gets exactly one answer and no
            // loop starts.
            core.send(new ExampleMessage("answer to '" + ((ExampleMessage) data).getText() + "'"));
        });
        core.setHeartbeatListener(() -> System.out.println("server: heartbeat from core"));
        core.setCloseListener(() -> System.out.println("server: core connection closed"));

        // The proxy configuration is passed as null; the core's request listener below prints the
        // other fields and never reads it. Success goes to onProxyCliSession, failure to the
        // second callback.
        core.openProxyCliConnection("switch-1.example", 22, ConnectionType.SSH, new Credential("admin", "example-password"), null,
                Example::onProxyCliSession, () -> System.out.println("server: proxy CLI session failed"));
    }

    /**
     * Drives one open session from the server side; because the core echoes upper-cased, the text
     * printed back is the command in capitals.
     */
    private static void onProxyCliSession(ServerProxyCliConnection session) {
        System.out.println("server: proxy CLI session opened");
        // Uses print rather than println because the echoed bytes already end with the command's
        // newline.
        session.setReceiveListener(data ->
                System.out.print("server: session returned " + new String(((ProxyCliData) data).getData(), StandardCharsets.UTF_8)));
        session.setCloseListener(reason -> System.out.println("server: proxy CLI session closed"));
        // Reaches the core's terminal resize listener as width then height, so the core prints a
        // size of 80x24.
        session.setTerminalWindowSize(80, 24);
        session.send("show version\n".getBytes(StandardCharsets.UTF_8));
        // Closing with a reason from the server hands that reason to the core's close listener,
        // while the server's own listener gets null, as the proxy CLI tests show.
        new CancellableScheduledTask(() -> session.close(ProxyCliCloseReason.PIPE_CLOSED), 2, TimeUnit.SECONDS);
    }

    /**
     * The core needs only an empty refreshed context and a small scheduler; the same context,
     * scheduler and version provider serve the main client and every proxy client made below.
     */
    static void core(String host, int port) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.refresh();
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(2);
        scheduler.initialize();
        ProtocolExchangeProvider versions = new ProtocolExchangeProvider(ProtocolType.CLASSIC, "1.0.0", "1", false);

        // The first two arguments are the heartbeat interval and the socket timeout, matching the
        // tests' client helper; heartbeats every 5 s keep the connection well inside the server's
        // 30 s timeout, whereas the idle test shows a server closing a core whose heartbeats come
        // too rarely.
        DravevanTcpClient client = new DravevanTcpClient(5000, 30_000, 5000, context, scheduler, versions);
        client.setNegotiatedListener(connection -> {
            System.out.printf("core: negotiated connection %s as core '%s' (version %s, API %s)%n",
                    connection.getConnectionId(), connection.getCoreId(), connection.getCoreVersion(), connection.getCoreApiVersion());
            connection.setReceiveListener(data -> System.out.println("core: received " + data));
            connection.setHeartbeatListener(() -> System.out.println("core: heartbeat from server"));
            connection.setCloseListener(() -> System.out.println("core: connection closed"));
            // Both messages go out from the negotiation listener, and the tests show messages on
            // one connection arrive in the order sent, even before the server sets its receive
            // listener.
            connection.send(new ExampleMessage("hello"));
            connection.send(new ExampleMessage("how are you?"));
        });
        // Each request gets its own ProxyTcpClient that connects back to the same server, not to
        // the device; the device address, port, type and credential are only printed.
        client.setProxyRequestListener((requestID, devicePort, address, type, credential, proxyConfig) -> {
            System.out.printf("core: proxy CLI request %s for %s %s:%d as '%s'%n", requestID, type, address, devicePort, credential.getUsername());
            ProxyTcpClient proxyClient = new ProxyTcpClient(5000, 30_000, 5000, context, scheduler, versions);
            proxyClient.setSuccessfulNegotiationListener(session -> {
                session.setTerminalWindowResizeListener((cols, rows) -> System.out.printf("core: terminal size %dx%d%n", cols, rows));
                // A null reason means the core closed the session itself: the server's
                // acknowledgement is taken in and not reported as a reason.
                session.setCloseListener(reason -> System.out.println("core: proxy CLI session closed: " + (reason == null ? "by the core" : reason.getReason())));
                // Runs the echo on its own thread, because reading the session's input stream
                // blocks and the negotiation listener must return.
                new Thread(() -> echoUpperCased(session)).start();
            });
            proxyClient.setFailedNegotiationListener(() -> System.out.println("core: proxy CLI session refused"));
            // The request id ties this connection to the server's pending request; the tests show
            // a connection whose request was already cancelled is closed with NO_INTERESTED_ERROR.
            proxyClient.connect(requestID, host, port, ACCESS_KEY);
            return true;
        });
        // After a close from either side the client connects again by itself, as the connection
        // tests show.
        client.connect(host, port, ACCESS_KEY);
    }

    /**
     * Stands in for the device: echoes what the session reads, upper-cased, a line at a time.
     */
    private static void echoUpperCased(ClientProxyCliConnection session) {
        InputStream in = session.getInputStream();
        OutputStream out = session.getOutputStream();
        try {
            int b;
            // Reads a byte at a time until the stream ends with -1; OutputStream.write keeps only
            // the low eight bits of the upper-cased value.
            while ((b = in.read()) >= 0) {
                out.write(Character.toUpperCase(b));
                if (b == '\n') {
                    // Flushes at each newline so a finished line leaves the core as it completes,
                    // and the server receives it as ProxyCliData.
                    out.flush();
                }
            }
        } catch (IOException e) {
            // An I/O error ends the echo and is printed; the thread then exits.
            System.out.println("core: session ended: " + e);
        }
    }
}
