/*
 * Feeds an HttpConnection a body from memory, with Content-Type and Content-Length headers, and
 * checks its responder. parseUpload splits a multipart body into parts; for each one it asks the
 * Handler for an output stream and whether to skip the part, and it reports progress. readBody
 * decodes a whole body in the request's charset.
 */
package com.torbedor.iReader.wifi.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torbedor.iReader.wifi.liteserver.HttpConnection;
import com.torbedor.iReader.wifi.liteserver.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A browser uploads books to the phone as a multipart form. */
@RunWith(RobolectricTestRunner.class)
public class RequestBodyParserTest {

    /**
     * Content-Length is always the body's byte count, which the packet test relies on for knowing
     * where the body ends.
     */
    private static HttpConnection connection(String contentType, byte[] body) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setHeader("Content-Type", contentType);
        headers.setHeader("Content-Length", String.valueOf(body.length));
        HttpConnection c = new HttpConnection() {
            {
                setHeaders(headers);
            }
        };
        c.setInputStream(new ByteArrayInputStream(body));
        return c;
    }

    /**
     * Collects each part's bytes in order and keeps the last progress values; shouldAbort rejects
     * any part whose content-disposition names a .exe file.
     */
    private static final class Handler implements UploadHandler {
        final List<ByteArrayOutputStream> contents = new ArrayList<>();
        long read, total;

        @Override
        public OutputStream openOutputStream(UploadPart part) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            contents.add(out);
            return out;
        }

        @Override
        public boolean shouldAbort(FileItemHeaders headers) {
            return headers.getHeader("content-disposition").contains(".exe");
        }

        @Override
        public void onProgress(long readNum, long totalNum, int position) {
            read = readNum;
            total = totalNum;
        }
    }

    @Test
    public void uploadGivesItsFieldsAndFiles() throws Exception {
        // A preamble before the first boundary, a boundary containing ';' (hence quoted in the
        // header), a filename given as an RFC 2047 encoded word, a file line that starts like the
        // boundary but isn't one, and a final .exe part for the handler to abort.
        String body = "preamble\r\n--Xy;Z\r\n"
                + "Content-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--Xy;Z\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"=?UTF-8?B?5LmmLnR4dA==?=\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline\r\n--Xy;not the end\r\n--Xy;Z\r\n"
                + "Content-Disposition: form-data; name=\"bad\"; filename=\"a.exe\"\r\n\r\nzzz\r\n--Xy;Z--\r\n";
        // ISO-8859-1 maps each char to one byte, so the byte count equals the string length.
        byte[] bytes = body.getBytes("ISO-8859-1");
        Handler handler = new Handler();

        List<UploadPart> parts = connection("multipart/form-data; boundary=\"Xy;Z\"", bytes)
                .getResponder().parseUpload(handler);

        // The aborted .exe part is left out of the returned list, giving 2.
        assertEquals(2, parts.size());
        assertEquals("note", parts.get(0).getFieldName());
        assertTrue(parts.get(0).isFormField());
        assertEquals("hi", handler.contents.get(0).toString());
        UploadPart file = parts.get(1);
        assertEquals("file", file.getFieldName());
        assertFalse(file.isFormField());
        // The encoded-word filename must come back decoded to this name.
        assertEquals("书.txt", file.getFileName());
        assertEquals("text/plain", file.getContentType());
        // The near-boundary line stays in the file's data, so only a full delimiter line ends a
        // part.
        assertArrayEquals("line\r\n--Xy;not the end".getBytes(), handler.contents.get(1).toByteArray());
        // Progress ends with read and total both equal to the whole body, preamble and .exe part
        // included.
        assertEquals(bytes.length, handler.read);
        assertEquals(bytes.length, handler.total);
    }

    @Test
    public void bodyIsReadInItsCharsetAndOnlyMultipartUploads() throws Exception {
        // These GBK bytes decode correctly only if readBody honours charset=GBK from the content
        // type.
        byte[] gbk = "书名=一".getBytes("GBK");
        assertEquals("书名=一", connection("application/x-www-form-urlencoded; charset=GBK", gbk).getResponder().readBody());

        // Any exception passes; the call just must not return normally.
        try {
            connection("text/plain", gbk).getResponder().parseUpload(new Handler());
            fail();
        } catch (Exception expected) {
            // no boundary, no upload
        }
    }

    /** The list of books being sent arrives in packets; the body is the whole list. */
    @Test
    public void bodyInPacketsIsReadToItsLength() throws Exception {
        byte[] list = "[\"一.txt\",\"二.epub\"]".getBytes("UTF-8");
        HttpConnection c = connection("text/json; charset=utf-8", list);
        // Swaps in a stream that gives at most 10 bytes per read, so readBody has to keep reading
        // until Content-Length bytes have come.
        c.setInputStream(new ByteArrayInputStream(list) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 10));   // a packet at a time
            }
        });

        assertEquals("[\"一.txt\",\"二.epub\"]", c.getResponder().readBody());
    }
}
