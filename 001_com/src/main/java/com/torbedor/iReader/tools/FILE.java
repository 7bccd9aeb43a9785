/*
 * File-system helpers working on paths and File objects. They cover existence checks, plain,
 * recursive and rename-then-delete removal, copying, whole or ranged reads, writes, name and
 * extension parsing, and finding subdirectories named by integer versions. Failures come back as
 * false, -1, null, 0 or an empty string rather than as exceptions, and caught exceptions are
 * logged through LOG. Writers and copiers first create missing parent directories through
 * createDirWithFile. Every stream, channel or RandomAccessFile opened here is closed in a finally
 * block through Util.close.
 */
package com.torbedor.iReader.tools;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作
 */
public class FILE {

    public static boolean isExist(String path) {
        // A null or empty path counts as absent, so callers can pass unchecked strings.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isDirExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isDirectory();
    }

    public static boolean delete(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        // Returns false both when the file is missing and when the delete itself fails.
        return file.exists() && file.delete();
    }

    /** 先改名再删, 避免删除中途被别处打开 */
    public static boolean deleteFileSafe(String path) {
        return !TextUtils.isEmpty(path) && deleteFileSafe(new File(path));
    }

    public static boolean deleteFileSafe(File file) {
        if (file == null || !file.exists()) return false;
        // The temporary name appends the current milliseconds and .del, for example a.txt becomes
        // a.txt.<millis>.del.
        File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        // If the rename fails, the original file is deleted directly, so the result always
        // reflects a delete attempt.
        return file.renameTo(tmp) ? tmp.delete() : file.delete();
    }

    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) return false;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Deletes depth-first because File.delete fails on a non-empty directory.
                    // Failures on individual children are ignored and show up only as a false
                    // result for the parent.
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteDirectorySafe(File dir) {
        if (dir == null || !dir.exists()) return false;
        File tmp = new File(dir.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        // Moves the directory aside first, then deletes the renamed tree, or the original tree if
        // the rename failed.
        return deleteDirectory(dir.renameTo(tmp) ? tmp : dir);
    }

    /** 删除目录下的文件 (path 是文件时删它所在目录下的文件) */
    public static void deleteFilesInDirectory(String path) {
        if (TextUtils.isEmpty(path)) return;
        File dir = new File(path);
        // A file path moves up to its parent directory. A path without a parent gives null, which
        // the private helper treats as nothing to do.
        if (!dir.isDirectory()) dir = dir.getParentFile();
        deleteFilesInDirectory(dir, false);
    }

    public static void deleteFilesInDirectorySafe(File dir) {
        deleteFilesInDirectory(dir, true);
    }

    private static void deleteFilesInDirectory(File dir, boolean safe) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only plain files are removed; subdirectories and their contents stay.
            if (f.isFile()) {
                if (safe) deleteFileSafe(f);
                else f.delete();
            }
        }
    }

    /** 建目录; 路径以文件名结尾时 (末段带扩展名, 如 1.token、pdf.apk) 建它所在的目录 */
    public static boolean createDir(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File dir = new File(path);
        // A dot after the first character marks the last segment as a file name. So /a/b/1.token
        // creates /a/b, while /a/.cache creates .cache itself because its dot sits at index 0.
        if (dir.getName().lastIndexOf('.') > 0) dir = dir.getParentFile();
        // Succeeds when the directory already exists or mkdirs creates it.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** 建文件所在的目录, 返回该文件 */
    public static File createDirWithFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) return null;
        File file = new File(filePath);
        File parent = file.getParentFile();
        // Only the parent directory is created. The file itself is not touched, so the returned
        // File may not exist yet.
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        return file;
    }

    public static boolean createEmptyFile(String path) {
        try {
            createDirWithFile(path);
            File file = new File(path);
            // An existing file counts as success and keeps its contents.
            return file.exists() || file.createNewFile();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    public static boolean rename(String from, String to) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) return false;
        File src = new File(from);
        if (!src.exists()) return false;
        File dest = new File(to);
        createDirWithFile(to);
        // Clears any existing target before renaming, so the source replaces it.
        if (dest.exists()) dest.delete();
        if (src.renameTo(dest)) return true;
        // If renameTo fails, for example across file systems, the method copies and then deletes
        // the source. Copying zero bytes still counts as success.
        return copy(from, to) != -1 && src.delete();
    }

    // ---------------- 拷贝 ----------------

    /** 拷贝流到文件, 返回字节数, 失败返回 -1; 不关闭输入流 */
    public static int copy(InputStream in, String to) {
        FileOutputStream out = null;
        try {
            createDirWithFile(to);
            // The target is truncated, not appended to.
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int total = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                total += len;
            }
            out.flush();
            return total;
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        } finally {
            // Only the output stream is closed here; the input stays open for the caller.
            close(out);
        }
    }

    /** 拷贝文件, 返回字节数, 失败返回 -1 */
    public static int copy(String from, String to) {
        if (!isExist(from)) return -1;
        InputStream in = null;
        try {
            in = new FileInputStream(from);
            // Delegates the byte loop to copy(InputStream, String) and closes the input stream
            // that this method opened.
            return copy(in, to);
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        } finally {
            close(in);
        }
    }

    public static boolean copyFileUsingFileChannels(String from, String to) {
        FileChannel input = null;
        FileChannel output = null;
        try {
            createDirWithFile(to);
            input = new FileInputStream(from).getChannel();
            output = new FileOutputStream(to).getChannel();
            // Copies the whole input, by its current size, in one transferFrom starting at
            // position 0 of the output.
            output.transferFrom(input, 0, input.size());
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(input);
            close(output);
        }
    }

    // ---------------- 读写 ----------------

    public static byte[] readToByte(String path) {
        // Offset 0 with len -1 reads the whole file.
        return read(path, 0, -1);
    }

    /** 从 offset 读 len 字节, len 为 -1 时读到末尾 */
    public static byte[] read(String path, long offset, int len) {
        if (!isExist(path)) return null;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long size = file.length() - offset;
            // Example: for a 100-byte file, offset 40 with len 100 reads 60 bytes, and len -1 also
            // reads 60. An offset past the end makes size negative, which returns null.
            int count = (int) (len < 0 ? size : Math.min(len, size));
            if (count < 0) return null;
            byte[] data = new byte[count];
            file.seek(offset);
            // readFully throws if fewer bytes arrive than requested, and that becomes a null
            // result.
            file.readFully(data);
            return data;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(file);
        }
    }

    /** 读文件为 UTF-8 字符串 */
    public static String read(String path) {
        byte[] data = readToByte(path);
        if (data == null) return null;
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String readPathContent(String path) {
        return read(path);
    }

    public static String readDecrypt(String path) {
        return Util.encrypt(read(path));
    }

    /** 从文件 offset 处读 len 字节到 buffer 的 pos 处 */
    public static boolean readData(String path, long offset, int len, byte[] buffer, int pos) {
        if (!isExist(path)) return false;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            file.seek(offset);
            // The caller must size buffer so that pos + len fits. A file that is too short or a
            // buffer that is too small makes readFully throw, and the method returns false.
            file.readFully(buffer, pos, len);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(file);
        }
    }

    /** 按大端读 4 字节整数 */
    public static int readInt(byte[] data, int offset) {
        // Reads big-endian: bytes 00 00 01 02 give 258. Masking with 0xff stops negative bytes
        // from sign-extending into the higher bits.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static boolean writeFile(byte[] data, String path) {
        // True only when writeFileReturnError reports no error.
        return writeFileReturnError(data, path) == null;
    }

    /** 把流写到文件, 不关闭输入流 */
    public static boolean writeFile(InputStream in, String path) {
        // A null stream fails at once. Otherwise the stream is left open.
        return in != null && copy(in, path) != -1;
    }

    /** 写文件, 成功返回 null, 失败返回错误信息 */
    public static String writeFileReturnError(byte[] data, String path) {
        if (data == null || TextUtils.isEmpty(path)) return "empty data or path";
        FileOutputStream out = null;
        try {
            createDirWithFile(path);
            out = new FileOutputStream(path);
            out.write(data);
            out.flush();
            return null;
        } catch (Exception e) {
            LOG.e(e);
            // String.valueOf keeps the result non-null even when the exception has no message, so
            // null always means success.
            return String.valueOf(e.getMessage());
        } finally {
            close(out);
        }
    }

    public static boolean writePathContent(String path, String content) {
        // The bytes use the platform default charset.
        return content != null && writeFile(content.getBytes(), path);
    }

    public static boolean writeFileDecrypt(byte[] data, String path) {
        try {
            return data != null && writeFile(Util.encrypt(new String(data, "UTF-8")).getBytes("UTF-8"), path);
        } catch (Exception e) {
            return false;
        }
    }

    public static void close(Closeable closeable) {
        Util.close(closeable);
    }

    // ---------------- 名称 ----------------

    public static String getName(String path) {
        // Null gives an empty string, so the name helpers below never work on null.
        if (path == null) return "";
        return new File(path).getName();
    }

    /** 不带后缀的文件名 */
    public static String getNameNoPostfix(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is kept, so .nomedia stays .nomedia, while a.tar.gz becomes a.tar.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** 去掉末尾分隔符后的名称 */
    public static String getNameFix(String path) {
        if (path == null) return "";
        while (path.endsWith(File.separator)) path = path.substring(0, path.length() - 1);
        return getNameNoPostfix(path);
    }

    /** 后缀 (小写, 不带点) */
    public static String getExt(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        // Unlike getNameNoPostfix, a leading dot counts here: .nomedia gives nomedia. A name
        // without a dot gives an empty string.
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    public static boolean isApk(String path) {
        return "apk".equals(getExt(path));
    }

    /** 文件所在目录, 以 / 结尾 */
    public static String getPath(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf(File.separator);
        // Keeps the trailing separator: /a/b/c.txt gives /a/b/. A bare name with no separator
        // gives an empty string.
        return index >= 0 ? path.substring(0, index + 1) : "";
    }

    public static String getDirName(String path) {
        return getPath(path);
    }

    public static long getSize(String path) {
        // A missing file reports 0, the same as an empty one.
        return isExist(path) ? new File(path).length() : 0;
    }

    public static long getFileSize(File file) {
        return file == null ? 0 : file.length();
    }

    public static long getFileSizeForLong(String path) {
        return getSize(path);
    }

    public static long getLastModified(String path) {
        return isExist(path) ? new File(path).lastModified() : 0;
    }

    // ---------------- 版本目录 (以版本号命名的子目录) ----------------

    public static int getMaxVersion(String dir) {
        int max = -1;
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) continue;
                try {
                    // Non-numeric directory names are skipped. A result of -1 means no version
                    // directory exists.
                    max = Math.max(max, Integer.parseInt(f.getName()));
                } catch (NumberFormatException e) {
                    // 不是版本目录
                }
            }
        }
        return max;
    }

    public static String getMaxVersionDir(String dir) {
        int max = getMaxVersion(dir);
        // Joins the parts without adding a separator, so dir must already end with one: /x/ and
        // version 3 give /x/3/.
        return max < 0 ? null : dir + max + File.separator;
    }

    public static List<String> getVersionDirBelowMax(String dir) {
        List<String> dirs = new ArrayList<>();
        int max = getMaxVersion(dir);
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                try {
                    // Collects the absolute path of every numeric directory below the highest
                    // version. When no versions exist, max is -1.
                    if (f.isDirectory() && Integer.parseInt(f.getName()) < max) {
                        dirs.add(f.getAbsolutePath());
                    }
                } catch (NumberFormatException e) {
                    // 不是版本目录
                }
            }
        }
        return dirs;
    }

    /** 删除一本书的章节缓存文件 */
    public static void clearChapCache(long bookId) {
        File[] files = new File(PATH.getChapDir()).listFiles();
        if (files == null) return;
        // The underscore keeps book 12 from matching files of book 123: 12_5 matches, but 123_5
        // does not.
        String prefix = bookId + "_";
        for (File f : files) {
            if (f.getName().startsWith(prefix)) f.delete();
        }
    }
}
