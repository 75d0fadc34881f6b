package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies a stream to another until the first ends.
 */
public class StreamConnector extends Thread {
    private final InputStream in;
    private final OutputStream out;

    public StreamConnector(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            // The process ended; what was read is kept.
        }
    }
}
