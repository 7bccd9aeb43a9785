/*
 * Each writer emits a status line and headers as US-ASCII text joined by CRLF and closed by a
 * blank line. For 200 and 206 the caller writes the body next with writeBody and flushes;
 * writeError writes its own body and flushes. Every answer says Connection: close, so one socket
 * carries one answer.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Writes the parts of plain HTTP/1.1 answers for the LocalServer.
 */
public final class HttpResponses {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private HttpResponses() {
    }

    /**
     * length must equal the byte count the caller then writes.
     */
    public static void writeHeader(OutputStream out, long length, String contentType) throws IOException {
        write(out, "HTTP/1.1 200 OK\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + "Connection: close\r\n\r\n");
    }

    /** A 206 answer for bytes start to end (end exclusive) of a resource of total bytes. */
    public static void writeRangeHeader(OutputStream out, long length, String contentType, long start, long end,
                                        long total) throws IOException {
        // HTTP ranges are inclusive, hence end - 1: start 0, end 100, total 1000 gives "bytes
        // 0-99/1000" and a length of 100.
        write(out, "HTTP/1.1 206 Partial Content\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Content-Range: bytes " + start + "-" + (end - 1) + "/" + total + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + "Connection: close\r\n\r\n");
    }

    public static void writeError(OutputStream out, String url) throws IOException {
        // Content-Length counts the same ASCII bytes that write sends, so the two agree even when
        // non-ASCII characters in the URL are written as '?'.
        String body = "Not found: " + url;
        write(out, "HTTP/1.1 404 Not Found\r\n"
                + "Content-Type: text/plain\r\n"
                + "Content-Length: " + body.getBytes(ASCII).length + "\r\n"
                + "Connection: close\r\n\r\n" + body);
        out.flush();
    }

    /**
     * No flush here; the caller flushes.
     */
    public static void writeBody(OutputStream out, byte[] body) throws IOException {
        out.write(body);
    }

    /** The content type for a path's extension; application/octet-stream when unknown. */
    public static String getMimeType(String path) {
        // Lowercased with Locale.US so "PAGE.HTML" matches; a null path gives
        // application/octet-stream.
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        int query = name.indexOf('?');
        // A query is cut off first: "a/b.css?v=2" is tested as "a/b.css" and gives text/css.
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".xhtml")) {
            return "text/html";
        } else if (name.endsWith(".css")) {
            return "text/css";
        } else if (name.endsWith(".js")) {
            return "application/x-javascript";
        } else if (name.endsWith(".txt")) {
            return "text/plain";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".ttf") || name.endsWith(".otf")) {
            return "application/x-font-ttf";
        }
        return "application/octet-stream";
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(ASCII));
    }
}
