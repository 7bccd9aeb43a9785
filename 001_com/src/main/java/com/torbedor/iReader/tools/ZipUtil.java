/*
 * Writes the listed files into one new zip at zipPath, each as a top-level entry named by its bare
 * file name, and skips paths that are not regular files. Unlike the ZipExtractor helpers it throws
 * IOException to the caller, while the finally block still closes the stream when a copy fails.
 */
package com.torbedor.iReader.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 把几个文件打进一个 zip 包 (按文件名平铺), 不存在的文件跳过
 */
public class ZipUtil {

    public static void zip(List<String> filePaths, String zipPath) throws IOException {
        FILE.createDirWithFile(zipPath);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            byte[] buf = new byte[8192];
            for (String path : filePaths) {
                File file = new File(path);
                if (!file.isFile()) continue;
                // Two paths with the same file name give the same entry name, which
                // ZipOutputStream rejects with a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                } finally {
                    Util.close(in);
                }
                out.closeEntry();
            }
        } finally {
            Util.close(out);
        }
    }
}
