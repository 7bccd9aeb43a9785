/*
 * Plain holder, filled by the code that raises events 7 and 8.
 */
package com.torbedor.net;

/** Progress of a download to a file, sent with events 7 and 8. */
public class FileEventData {
    public String filePathName;
    public int fileSize;
    public int fileWriteLength;
    public String lastModified;
}
