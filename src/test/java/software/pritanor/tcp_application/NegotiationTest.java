/*
 * Tests the initial negotiation between a core and the server, mostly with proxy clients whose
 * outcome is recorded as "negotiated" or "failed". The server side is checked with refusing
 * validators and access key providers, raw sockets that send nothing, the wrong first message or a
 * broken request, and a server without a core listener. The core side is checked against a server
 * socket the test plays itself, which answers wrongly or too late. Each refusal must produce
 * exactly one "failed" outcome.
 */
package software.pritanor.tcp_application;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import software.pritanor.crypto.StringCryptorFactory;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp.server.connection.serializer.ServerJsonSerializer;
import software.pritanor.tcp_application.client.DravevanConnection;
import software.pritanor.tcp_application.client.DravevanTcpClient;
import software.pritanor.tcp_application.client.ProxyTcpClient;
import software.pritanor.tcp_application.data.InitialNegotiationRequest;
import software.pritanor.tcp_application.data.InitialNegotiationResponse;
import software.pritanor.tcp_application.data.ProtocolType;
import software.pritanor.tcp_application.server.AccessKeyProvider;
import software.pritanor.tcp_application.server.AccessKeyProviderException;
import software.pritanor.tcp_application.server.CoreConnection;

/**
 * The initial negotiation, and its refusals on either side.
 */
class NegotiationTest extends LoopbackTestSupport {

    /**
     * A complete newline-terminated heartbeat message in the wire format: type plus data. It is a
     * valid message but not a negotiation request.
     */
    static final String NOT_A_REQUEST = "{\"type\":\"software.pritanor.tcp.Heartbeat\",\"data\":{}}\n";

    /**
     * Shared by every proxy client built with proxyClientReporting in one test, so a later check
     * that it is empty catches any extra outcome.
     */
    final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

    ProxyTcpClient proxyClientReporting(int soTimeout) {
        ProxyTcpClient client = proxyClient(soTimeout);
        client.setSuccessfulNegotiationListener(connection -> outcomes.add("negotiated"));
        client.setFailedNegotiationListener(() -> outcomes.add("failed"));
        return client;
    }

    @Test
    void coreNegotiatesWithTheServer() throws Exception {
        var cores = new LinkedBlockingQueue<CoreConnection>();
        startServer().setCoreConnectionNegotiationListener(cores::add);
        var dravevans = new LinkedBlockingQueue<DravevanConnection>();
        DravevanTcpClient client = client();
        client.setNegotiatedListener(dravevans::add);

        client.connect("127.0.0.1", port, ACCESS_KEY);

        CoreConnection core = await(cores);
        DravevanConnection dravevan = await(dravevans);
        // These values come from the test key and versions(false): core id core-1, version 2.1,
        // API 7, loopback address, and proxy CLI enabled because the device CLI is not disabled.
        assertEquals(List.of("core-1", "2.1", "7", "127.0.0.1", true),
                List.of(core.getCoreId(), core.getCoreVersion(), core.getCoreApiVersion(), core.getClientAddress(), core.isProxyCliEnabled()));
        // the core's local port is the third part of its connection id
        assertEquals(String.valueOf(core.getClientPort()), dravevan.getConnectionId().split(":")[2]);
        assertEquals(List.of("core-1", "2.1", "7"), List.of(dravevan.getCoreId(), dravevan.getCoreVersion(), dravevan.getCoreApiVersion()));
        assertTrue(core.isOpen() && dravevan.isOpen());
    }

    @Test
    void negotiationRefusedByTheValidatorFailsTheCore() throws Exception {
        var asked = new LinkedBlockingQueue<List<Object>>();
        // List.add returns true, so the validator records its arguments and always answers false.
        startServer(3000, 10_000, coreId -> ACCESS_KEY, (protocol, id, coreId, version, apiVersion) ->
                asked.add(List.of(protocol, id, coreId, version, apiVersion)) && false);
        var cores = new LinkedBlockingQueue<CoreConnection>();
        server.setCoreConnectionNegotiationListener(cores::add);

        proxyClientReporting(10_000).connect("request-1", "127.0.0.1", port, ACCESS_KEY);

        assertEquals("failed", await(outcomes));
        // A proxy client negotiates with protocol PROXY_CLI and its request id in place of a
        // connection id, followed by the core id and both versions.
        assertEquals(List.of(ProtocolType.PROXY_CLI, "request-1", "core-1", "2.1", "7"), await(asked));
        // A refused proxy negotiation never reaches the core listener.
        assertTrue(cores.isEmpty());
    }

    @Test
    void serverRefusesACoreWithoutKeyOrWithAnotherKeyOrValidationString() throws Exception {
        // The three ways the server can lack a matching key: the provider throws, it returns
        // another encryption key, or it returns another validation string. Each gets a new server
        // on a new port.
        List<AccessKeyProvider> providers = List.of(
                coreId -> {
                    throw new AccessKeyProviderException();
                },
                coreId -> new AccessKeyHolder(coreId, "another-key", ACCESS_KEY.getValidationString()),
                coreId -> new AccessKeyHolder(coreId, ACCESS_KEY.getCommunicationEncryptionKey(), "another-validation-string"));
        for (AccessKeyProvider provider : providers) {
            startServer(3000, 10_000, provider, (p, i, c, v, a) -> true);
            proxyClientReporting(10_000).connect("request-1", "127.0.0.1", port, ACCESS_KEY);
            assertEquals("failed", await(outcomes));
        }
    }

