package software.pritanor.tcp_application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import software.pritanor.tcp_application.client.DravevanConnection;
import software.pritanor.tcp_application.client.DravevanTcpClient;
import software.pritanor.tcp_application.server.CoreConnection;

class NegotiationTest extends LoopbackTestSupport {

    @Test
    void coreNegotiatesWithTheServer() throws Exception {
        var cores = new LinkedBlockingQueue<CoreConnection>();
        startServer().setCoreConnectionNegotiationListener(cores::add);
        var dravevans = new LinkedBlockingQueue<DravevanConnection>();
        DravevanTcpClient client = client();
        client.setNegotiatedListener(dravevans::add);

        client.connect("127.0.0.1", port, ACCESS_KEY);

        CoreConnection core = await(cores);
        assertEquals("core-1", core.getCoreId());
        assertEquals("2.1", core.getCoreVersion());
        DravevanConnection dravevan = await(dravevans);
        assertEquals(core.getConnectionId().split(":")[1], dravevan.getConnectionId().split(":")[2]);
    }
}
