/*
 * Downloads a URL into a local file with a LoggingRequest while readers pull bytes from that same
 * file as it grows. configure sets the paths, and setHeaders, setExtras and setRange must come
 * before start, since start builds the request and its Range header from them. With a temp file,
 * the body lands in the .tmp path and the connect event moves it to the final path; read serves
 * whichever of the two exists. The finished and videoTypeError flags, set from the HTTP listener
 * or from close, decide when read stops waiting and returns -1 or throws.
 */
package app.download;

import android.text.TextUtils;

import app.net.LoggingRequest;
import app.task.DownloadTask2;
import app.util.FileUtils;
import app.util.ReadableSource;

import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.NetworkTypeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a stream to a local file through {@link LoggingRequest} and serves reads
 * from the file while it is being written.
 */
public class StreamDownloadTask implements DownloadTask2, ReadableSource {

    private String url;
    /**
     * Null unless configure was called with inproc true; the FileUtils helpers treat a null path
     * as absent, so reads and checks on it simply find nothing.
     */
    private String tempPath;
    private String localPath;
    private boolean useTempFile;

    private Object lock = new Object();

    private boolean finished;
    private boolean videoTypeError;

    private int rangeStart;
    /**
     * 0 means no upper bound, so both the Range header and the logged range then end with '-'.
     */
    private int rangeEnd;
    private boolean rangeSet;

    private LoggingRequest request;
    private FileInputStream inputStream;
    private NetworkTypeProvider client;

    private Map<String, String> headers;
    private Map<String, Object> extras;

