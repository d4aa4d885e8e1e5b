/*
 * Tests a server and core joined over loopback: that the port is held until stop, that messages
 * cross both ways in order, that heartbeats and the idle timeout work, and that a close from
 * either side reaches the other. Queues filled by listeners turn the asynchronous callbacks into
 * values the test thread awaits, so each assertion waits at most ten seconds for its event.
 */
package software.pritanor.tcp_application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import software.pritanor.tcp.server.TcpServerException;
import software.pritanor.tcp_application.client.DravevanConnection;
import software.pritanor.tcp_application.client.DravevanTcpClient;
import software.pritanor.tcp_application.server.CoreConnection;
import software.pritanor.tcp_application.server.DravevanTcpServer;

/**
 * Server start and stop, messages, heartbeats and idle timeout, close.
 */
class CoreConnectionTest extends LoopbackTestSupport {

    /**
     * A raw socket proves the port accepts, a second server on the same port must fail to start,
     * and after the stop callback runs a new socket must be refused.
     */
    @Test
    void serverListensUntilStopped() throws Exception {
        startServer();
        new Socket("127.0.0.1", port).close();

        AnnotationConfigApplicationContext otherContext = new AnnotationConfigApplicationContext();
        otherContext.refresh();
        cleanups.add(otherContext::close);
        // Built outside startServer so it is never started; its own context still has to be closed
        // after the test.
        DravevanTcpServer other = new DravevanTcpServer(1000, 1000, otherContext, coreId -> ACCESS_KEY, (p, i, c, v, a) -> true);
        assertThrows(TcpServerException.class, () -> other.startTcpServer(port));

        CountDownLatch stopped = new CountDownLatch(1);
        // stop takes a callback run once the server has stopped; the latch lets the test wait for
        // it.
        server.stop(stopped::countDown);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
    }

    /**
     * Message "a" is sent from the negotiation listener and "b" and "c" from another thread
     * started after it, so the expected order a, b, c holds.
     */
    @Test
    void messagesCrossBothWaysInOrderAndWaitForTheServersListener() throws Exception {
        var cores = new LinkedBlockingQueue<CoreConnection>();
        startServer().setCoreConnectionNegotiationListener(cores::add);
        var atCore = new LinkedBlockingQueue<Object>();
        var dravevans = new LinkedBlockingQueue<DravevanConnection>();
        DravevanTcpClient client = client();
        client.setNegotiatedListener(connection -> {
            dravevans.add(connection);
            connection.setReceiveListener(atCore::add);
            connection.send(new Text("a"));
            new Thread(() -> List.of("b", "c").forEach(text -> connection.send(new Text(text)))).start();
        });
        client.connect("127.0.0.1", port, ACCESS_KEY);

        CoreConnection core = await(cores);
        // Lets all three messages reach the server before any receive listener is set; they must
        // still arrive afterwards, in order.
        Thread.sleep(300);
        var atServer = new LinkedBlockingQueue<Object>();
        core.setReceiveListener(atServer::add);
        assertEquals(List.of(new Text("a"), new Text("b"), new Text("c")), List.of(await(atServer), await(atServer), await(atServer)));

        // Twenty sends from the server, each reported as accepted, must reach the core in the same
        // order.
        for (int i = 0; i < 20; i++) {
            assertTrue(core.send(new Text("x" + i)));
        }
        for (int i = 0; i < 20; i++) {
            assertEquals(new Text("x" + i), await(atCore));
        }

        // the server's listener is unset and set again while messages keep arriving
        DravevanConnection dravevan = await(dravevans);
        var toggled = new LinkedBlockingQueue<Object>();
        // Three thousand messages are sent while the listener is unset and set again a thousand
        // times with a 1 ms gap; every one must reach the listener in order, so none may be lost
        // or reordered while no listener is set.
        new Thread(() -> IntStream.range(0, 3000).forEach(i -> dravevan.send(new Text("y" + i)))).start();
        for (int round = 0; round < 1000; round++) {
            core.setReceiveListener(null);
            Thread.sleep(1);
            core.setReceiveListener(toggled::add);
        }
        for (int i = 0; i < 3000; i++) {
            assertEquals(new Text("y" + i), await(toggled));
        }
    }

    @Test
    void heartbeatsReachBothSides() throws Exception {
        var atServer = new LinkedBlockingQueue<String>();
        startServer().setCoreConnectionNegotiationListener(core -> core.setHeartbeatListener(() -> atServer.add("beat")));
        var atCore = new LinkedBlockingQueue<String>();
        // A 100 ms heartbeat interval makes beats arrive quickly; awaiting two on each side shows
        // they repeat rather than arriving once.
        DravevanTcpClient client = client(100, 10_000, false);
        client.setNegotiatedListener(connection -> connection.setHeartbeatListener(() -> atCore.add("beat")));

        client.connect("127.0.0.1", port, ACCESS_KEY);

        await(atServer);
        await(atCore);
        await(atServer);
        await(atCore);
    }

    @Test
    void idleConnectionIsClosed() throws Exception {
        var closedAtServer = new LinkedBlockingQueue<String>();
        // A 500 ms socket timeout on the server against a 60 s heartbeat interval on the core
        // leaves the connection silent long enough to be closed.
        startServer(3000, 500, coreId -> ACCESS_KEY, (p, i, c, v, a) -> true)
                .setCoreConnectionNegotiationListener(core -> core.setCloseListener(() -> closedAtServer.add("closed")));
        var closedAtCore = new LinkedBlockingQueue<String>();
        DravevanTcpClient client = client(60_000, 60_000, false);
        client.setNegotiatedListener(connection -> connection.setCloseListener(() -> closedAtCore.add("closed")));
        long start = System.currentTimeMillis();

        client.connect("127.0.0.1", port, ACCESS_KEY);

        await(closedAtServer);
        await(closedAtCore);
        // Both close listeners fired and at least the 500 ms timeout passed since the core began
        // connecting.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test
    void closingEitherSideReachesTheOtherAndTheCoreConnectsAgain() throws Exception {
        var cores = new LinkedBlockingQueue<CoreConnection>();
        var closedAtServer = new LinkedBlockingQueue<String>();
        startServer().setCoreConnectionNegotiationListener(core -> {
            core.setCloseListener(() -> closedAtServer.add(core.getConnectionId()));
            cores.add(core);
        });
        var dravevans = new LinkedBlockingQueue<DravevanConnection>();
        var closedAtCore = new LinkedBlockingQueue<String>();
        DravevanTcpClient client = client();
        client.setNegotiatedListener(connection -> {
            connection.setCloseListener(() -> closedAtCore.add(connection.getConnectionId()));
            dravevans.add(connection);
        });
        client.connect("127.0.0.1", port, ACCESS_KEY);

        CoreConnection first = await(cores);
        DravevanConnection firstAtCore = await(dravevans);
        // The server closes first; the core's close listener reports its own connection id, and
        // the client then connects again by itself, which yields the second pair awaited below.
        assertTrue(first.close());
        assertEquals(firstAtCore.getConnectionId(), await(closedAtCore));
        assertEquals(first.getConnectionId(), await(closedAtServer));

        CoreConnection second = await(cores);
        DravevanConnection secondAtCore = await(dravevans);
        // This time the core closes, and the server's listener must report the second connection.
        assertTrue(secondAtCore.close());
        assertEquals(second.getConnectionId(), await(closedAtServer));
        assertEquals(secondAtCore.getConnectionId(), await(closedAtCore));
    }
}
