package app.task;

import java.util.HashMap;

/**
 * Base interface for small download/streaming tasks managed by the app.
 */
public interface DownloadTask2 {

    void start();

    void pause();

    void cancel();

    void stop();

    boolean isFinished();

    Object getExtra(String key);

    void setExtras(HashMap<String, Object> extras);

    void setHeaders(HashMap<String, String> headers);

    void setRange(int start, int end);

}
