/*
 * Bundles the app's zip handling: raw deflate compression and Base64 coding of byte arrays,
 * packing a file or directory tree into one archive, and extracting all entries or only those
 * under a path prefix. Every extraction entry point funnels into unzipEntries, which strips the
 * prefix, skips entries that would land outside the destination and applies the overwrite flag.
 * Failures are logged through LOG and reported as null or false instead of thrown, so callers must
 * check the return value.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip 包的解压/打包, 以及字节数据的压缩 (deflate) 与编码 (Base64)
 */
public class ZipExtractor {

    // ---------------- 字节 ----------------

    public static byte[] compress(byte[] data) {
        // Null passes through as null. finish() is called before the loop so that deflate keeps
        // draining output until finished() turns true, and end() then frees the deflater's native
        // memory.
        if (data == null) return null;
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The starting capacity is only a guess of half the input plus 16 bytes; the stream grows
        // when the output is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        if (data == null) return null;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // Twice the input plus 16 bytes is a first guess; larger output just makes the buffer
        // grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int len = inflater.inflate(buf);
                // A zero-length result while the inflater wants more input (truncated data) or a
                // preset dictionary would repeat forever, so the loop stops and returns the bytes
                // produced so far.
                if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * NO_WRAP leaves out line breaks, so the result is one unbroken run of Base64 characters.
     */
    public static byte[] encode(byte[] data) {
        return data == null ? null : Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        try {
            return data == null ? null : Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            LOG.e(e);
            return null;
        }
    }

    // ---------------- 打包 ----------------

    /** 把目录 dir 打成 zip 包 */
    public static boolean compress(String dir, String zipPath) {
        ZipOutputStream out = null;
        try {
            FILE.createDirWithFile(zipPath);
            out = new ZipOutputStream(new FileOutputStream(zipPath));
            File root = new File(dir);
            // For a directory the empty base name makes its children top-level entries, so
            // dir/a.txt is stored as a.txt; a single file is stored under its own name.
            addToZip(out, root, root.isDirectory() ? "" : root.getName());
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            // Closing the ZipOutputStream is what writes the archive's closing directory, so every
            // path through this method reaches it.
            Util.close(out);
        }
    }

    /**
     * Recurses through directories, joining names with "/" as zip entry names require. Directories
     * get no entry of their own, so empty folders are not stored, and a null listFiles result
     * skips that directory instead of failing.
     */
    private static void addToZip(ZipOutputStream out, File file, String name) throws java.io.IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) return;
            for (File f : files) {
                addToZip(out, f, name.length() == 0 ? f.getName() : name + "/" + f.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
        } finally {
            Util.close(in);
        }
        out.closeEntry();
    }

    // ---------------- 解压 ----------------

    /** 解出 prefix 开头的条目 (去掉 prefix) 到 destDir; 不跳出目标目录 */
    private static boolean unzipEntries(String zipPath, String destDir, String prefix, boolean overwrite) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            File dest = new File(destDir);
            dest.mkdirs();
            // The trailing separator makes the prefix test exact: a destination of /data/out does
            // not match a sibling such as /data/out2.
            String destCanonical = dest.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Example: prefix "lib/arm/" turns "lib/arm/a.so" into "a.so" and skips "res/x".
                if (prefix != null) {
                    if (!name.startsWith(prefix)) continue;
                    name = name.substring(prefix.length());
                }
                // The prefix's own directory entry becomes empty after stripping and is skipped
                // here.
                if (name.length() == 0) continue;
                File out = new File(dest, name);
                // Entries such as "../x" resolve outside dest and are skipped silently, not
                // reported as an error.
                if (!out.getCanonicalPath().startsWith(destCanonical)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Without overwrite an existing file keeps its content and the entry is skipped.
                if (out.exists() && !overwrite) continue;
                InputStream in = zip.getInputStream(entry);
                try {
                    // A failed copy (-1) ends the whole extraction with false; files written
                    // before it stay on disk.
                    if (FILE.copy(in, out.getAbsolutePath()) == -1) return false;
                } finally {
                    Util.close(in);
                }
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
    }

    public static boolean unzip(File zipFile, String destDir) {
        return zipFile != null && unzipEntries(zipFile.getAbsolutePath(), destDir, null, true);
    }

    public boolean unzip(String zipPath, String destDir, boolean overwrite) {
        return unzipEntries(zipPath, destDir, null, overwrite);
    }

    public boolean extract(String zipPath, String destDir, boolean overwrite) {
        return unzipEntries(zipPath, destDir, null, overwrite);
    }

    /** 解出包里 folder/ 下的文件 */
    public static boolean unzipFolder(String zipPath, String destDir, String folder) {
        // folder is given without a trailing slash: "assets" extracts assets/x/y to destDir/x/y.
        return unzipEntries(zipPath, destDir, folder + "/", true);
    }

    /** 解出插件包里 lib/libName/ 下的 so 到 destDir */
    public static boolean unzipLibs(String zipPath, String destDir, String libName, String path) {
        // Example: libName "armeabi" extracts lib/armeabi/a.so to destDir/a.so.
        return unzipEntries(zipPath, destDir, "lib/" + libName + "/", true);
    }

    /** 包里一个条目的文本 */
    public static String readEntryString(String zipPath, String entryName) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            ZipEntry entry = zip.getEntry(entryName);
            // A missing entry yields null, the same as a read failure.
            return entry == null ? null : Util.readString(zip.getInputStream(entry));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
    }

    public String readEntry(String zipPath, String entryName) {
        return readEntryString(zipPath, entryName);
    }
}
