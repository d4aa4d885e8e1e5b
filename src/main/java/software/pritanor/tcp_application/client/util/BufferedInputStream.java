package software.pritanor.tcp_application.client.util;

import java.io.InputStream;
import java.util.Objects;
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

    /**
     * Blocks for the first byte only, then adds what has already arrived, up to len.
     */
    @Override
    public int read(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        int first = read();
        if (first < 0) {
            return -1;
        }
        b[off] = (byte) first;
        int count = 1;
        Byte next;
        // closed is checked after poll(), so the wake-up byte of close() is not taken as data
        while (count < len && (next = buffer.poll()) != null && !closed.get()) {
            b[off + count++] = next;
        }
        return count;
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
