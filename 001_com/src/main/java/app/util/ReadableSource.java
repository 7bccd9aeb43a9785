package app.util;

import java.io.IOException;

/**
 * Abstract byte-stream source with a minimal blocking contract.
 */
public interface ReadableSource {
    int read(byte[] buffer, int offset, int length) throws IOException;
    void close();
}
