/*
 * Holds one shared instance whose URL and message size are set together under the instance lock.
 */
package upload;

/**
 * Where text reports go, as the remote config sets it: the upload URL and the largest message
 * size. Nothing in this code queues a text for it, so uploadPending finds nothing to send.
 */
public class TxtUploader {
    private static final TxtUploader instance = new TxtUploader();

    private String uploadUrl;
    private int messageSize;

    public static TxtUploader getInstance() {
        return instance;
    }

    /**
     * Both fields change in one synchronized step, so another method holding the same lock never
     * sees one field updated without the other.
     */
    public synchronized void setUploadConfig(String uploadUrl, int messageSize) {
        this.uploadUrl = uploadUrl;
        this.messageSize = messageSize;
    }

    public synchronized void uploadPending() {
    }
}