    @Test
    void serverClosesAConnectionThatDoesNotStartWithARequestInTime() throws Exception {
        startServer(500, 10_000, coreId -> ACCESS_KEY, (p, i, c, v, a) -> true);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(NOT_A_REQUEST.getBytes(UTF_8));
            // A first message that is not a negotiation request makes the server close the socket,
            // so the read sees end of stream.
            assertEquals(-1, socket.getInputStream().read());
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            long start = System.currentTimeMillis();
            assertEquals(-1, socket.getInputStream().read());
            // A silent socket is closed after the 500 ms negotiation timeout; 400 ms leaves slack
            // for timing.
            assertTrue(System.currentTimeMillis() - start >= 400);
        }
        // a request that lacks its core version fails, and a valid one after it is not answered
        var valid = new ByteArrayOutputStream();
        // The validation string is encrypted with a suffix appended, in the form the core's
        // request carries.
        String encrypted = StringCryptorFactory.of(ACCESS_KEY.getCommunicationEncryptionKey()).encrypt(ACCESS_KEY.getValidationString() + "#nonce");
        new ServerJsonSerializer().serialize(new InitialNegotiationRequest("request-1", ProtocolType.CLASSIC, "core-1", "2.1", "7", encrypted, false), valid);
        // Depends on the serializer writing exactly this text; if it did not, nothing would be
        // removed, the server would answer the two valid requests, and the read below would fail
        // the test.
        String withoutCoreVersion = valid.toString(UTF_8).replace("\"coreVersion\":\"2.1\",", "");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((withoutCoreVersion + valid.toString(UTF_8)).getBytes(UTF_8));
            // Both requests go out together on one socket; end of stream before any answer shows
            // the broken first request ends the connection and the valid one after it is ignored.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void serverWithoutCoreListenerClosesANegotiatedCore() throws Exception {
        startServer();
        var dravevans = new LinkedBlockingQueue<DravevanConnection>();
        DravevanTcpClient client = client();
        client.setNegotiatedListener(dravevans::add);

        client.connect("127.0.0.1", port, ACCESS_KEY);

        DravevanConnection dravevan = await(dravevans);
        // Polls up to 100 times 50 ms, five seconds in all, for the server to close the core.
        for (int i = 0; i < 100 && dravevan.isOpen(); i++) {
            Thread.sleep(50);
        }
        assertFalse(dravevan.isOpen());
    }

    /**
     * A server of the test's own that speaks first, answers with another validation string,
     * answers after the core's negotiation timeout, or sends the core's own validation string back.
     */
    @Test
    void coreRefusesAServerThatSpeaksFirstOrAnswersWronglyOrLate() throws Exception {
        try (ServerSocket fakeServer = new ServerSocket(0)) {
            for (int behaviour = 0; behaviour < 4; behaviour++) {
                // A socket timeout of 500 ms makes this proxy client give up if no answer comes in
                // time, which behaviour 2 relies on.
                proxyClientReporting(500).connect("request-1", "127.0.0.1", fakeServer.getLocalPort(), ACCESS_KEY);
                try (Socket socket = fakeServer.accept()) {
                    OutputStream out = socket.getOutputStream();
                    if (behaviour == 0) {
                        out.write(NOT_A_REQUEST.getBytes(UTF_8));
                    } else {
                        // Requests are newline-delimited JSON, so one line is the core's whole
                        // request.
                        String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
                        if (behaviour == 2) {
                            // the core times out before the answer
                            assertEquals("failed", await(outcomes));
                        }
                        String validationString = behaviour == 1 ? "another-validation-string" : ACCESS_KEY.getValidationString();
                        // Behaviour 3 sends back the core's own encrypted validation string, read
                        // from the request's data; the core must refuse it as it refuses a wrong
                        // one.
                        String encrypted = behaviour == 3
                                ? new ObjectMapper().readTree(request).path("data").path("validationString").asText()
                                : StringCryptorFactory.of(ACCESS_KEY.getCommunicationEncryptionKey()).encrypt(validationString + "#nonce");
                        try {
                            new ServerJsonSerializer().serialize(new InitialNegotiationResponse("request-1", encrypted), out);
                        } catch (IOException closedByTheCore) {
                            // the late answer finds the connection closed
                        }
                    }
                    if (behaviour != 2) {
                        assertEquals("failed", await(outcomes));
                    }
                }
            }
            Thread.sleep(300);
            // Extra time for stray outcomes: each of the four behaviours must have produced
            // exactly one "failed" and nothing else.
            assertTrue(outcomes.isEmpty());
        }
    }
}
