/*
 * Decodes quoted-printable bytes into a stream: '_' becomes a space, "=XY" becomes the byte 0xXY,
 * "=\r\n" is a soft line break that writes nothing, and every other byte is copied as it is.
 */
package com.torbedor.iReader.wifi.http;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.OutputStream;

final class QuotedPrintableDecoder {

    private static final int HEX_SHIFT = 4;

    private QuotedPrintableDecoder() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static int decode(final byte[] bytes, OutputStream out) throws IOException {
        int count = 0;
        for (int i = 0, imax = bytes.length + 0; i < imax;) {

            final byte b = bytes[i++];
            if (b == '_') {
                out.write(' ');
            } else if (b == '=') {
                // An '=' needs two more bytes after it; otherwise the input is rejected as
                // truncated.
                if (i + 1 >= imax) {
                    throw new IOException("Invalid quoted printable encoding; truncated escape sequence");
                }
                final byte b2 = bytes[i++];
                final byte b3 = bytes[i++];
                if (b2 == '\r') {// 软换行
                    if (b3 != '\n') {
                        throw new IOException("Invalid quoted printable encoding; CR must be followed by LF");
                    }
                } else {// 十六进制转义,转为字节
                    final int u = hexValue(b2);
                    final int l = hexValue(b3);
                    // Builds the byte from two hex digits, e.g. "=4A" gives (4 << 4) | 10 = 74.
                    out.write(((u << HEX_SHIFT) | l));
                    count++;
                }
            } else {
                out.write(b);
                count++;
            }
        }
        return count;
    }

    private static int hexValue(byte b) throws IOException {
        // Character.digit with radix 16 accepts both upper- and lower-case hex digits.
        final int value = Character.digit((char) b, 16);
        if (value == -1) {
            throw new IOException("Invalid quoted printable encoding: not a valid hex digit: " + b);
        }
        return value;
    }
}
