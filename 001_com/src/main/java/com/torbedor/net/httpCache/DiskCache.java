/*
 * Stores one CacheEntry per file in a fixed binary layout, written with DataOutputStream and read
 * back by get in the same order, so the two methods must change together. Any read or write
 * failure is logged and ends as null or a skipped write.
 */
package com.torbedor.net.httpCache;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Reads and writes CacheEntry files: expiry, headers, then the body. */
class DiskCache {

    CacheEntry get(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            long expiresAt = in.readLong();
            int count = in.readInt();
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 0; i < count; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new CacheEntry(data, headers, expiresAt);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    void put(String path, CacheEntry entry) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeLong(entry.expiresAt);
            // Null headers are written as a count of zero, and null keys or values as the text
            // null.
            Map<String, String> headers = entry.headers == null ? new HashMap<String, String>() : entry.headers;
            out.writeInt(headers.size());
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // writeUTF stores each string with a two-byte length, so a key or value over
                // 65,535 encoded bytes throws and the failure is only logged.
                out.writeUTF(String.valueOf(h.getKey()));
                out.writeUTF(String.valueOf(h.getValue()));
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
