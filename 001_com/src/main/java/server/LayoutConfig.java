/*
 * Contract between LocalServer and whatever serves a book's files, with defaults that are always
 * ready and ignore ranges.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serves a book's resources through the LocalServer: it writes the whole answer (headers and
 * body) for a request. A range start of -1 asks for the whole resource.
 */
public interface LayoutConfig {
    /**
     * rangeEnd is exclusive, and Integer.MAX_VALUE for an open range such as "bytes=500-".
     */
    boolean writeResource(OutputStream out, String url, int rangeStart, int rangeEnd) throws IOException;

    /** Whether requests can be answered yet. */
    default boolean isReady() {
        return true;
    }

    /** Whether byte ranges are honoured. */
    default boolean supportsRange() {
        return false;
    }
}
