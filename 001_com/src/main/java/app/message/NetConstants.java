/*
 * Shared constants for the messaging client: HTTP method names, protocol settings and the charset
 * used to encode strings on the wire.
 */
package app.message;

import java.nio.charset.Charset;

public class NetConstants {
    public final static String HTTP_GET = "GET";
    public final static String HTTP_POST = "POST";
    public final static String HTTP_PUT = "PUT";
    public final static String HTTP_DELETE = "DELETE";
    public final static String HTTP_HEAD = "HEAD";
    public final static String HTTP_OPTIONS = "OPTIONS";
    public final static String HTTP_PATCH = "PATCH";

    public static String defaultPrefix = "";
    /**
     * MessageInfo treats this tag value as a marker rather than a real tag.
     */
    public static String TAG_MARKER = "@";
    public final static short PROTOCOL_VERSION = 1;
    public final static long ALIVE_TIMEOUT_SECONDS = 180L;
    public static final String SWITCH_KEY = "nocket_switch";
    public final static boolean ENABLE_COMPRESSION = true;//启用压缩
    public final static int TIMEOUT_MS = 5 * 60 * 1000;
    public final static boolean ENABLE_LOG = true;
    public final static int MAX_TAGS = 11;
    /**
     * UTF-8 charset used when packet strings and message content are encoded and decoded in both
     * directions.
     */
    public static Charset CHARSET = Charset.forName("utf-8");
}
