/*
 * Stores one string per key in a file under the cache folder's httpCache directory, and reads or
 * writes the whole content at once as UTF-8. A missing file reads as null and has timestamp 0, and
 * invalidate deletes the file, so the next read returns null.
 */
package com.torbedor.net;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

/** A CacheEntry kept as a file in the app's cache folder, named by the MD5 of its key. */
public class FileCacheEntry extends CacheEntry {
    private static final String DIR_NAME = "httpCache/";

    private final File file;

    public FileCacheEntry(String key) {
        file = new File(PATH.getCacheDir() + DIR_NAME + md5(key));
    }

    /**
     * Gives a 32-digit lowercase hex name, zero-padded by %032x; if the digest cannot be made, the
     * key's hashCode in decimal is used instead. A null key is hashed as the text null.
     */
    private static String md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }

    @Override
    public synchronized String read() {
        if (!file.exists()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    @Override
    public synchronized void write(String content) {
        if (content == null) {
            return;
        }
        // Creates the httpCache directory on the first write; the output stream then replaces any
        // older content of the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public synchronized void invalidate() {
        file.delete();
    }

    @Override
    public long getTimestamp() {
        return file.exists() ? file.lastModified() : 0;
    }
}
