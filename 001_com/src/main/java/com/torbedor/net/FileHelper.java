/*
 * Static helpers that the http layer uses for path checks, deletion, parent folder creation, MIME
 * lookup and quiet closing; none of them throws on a missing file.
 */
package com.torbedor.net;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;

/** The few file and string helpers the http layer needs. */
class FileHelper {

    static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    static boolean exists(String path) {
        // A null path counts as not existing rather than throwing.
        return path != null && new File(path).exists();
    }

    static void deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    static void createParentDirs(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /** The MIME type that the file's extension names; application/octet-stream when unknown. */
    static String getMimeType(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        // The extension is lowercased before the lookup, so a.JPG and a.jpg give the same type.
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    static void close(Closeable c) {
        if (c != null) {
            try {
                // A failure to close is ignored, so this can be called in cleanup code without its
                // own try.
                c.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
