/*
 * File-system helpers: recursive delete, move and copy on java.io.File trees, a regex builder for
 * name filters, and a pair of methods that store a string in a file after ZipExtractor.encode and
 * read it back through ZipExtractor.decode. The instance delete and copy methods share the
 * cancelled flag and check it between entries. Calling setCancelled(true) from elsewhere therefore
 * stops a running delete or copy after the current entry and leaves the rest in place. The static
 * methods do not touch that flag.
 */
package app.browser;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileUtils {
    public static String emptyText = "";

    /**
     * This flag is read by deletePath, deleteTree, deleteContents, copyTree and copyFile, and is
     * only changed through setCancelled.
     */
    boolean cancelled = false;

    public FileUtils() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Deletes everything under dir but not dir itself, doing the work inside the FileFilter.
     * accept recurses into a subdirectory first so that it is empty when deleted, and the returned
     * listing is discarded. Failed deletions are silent.
     */
    public static void deleteRecursively(File dir) throws IOException {
        dir.listFiles(new FileFilter() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean accept(File pathname) {
                try {
                    if (pathname.isDirectory()) {
                        deleteRecursively(pathname);
                    }
                    pathname.delete();
                } catch (IOException e) {
                }
                return true;
            }
        });
    }

    /**
     * @param path
     *            delete path
     * @param include
     *            is delete self.
     */
    public void deletePath(String path, boolean include) {
        File file = new File(path);
        if (!file.exists())
            return;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null for an unreadable directory; counting that as zero entries
            // turns it into a no-op.
            int len = files == null ? 0 : files.length;
            for (int i = 0; i < len; i++) {
                if (cancelled) {
                    break;
                }
                if (files[i].isDirectory()) {
                    deletePath(files[i].getAbsolutePath(), true);
                }
                // Each subdirectory was emptied by the recursive call just before, which lets this
                // delete succeed.
                files[i].delete();
            }
        }

        if (include) {
            file.delete();
        }
    }

    /**
     * Deletes a file with children
     * 
     * @param file
     *            a directory to be deleted
     * @param includeRoot
     *            true to delete the directory itself as well
     * @return true if the file is deleted successfully
     */
    public boolean deleteTree(File file, boolean includeRoot) {
        // A missing path counts as already deleted.
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            int len = files == null ? 0 : files.length;
            for (int i = 0; i < len; i++) {
                // 外部取消时停止删除
                if (cancelled) {
                    break;
                }
                if (files[i].isDirectory()) {
                    // Only a failed subdirectory deletion aborts with false; the results of
                    // deleting plain files are ignored.
                    if (!deleteTree(files[i], true)) {
                        return false;
                    }
                }
                files[i].delete();
            }
        }

        // A directory is kept when includeRoot is false, but a plain file passed in as file is
        // deleted whatever includeRoot says.
        if (!file.isFile() && !includeRoot) {
            return true;
        }

        return file.delete();
    }

    /**
     * Deletes contents of a directory
     * 
     * @param dir
     *            a directory to be emptied
     * @return true if the contents are deleted successfully
     */
    public boolean deleteContents(File dir) {
        if (!dir.exists()) {
            return true;
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            int len = files == null ? 0 : files.length;
            for (int i = 0; i < len; i++) {
                // 外部取消时停止删除
                if (cancelled) {
                    break;
                }
                if (files[i].isDirectory()) {
                    if (!deleteTree(files[i], true)) {
                        return false;
                    }
                }
                files[i].delete();
            }
        }

        // The directory itself is always kept and true returned; only a plain file passed in as
        // dir is deleted here.
        if (!dir.isFile()) {
            return true;
        }

        return dir.delete();
    }

    /**
     * Moves a file with children
     * 
     * @param from
     *            a directory to be moved
     * @param to
     *            destination
     * @return {@code true} if the file is moved successfully
     */
    public boolean moveFile(File from, File to) {
        // renameTo can fail, for example across file systems, and then nothing is copied and false
        // is returned. After a successful rename the source usually no longer exists, so
        // deleteTree returns at once.
        if (from.renameTo(to)) {
            deleteTree(from, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param from
     *            source file
     * @param to
     *            destination file
     * @return {@code true} if the file is copied successfully
     */
    public boolean copyTree(File from, File to) {
        if (from.isDirectory()) {
            // The destination directory is created with any missing parents; if creation fails,
            // the whole copy reports false.
            File destDir = new File(to.getPath() + "/");
            if (!destDir.exists() && !destDir.mkdirs()) {
                return false;
            }
            File[] files = from.listFiles();
            if (files == null) {
                return false;
            }
            int len = files.length;
            for (int i = 0; i < len; i++) {
                // A cancel ends the loop early, and this directory still reports true.
                if (cancelled) {
                    break;
                }
                // The first child that fails to copy stops the walk with false, leaving the
                // children already copied in place.
                if (!copyTree(files[i], new File(to.getPath() + "/" + files[i].getName()))) {
                    return false;
                }
            }
            return true;
        }

        return copyFile(from, to);
    }

    public boolean copyFile(File from, File to) {
        boolean result = false;
        ByteBuffer buff = null;
        try {
            int capacity = 1024 * 4 * 1;
            buff = ByteBuffer.allocate(capacity);
            FileInputStream fromStream = new FileInputStream(from.getPath());
            FileOutputStream toStream = new FileOutputStream(to.getPath());
            FileChannel fromChannel = fromStream.getChannel();
            FileChannel toChannel = toStream.getChannel();
            while (true) {
                // End of input is the only exit that returns true. A cancel between chunks returns
                // false and leaves a partial destination file.
                if (-1 == fromChannel.read(buff)) {
                    result = true;
                    break;
                }
                if (cancelled) {
                    result = false;
                    break;
                }
                // flip exposes the bytes just read to the write call, and clear resets the buffer
                // for the next read.
                buff.flip();
                toChannel.write(buff);
                buff.clear();
            }
            fromChannel.close();
            toChannel.close();
            fromStream.close();
            toStream.close();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static final int countChildren(File path) {
        if (path.isDirectory()) {
            // Counts the direct entries only, not nested ones; a path that is not a directory
            // gives 0.
            return path.listFiles().length;
        }
        return 0;
    }

    /**
     * Example: regex "abc" with suffixes {"txt","epub"} gives ".*abc.*([.]txt$|[.]epub$)"; a null
     * or empty regex starts the pattern with ".*", and an empty suffix array adds no group.
     * suffixes must not be null.
     */
    public static String buildFileFilterRegex(String regex, String[] suffixes) {

        if (regex == null || "".equals(regex)) {
            regex = ".*";
        } else {
            regex = ".*" + regex + ".*";
        }
        if (suffixes.length > 0) {
            regex += "(";
        }
        for (int i = 0; i < suffixes.length; i++) {
            if (i > 0) {
                regex += "|";
            }
            regex += "[.]" + suffixes[i] + "$";
        }
        if (suffixes.length > 0) {
            regex += ")";
        }

        return regex;
    }

    /**
     * Determines if a file exists on the filesystem
     * 
     * @param fileName
     *            The path to the file to check
     * @return true if it exists, false if not
     */
    public static boolean isExistingFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File fd = new File(fileName);
        // Directories and null or empty names give false; only existing non-directories count.
        return !fd.isDirectory() && fd.exists();
    }

    public static void writeStringToFile(String saveFile, String content) {
        if (StringUtil.isEmpty(content) || StringUtil.isEmpty(saveFile)) {
            return;
        }

        BufferedOutputStream output = null;
        File file = new File(saveFile);
        try {

            // mkdirs on the full path also creates the final name as a directory. The
            // exists/delete step below removes it again, so its parents remain and createNewFile
            // can place the file there.
            file.mkdirs();
            // The content is stored as ZipExtractor-encoded UTF-8 bytes, which readFileToString
            // reverses.
            byte[] bytes = ZipExtractor.encode(content.getBytes("UTF-8"));
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                output = new BufferedOutputStream(new FileOutputStream(file));
                output.write(bytes);
            }
        } catch (Exception e) {
            LOG.e(e);
            // On any failure the file is removed, so no half-written file is left behind.
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(output);
        }
    }

    public static String readFileToString(String filePath) {
        File file = new File(filePath);

        // A missing file, an empty file and any read or decode failure all give "".
        if (!file.exists()) {
            return "";
        }

        BufferedInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        String data = "";
        try {
            byte[] buf = new byte[4096];
            int len = 0;
            inputStream = new BufferedInputStream(new FileInputStream(file));
            outputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buf, 0, 4096)) > 0) {
                outputStream.write(buf, 0, len);

            }
            if (outputStream.size() > 0) {
                // decode runs only on non-empty content; the bytes are read in 4096-byte chunks
                // until read returns no more.
                byte[] source = ZipExtractor.decode(outputStream.toByteArray());
                data = new String(source, "UTF-8");
            }
        } catch (Exception e) {

            LOG.e(e);
            if (file.exists()) {
                // A file that cannot be read or decoded is deleted, so the next call finds it
                // missing.
                file.delete();
            }
            data = "";
        } finally {
            FILE.close(inputStream);
            FILE.close(outputStream);
        }

        return data;
    }
}
