package software.pritanor.tcp_application.client.util;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A stream fed by receive() and drained by read(), which blocks until a byte arrives or the stream
 * is closed.
 */
public class BufferedInputStream extends InputStream {

    private final LinkedBlockingQueue<Byte> buffer = new LinkedBlockingQueue<>();

    private final AtomicBoolean closed = new AtomicBoolean(false);

    @Override
    public int read() {
        if (closed.get()) {
            return -1;
        }

        try {
            byte b = buffer.take();
            // Checked again after take(), so the byte that close() queues as a wake-up is reported
            // as end of stream.
            return closed.get() ? -1 : b & 0xFF;
        } catch (InterruptedException e) {
            // An interrupt also ends the read with -1.
            return -1;
        }
    }

    @Override
    public int available() {
        return buffer.size();
    }

    @Override
    public void close() {
        closed.set(true);
        buffer.clear();
        // wakes up a reader blocked in take()
        buffer.offer((byte) -1);
    }

    /**
     * Never blocks, because the queue is unbounded.
     */
    public void receive(byte[] bytes) {
        for (byte b : bytes) {
            buffer.offer(b);
        }
    }
}
