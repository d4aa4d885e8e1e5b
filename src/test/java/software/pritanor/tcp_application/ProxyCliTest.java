/*
 * Tests proxy CLI sessions end to end over loopback: a server-side request reaches the core
 * through its main connection, and the core answers with a proxy client that negotiates a session
 * for that request id. The test's queues collect the requests, both sides of each session, close
 * reasons and failures on either side. coreConnection and answer play the core, open plays the
 * server, and the tests cover data and terminal size, closes from each side with their reasons,
 * refusals, timeouts and a cancelled request.
 */
package software.pritanor.tcp_application;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import software.pritanor.tcp_application.client.ClientProxyCliConnection;
import software.pritanor.tcp_application.client.DravevanTcpClient;
import software.pritanor.tcp_application.client.ProxyTcpClient;
import software.pritanor.tcp_application.data.ConnectionType;
import software.pritanor.tcp_application.data.Credential;
import software.pritanor.tcp_application.data.NetxmsProxyConfig;
import software.pritanor.tcp_application.data.ProtocolType;
import software.pritanor.tcp_application.data.ProxyCliCloseReason;
import software.pritanor.tcp_application.data.ProxyCliData;
import software.pritanor.tcp_application.server.CancellableProxyCliRequest;
import software.pritanor.tcp_application.server.CoreConnection;
import software.pritanor.tcp_application.server.ServerProxyCliConnection;

/**
 * Proxy CLI requests, sessions and refusals.
 */
class ProxyCliTest extends LoopbackTestSupport {

    /**
     * Equal by value through the generated equals, so the copies the core receives compare equal
     * to these.
     */
    static final Credential CREDENTIAL = new Credential("admin", "secret");
    static final NetxmsProxyConfig PROXY_CONFIG = new NetxmsProxyConfig("proxy.example", 4701);

    final LinkedBlockingQueue<List<Object>> requests = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<ServerProxyCliConnection> atServer = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> serverFailures = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<ClientProxyCliConnection> atCore = new LinkedBlockingQueue<>();
    /**
     * Close reasons can be null and a blocking queue rejects null, so each is wrapped in an
     * Optional.
     */
    final LinkedBlockingQueue<Optional<ProxyCliCloseReason>> closedAtCore = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> coreFailures = new LinkedBlockingQueue<>();

    /**
     * A negotiated core connection; its core answers each proxy CLI request when answer is true.
     */
    CoreConnection coreConnection(boolean answer, boolean deviceCliDisabled) throws Exception {
        // The listener is replaced on each call, so a test can make several cores and get each one
        // from its own queue.
        var cores = new LinkedBlockingQueue<CoreConnection>();
        server.setCoreConnectionNegotiationListener(cores::add);
        DravevanTcpClient client = client(10_000, 10_000, deviceCliDisabled);
        client.setProxyRequestListener((requestID, devicePort, address, type, credential, proxyConfig) -> {
            // Arrays.asList rather than List.of because List.of rejects null elements.
            requests.add(Arrays.asList(requestID, devicePort, address, type, credential, proxyConfig));
            if (answer) {
                answer(requestID);
            }
            return true;
        });
        client.connect("127.0.0.1", port, ACCESS_KEY);
        return await(cores);
    }

    /**
     * Plays the core's side of one request: a new proxy client connects back to the server with
     * the request id and reports its session, close reason or failure.
     */
    void answer(String requestID) {
        ProxyTcpClient proxyClient = proxyClient(10_000);
        proxyClient.setSuccessfulNegotiationListener(connection -> {
            connection.setCloseListener(reason -> closedAtCore.add(Optional.ofNullable(reason)));
            atCore.add(connection);
        });
        proxyClient.setFailedNegotiationListener(() -> coreFailures.add("failed"));
        proxyClient.connect(requestID, "127.0.0.1", port, ACCESS_KEY);
    }

    CancellableProxyCliRequest open(CoreConnection core) {
        return core.openProxyCliConnection("device.example", 2222, ConnectionType.SSH, CREDENTIAL, PROXY_CONFIG,
                atServer::add, () -> serverFailures.add("failed"));
    }

    @Test
    void proxyCliRequestReachesTheCore() throws Exception {
        startServer();
        open(coreConnection(false, false));

        List<Object> request = await(requests);
        // Throws if the request id is not a UUID.
        UUID.fromString((String) request.get(0));
        assertEquals(List.of(2222, "device.example", ConnectionType.SSH, CREDENTIAL, PROXY_CONFIG), request.subList(1, 6));
    }

