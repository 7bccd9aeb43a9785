package app.wifi.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class InputStreamCharReader extends Reader {

    private InputStream input;

    /**
     * Decoder built from the charset passed to the constructor; reset and released on {@link #close()}.
     */
    private CharsetDecoder decoder;

    /**
     * Constructs a new {@code InputStreamCharReader} using the VM's {@link Charset#defaultCharset defaultCharset} for {@code input}.
     *
     * @param input
     *            the source {@code InputStream} to read from.
     */
    public InputStreamCharReader(InputStream input) {
        this(input, Charset.defaultCharset());
    }

    /**
     * Constructs a new {@code InputStreamCharReader} using {@code charset} for {@code input}.
     *
     * @param input
     *            the source {@code InputStream} to read from.
     * @param charset
     *               decoding charset.
     */
    public InputStreamCharReader(InputStream input, Charset charset) {
        // Passing the stream to super makes it the lock object, so close() synchronizes on this
        // same stream.
        super(input);
        this.input = input;
        // Malformed or unmappable byte sequences are replaced instead of raising an error, so bad
        // input never fails the decode.
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            // The null checks make a second close() do nothing, because both fields are cleared
            // the first time.
            if (decoder != null) {
                decoder.reset();
            }
            decoder = null;
            if (input != null) {
                input.close();
                input = null;
            }
        }
    }

    /**
     * Reads a single byte from the stream into {@code cbuf} at {@code off}, as the char of the same
     * value (no decoding, so callers can put the raw bytes back together), and returns 1, or -1 at
     * end of stream.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int b = input.read();
        if (b == -1) {
            return -1;
        }
        cbuf[off] = (char) b;
        return 1;
    }
}
