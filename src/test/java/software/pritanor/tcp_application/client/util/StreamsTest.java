/*
 * Checks both stream classes: the output stream hands its delegate full 1024-byte chunks and the
 * remainder on flush, and the input stream serves received bytes, returns partial array reads, and
 * reports end of stream once closed.
 */
package software.pritanor.tcp_application.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The streams of a core's proxy CLI session.
 */
class StreamsTest {

    @Test
    void outputStreamHandsOnFullChunksAndTheRestOnFlush() {
        List<Integer> chunks = new ArrayList<>();
        var stream = new DelegateBufferedOutputStream<byte[], Boolean>(chunk -> chunks.add(chunk.length));

        for (int i = 0; i < 2500; i++) {
            stream.write(i);
        }
        // 2500 single-byte writes fill two 1024-byte chunks; the remaining 2500 - 2048 = 452 bytes
        // stay buffered until flush.
        assertEquals(List.of(1024, 1024), chunks);
        stream.flush();
        // The second flush finds an empty buffer and passes nothing on.
        stream.flush();
        assertEquals(List.of(1024, 1024, 452), chunks);
    }

    @Test
    void inputStreamGivesBytesThenEndOfStreamAfterClose() throws Exception {
        var stream = new BufferedInputStream();
        stream.receive(new byte[]{1, (byte) 200, 3});
        assertEquals(1, stream.read());
        // an array read gives what has arrived, without waiting to fill the array
        byte[] bytes = new byte[10];
        var arrayRead = new FutureTask<>(() -> stream.read(bytes));
        new Thread(arrayRead).start();
        assertEquals(2, arrayRead.get(5, TimeUnit.SECONDS));
        // The byte 200 is stored as -56, so it is masked with 0xFF to compare as 200.
        assertEquals(List.of(200, 3), List.of(bytes[0] & 0xFF, (int) bytes[1]));

        CompletableFuture<Integer> blockedRead = CompletableFuture.supplyAsync(stream::read);
        // Gives the async read time to block on the now empty stream before close wakes it.
        Thread.sleep(100);
        stream.close();
        assertEquals(-1, blockedRead.get(5, TimeUnit.SECONDS));
        // Bytes received after close are not served; read still reports end of stream.
        stream.receive(new byte[]{3});
        assertEquals(-1, stream.read());
    }
}
