/*
 * lastModified is kept as a string, and fileWriteLength can be compared with fileSize to see how
 * much of the file was written.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * A file fetched to disk: its path, size, bytes written and server modification time.
 */
public class DATA_ON_FILE {
    public String lastModified;
    public String filePathName;
    public int fileSize;
    public int fileWriteLength;
}
