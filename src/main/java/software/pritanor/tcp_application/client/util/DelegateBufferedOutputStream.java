package software.pritanor.tcp_application.client.util;

import java.io.OutputStream;
import java.util.function.Function;

/**
 * Collects written bytes into 1024-byte chunks and passes each chunk to the function as a byte
 * array. The function's result is discarded.
 */
public class DelegateBufferedOutputStream<A, R> extends OutputStream {

    private final Function<A, R> delegateFunction;

    int pos = 0;
    final byte[] buffer = new byte[1024];

    @Override
    public void write(final int b) {
        buffer[pos++] = (byte) b;
        // For example, 2500 bytes written send two 1024-byte chunks and hold 452 until flush() or close().
        if (pos == buffer.length) {
            flush();
        }
    }

    @Override
    public void flush() {
        if (pos <= 0) {
            return;
        }
        final byte[] dataToSend = new byte[pos];
        System.arraycopy(buffer, 0, dataToSend, 0, pos);
        // Reset before the call so that writes made from inside the function start a fresh chunk.
        pos = 0;
        delegateFunction.apply((A) dataToSend);
    }

    /**
     * Hands on the bytes still held, as flush() does.
     */
    @Override
    public void close() {
        flush();
    }

    public DelegateBufferedOutputStream(final Function<A, R> delegateFunction) {
        this.delegateFunction = delegateFunction;
    }
}
