/*
 * Static file helpers that treat empty or null paths as absent and report failure through return
 * values rather than exceptions. Existence and length checks accept only regular files, writes and
 * moves replace whatever is at the target, and text reads decode whole files as UTF-8.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Null is ignored, and an IOException from close is printed, not thrown.
     */
    public static final void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an empty path, a directory or a missing file; only regular files are
     * deleted.
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * A directory counts as not existing.
     */
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.isDirectory()) {
            return false;
        }
        return file.exists();
    }

    /**
     * Returns 0 both for an empty file and for a missing path or a directory.
     */
    public static long fileLength(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        File textFile = new File(filePath);
        if (textFile.isFile()) {
            return textFile.length();
        }
        return 0;
    }


    public static String readTextFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return readText(new File(path));
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks; an empty file, a missing file or any
     * exception gives null.
     */
    public static String readText(File file) {
        if (file.isFile() && file.exists()) {
            BufferedInputStream in = null;
            ByteArrayOutputStream r = null;
            try {
                r = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                in = new BufferedInputStream(new FileInputStream(file));
                int bl = 0;
                while ((bl = in.read(b, 0, b.length)) > 0) {
                    r.write(b, 0, bl);
                }
                if (r.size() > 0) {
                    return new String(r.toByteArray(), "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(in);
                closeQuietly(r);
            }
        }
        return null;
    }

    /**
     * An existing target is deleted first, otherwise created, and the FileOutputStream then writes
     * from scratch; any exception returns false, and the stream is closed either way.
     */
    public static boolean writeBytes(byte[] bytes, String descPath) {
        boolean flag;
        OutputStream os = null;
        try {
            File descFile = new File(descPath);
            if (descFile.exists()) {
                descFile.delete();
            } else {
                descFile.createNewFile();
            }
            os = new BufferedOutputStream(new FileOutputStream(
                    descPath));
            os.write(bytes);
            os.flush();
            flag = true;
        } catch (Exception e) {
            flag = false;
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Clears dest and creates its parent directories, then returns whatever File.renameTo reports;
     * an existing file at dest is gone even if the rename fails.
     */
    public static boolean moveFile(String source, String dest) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }

        if (TextUtils.isEmpty(dest)) {
            return false;
        }

        deleteFile(dest);
        File sourceFile = new File(source);
        File destFile = new File(dest);
        File destParent = destFile.getParentFile();
        if (!destParent.exists()) {
            destParent.mkdirs();
        }

        return sourceFile.renameTo(destFile);

    }
}
