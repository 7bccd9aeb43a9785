/*
 * Returns the bytes available on the filesystem holding a path, or 0 for null; the long cast
 * prevents int overflow.
 */
package com.torbedor.iReader.voice.util;

import android.os.StatFs;

public class StorageUtil
{
    public static long getAvailableBytes(String filepath)
    {
        if (filepath == null) {
            return 0;
        }
        StatFs fs = new StatFs(filepath);
        return fs.getBlockSize() * (long)fs.getAvailableBlocks();
    }
}
