/*
 * HttpRequestTask subclass that sends its log lines to android.util.Log and reports the
 * NetworkTypeProvider given to its constructor as its network state; setRange only logs and adds
 * no header.
 */
package app.net;

import android.util.Log;

import com.torbedor.net.HttpLogger;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.NetworkTypeProvider;

public class LoggingRequest extends HttpRequestTask {
    private NetworkTypeProvider client;
    public LoggingRequest(NetworkTypeProvider networkTypeProvider) {
        super(networkTypeProvider);
        client = networkTypeProvider;
    }

    /** The byte range (end 0: to the end) that the caller's Range header asks for, written to the log. */
    public void setRange(int start, int end) {
        // For start 1000 and end 0 the logged line reads 'range 1000-'.
        logger.info("http", "range " + start + "-" + (end != 0 ? String.valueOf(end) : ""));
    }

    @Override
    protected HttpLogger createLogger() {
        return new HttpLogger() {
            @Override
            public void info(String tag, String msg) {
                Log.i(tag, msg);
            }

            @Override
            public void error(String tag, String msg) {
                Log.e(tag, msg);
            }
        };
    }

    /**
     * Returns the same provider that was passed to super, kept in client for this purpose.
     */
    @Override
    protected NetworkTypeProvider createNetworkState() {
        return client;
    }
}