    /**
     * Routes request events: 7 ends the download through onConnected, 0 through fail, 8 does
     * nothing, and 10 checks the response headers.
     */
    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpRequestTask task, int event, Object extra) {
            switch (event) {
                case 7:
                    onConnected();
                    break;
                case 8:
                    onIdle();
                    break;
                case 0:
                    fail();
                    break;
                case 10:
                {
                    // Headers of a redirect response are skipped, so only the final response is
                    // checked.
                    if (task.isRedirect()) {
                        break;
                    }
                    // For event 10 the extra is used as a header map looked up by the key
                    // content-type; a value that is missing or lacks 'video' cancels the call and
                    // makes later reads throw.
                    HashMap<String, String> rspHeaderMap = (HashMap<String, String>) extra;
                    String contentType = rspHeaderMap.get("content-type");
                    if (!TextUtils.isEmpty(contentType) && contentType.contains("video")) {
                    } else {
                        videoTypeError = true;
                        task.cancelCall();
                    }
                }
                break;
                default:
                    break;
            }
        }

    };

    public StreamDownloadTask(NetworkTypeProvider client) {
        this.client = client;
        headers = new HashMap<String, String>();
        extras = new HashMap<String, Object>();
    }


    /**
     * tempPath is derived only when inproc is true, e.g. /x/a.mp4 gives /x/a.mp4.tmp; otherwise
     * the download writes straight to filePath.
     */
    public void configure(String url, String filePath, boolean inproc) {
        this.url = url;
        this.localPath = filePath;
        this.useTempFile = inproc;
        if (useTempFile) {
            this.tempPath = filePath + ".tmp";
        }
    }

    @Override
    public void start() {
        // Runs first so that, without a range, any stale temp file is deleted and a new request
        // replaces an older one.
        prepareRequest();

        if (rangeSet) {
            int end = rangeEnd;
            int start = rangeStart;

            // Resumes after bytes already in the temp file: rangeStart 1000 with 500 bytes on disk
            // and rangeEnd 5000 gives total 1500, so the header becomes bytes=1500-5000; with 4000
            // bytes on disk, total 5000 reaches the end, the temp file is deleted and the header
            // stays bytes=1000-5000.
            if (useTempFile && FileUtils.fileExists(tempPath)) {
                int total = start + (int) FileUtils.fileLength(tempPath);
                if (end != 0 && total >= end) {
                    FileUtils.deleteFile(tempPath);
                } else {
                    start = total;
                }
            }

            String range = "bytes=" + start + "-";
            if (end != 0) {
                range += end;
            }
            request.addHeader("Range", range);
        }

        try {
            // The target file is created up front so read can find it before any data arrives; if
            // creation fails, the task ends through fail.
            File file = new File(useTempFile ? tempPath : localPath);
            boolean created = true;
            if (!file.exists()) {
                created = file.createNewFile();
            }
            if (!created) {
                throw new IOException();
            }
            // Only logs the range as configured, not the resumed start used in the header.
            request.setRange(rangeStart, rangeEnd);
            request.downloadRetained(url, useTempFile ? tempPath : localPath);
        } catch (Exception e) {
            fail();
        }
    }

    /**
     * pause and cancel both just cancel the call and keep the partial file, so a later start with
     * a range set can resume from it.
     */
    @Override
    public void pause() {
        if (request != null) {
            request.cancelCall();
        }
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancelCall();
        }
    }

    /**
     * Also has the request delete its download file, so nothing is left to resume.
     */
    @Override
    public void stop() {
        if (request != null) {
            request.cancelCall();
            request.deleteDownloadFile();
        }
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public Object getExtra(String key) {
        return extras.get(key);
    }

    /**
     * Stores the caller's map itself; getExtra reads from it directly.
     */
    @Override
    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Replaces the map rather than merging; headers only reach a request when start runs
     * prepareRequest.
     */
    @Override
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Must precede start; once set, rangeSet stays true, so later starts keep resuming instead of
     * deleting the temp file.
     */
    @Override
    public void setRange(int start, int end) {
        rangeSet = true;
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * offset is a position in the file, not in buffer: data always goes into buffer from index 0.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        String filePath = null;

        // The final file wins over the temp file, so reads continue over the same bytes after the
        // move.
        if (FileUtils.fileExists(localPath)) {
            filePath = localPath;
        } else if (FileUtils.fileExists(tempPath)) {
            filePath = tempPath;
        }

        int bytesRead = 0;

        if (filePath != null) {
            FileUtils.closeQuietly(inputStream);
            // The file is reopened on each call so reads see data written since the last one; the
            // previous stream is closed first.
            inputStream = new FileInputStream(filePath);
            // check whether can skip
            if (inputStream.available() > offset && offset == inputStream.skip(offset)) {
                bytesRead = inputStream.read(buffer, 0, length);
            }
            if (bytesRead == -1 && filePath == localPath) {
                // already finish stream
                bytesRead = -1;
            }
        }

        // With no data, a content-type failure throws and a finished task reports end of stream
        // with -1; otherwise the call sleeps one second and returns 0 or -1, and the caller may
        // call again.
        if (bytesRead == 0 || bytesRead == -1) {
            if (videoTypeError) {
                throw new IOException("video content-type err");
            }

            if (finished) {
                return -1;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return bytesRead;
    }

    /**
     * Marks the task finished, so any later read that finds no data returns -1 instead of waiting.
     */
    @Override
    public void close() {
        if (request != null) {
            request.cancelCall();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        markFinished();
    }

    public String getTempPath() {
        return tempPath;
    }

    private void markFinished() {
        finished = true;
    }

    private void fail() {
        markFinished();
    }

    /**
     * finished is set before the move, so a reader that runs out of data after this point returns
     * -1 rather than waiting.
     */
    private void onConnected() {
        markFinished();

        if (useTempFile && !FileUtils.fileExists(tempPath)) {
            fail();
            return;
        }

        if (useTempFile) {
            FileUtils.moveFile(tempPath, localPath);
        }
    }

    private void onIdle() {

    }

    /**
     * Without a range the temp file is always discarded; with a range it is kept so start can
     * resume from it.
     */
    private void prepareRequest() {
        if (!rangeSet && useTempFile) { // always create new download
            FileUtils.deleteFile(tempPath);
        }
        if (request != null) {
            request.cancelCall();
            request = null;
        }
        request = new LoggingRequest(client);
        request.setListener(listener);
        request.addHeaders(headers);
    }
}