    @Test
    void proxyCliSessionCarriesBytesAndTerminalSizeAndCloses() throws Exception {
        startServer();
        open(coreConnection(true, false));
        ServerProxyCliConnection serverSide = await(atServer);
        ClientProxyCliConnection coreSide = await(atCore);
        var fromCore = new LinkedBlockingQueue<Object>();
        serverSide.setReceiveListener(fromCore::add);
        var closedAtServer = new LinkedBlockingQueue<Optional<ProxyCliCloseReason>>();
        serverSide.setCloseListener(reason -> closedAtServer.add(Optional.ofNullable(reason)));
        var resizes = new LinkedBlockingQueue<List<Integer>>();
        coreSide.setTerminalWindowResizeListener((cols, rows) -> resizes.add(List.of(cols, rows)));

        assertTrue(serverSide.send("show version\n".getBytes(UTF_8)));
        // Thirteen bytes is the whole command, twelve characters plus the newline.
        assertEquals("show version\n", new String(coreSide.getInputStream().readNBytes(13), UTF_8));
        // Bytes written and flushed through the stream and bytes sent directly both reach the
        // server as ProxyCliData, in the order they left.
        coreSide.getOutputStream().write("Version 1".getBytes(UTF_8));
        coreSide.getOutputStream().flush();
        assertTrue(coreSide.send(">".getBytes(UTF_8)));
        assertArrayEquals("Version 1".getBytes(UTF_8), ((ProxyCliData) await(fromCore)).getData());
        assertArrayEquals(">".getBytes(UTF_8), ((ProxyCliData) await(fromCore)).getData());
        serverSide.setTerminalWindowSize(120, 40);
        assertEquals(List.of(120, 40), await(resizes));

        // A close from the server gives its reason to the core, while the server's own listener
        // gets null.
        assertTrue(serverSide.close(ProxyCliCloseReason.PIPE_CLOSED));
        assertEquals(Optional.of(ProxyCliCloseReason.PIPE_CLOSED), await(closedAtCore));
        assertEquals(Optional.empty(), await(closedAtServer));
        // the proxy client has shut down: it does not connect again
        Thread.sleep(1500);
        assertTrue(atCore.isEmpty());
    }

    @Test
    void proxyCliRequestFailsWhenDeviceCliIsDisabledOrNobodyAnswers() throws Exception {
        startServer(1000, 10_000, coreId -> ACCESS_KEY, (p, i, c, v, a) -> true);
        // A core that disables the device CLI negotiates with proxy CLI off.
        CoreConnection disabled = coreConnection(false, true);
        assertFalse(disabled.isProxyCliEnabled());
        // The failure callback has already run when open returns, since poll does not wait; cancel
        // returns false because nothing is left pending, and the core is never asked.
        assertFalse(open(disabled).cancel());
        assertEquals("failed", serverFailures.poll());
        assertTrue(requests.isEmpty());

        // A core that gets the request but never answers: the server reports a failure once the
        // request times out, here with the server started with 1000 ms.
        open(coreConnection(false, false));
        await(requests);
        await(serverFailures);
    }

    @Test
    void cancelledRequestCallsNoListenerAndItsLateConnectionIsClosed() throws Exception {
        startServer(1000, 10_000, coreId -> ACCESS_KEY, (p, i, c, v, a) -> true);
        CancellableProxyCliRequest request = open(coreConnection(false, false));
        String requestID = (String) await(requests).get(0);

        // Cancelling a pending request returns true; the core's late answer is then closed with
        // NO_INTERESTED_ERROR.
        assertTrue(request.cancel());
        answer(requestID);

        assertEquals(Optional.of(ProxyCliCloseReason.NO_INTERESTED_ERROR), await(closedAtCore));
        // past the request's timeout too
        Thread.sleep(1200);
        assertTrue(atServer.isEmpty());
        assertTrue(serverFailures.isEmpty());
    }

    @Test
    void proxyNegotiationRefusedByTheValidatorFailsBothSides() throws Exception {
        // Only CLASSIC negotiations pass, so the core's main connection works while its proxy
        // connection is refused.
        startServer(3000, 10_000, coreId -> ACCESS_KEY, (protocol, i, c, v, a) -> protocol == ProtocolType.CLASSIC);
        open(coreConnection(true, false));

        // The refusal reaches both the server's failure callback and the proxy client's failed
        // listener, and no session opens.
        await(serverFailures);
        await(coreFailures);
        assertTrue(atServer.isEmpty());
    }

    @Test
    void closeFromTheCoreIsAcknowledgedAndReachesTheServerWithItsReason() throws Exception {
        startServer();
        open(coreConnection(true, false));
        ServerProxyCliConnection serverSide = await(atServer);
        ClientProxyCliConnection coreSide = await(atCore);
        var closedAtServer = new LinkedBlockingQueue<Optional<ProxyCliCloseReason>>();
        serverSide.setCloseListener(reason -> closedAtServer.add(Optional.ofNullable(reason)));
        // Proxy CLI connections take no heartbeat listener.
        assertThrows(UnsupportedOperationException.class, () -> coreSide.setHeartbeatListener(() -> { }));

        // A close from the core carries its reason to the server's close listener.
        assertTrue(coreSide.close(ProxyCliCloseReason.PROTOCOL_CONNECTION_ERROR));

        assertEquals(Optional.of(ProxyCliCloseReason.PROTOCOL_CONNECTION_ERROR), await(closedAtServer));
        // the server's ACK is taken in, not reported as a reason
        assertEquals(Optional.empty(), await(closedAtCore));
    }
}
