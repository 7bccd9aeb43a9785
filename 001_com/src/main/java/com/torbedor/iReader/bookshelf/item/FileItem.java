/*
 * Describes one entry of a file browser. setFile fills the display name, extension, numeric book
 * type, size and sort key from a java.io.File, and the predicates and path getters answer
 * questions from those fields. A default-constructed item stays a title row until setFile switches
 * it to content. The static getBookType and getInitBookType turn an extension into the integer
 * codes that the is* checks compare against. Each of the three nested comparators orders lists of
 * items with directories ahead of files.
 */
package com.torbedor.iReader.bookshelf.item;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public final class FileItem implements BookFile, Serializable {

    /**
     * Fixing the serialization id keeps previously serialized instances readable while the field
     * layout stays compatible; a mismatched id makes deserialization fail.
     */
    private static final long serialVersionUID = -856572194359751574L;

    public static final int UI_TYPE_CONTENT = 0;
    public static final int UI_TYPE_TITLE = 1;

    public String mFileName;
    public String mTitle;
    /**
     * Sort key used by FilePinyinComparator; setFile computes it with core.getPinYinStr on the
     * display name unless the caller passes one in.
     */
    public String mPY;
    public String mStrType;
    public File mFile;
    public int mBookType;
    /**
     * Starts as a title row; setFile switches it to UI_TYPE_CONTENT, which isLabel and canImport
     * test.
     */
    public int mUIType = UI_TYPE_TITLE;
    /**
     * For a plain file this is its length in bytes; for a directory it is the number of entries
     * listFiles returned.
     */
    public long mFileSize;

    public boolean mIsRoot;
    public boolean mIsFileDir = false;
    public boolean mImport;

    public boolean mSelected;

    public FileItem() {
    }

    public FileItem(File file) {
        setFile(file, null);
        mSelected = false;
    }

    public void setFile(File file, String py) {
        try {
            mUIType = UI_TYPE_CONTENT;
            mFile = file;
            // Directories keep their full name and count their children; a null listFiles result
            // leaves mFileSize unchanged.
            if (mFile.isDirectory()) {
                mIsFileDir = true;
                File[] files = mFile.listFiles();
                if (files != null)
                    mFileSize = files.length;
                mFileName = mFile.getName();
            } else {
                mIsFileDir = false;
                String fileName = mFile.getName();
                int idx = fileName.lastIndexOf('.');
                // With no dot, the whole name is treated as the extension. The extension keeps its
                // original case in mStrType, while getBookType lowercases its own copy:
                // "Report.DOCX" stores mStrType "DOCX" and mBookType 15.
                String strType = idx != -1 ? fileName.substring(idx + 1) : fileName;
                mBookType = getBookType(strType);
                mStrType = strType;
                mFileName = mFile.getName();
                // Cuts the name at the last dot, so "a.b.txt" displays as "a.b".
                mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
                mFileSize = mFile.length();
            }
            mPY = py == null ? core.getPinYinStr(mFileName) : py;
        } catch (Exception e) {
            // Any exception is only logged; fields set before the failure keep their new values.
            LOG.e(e);
        }
    }

    public boolean isFile() {
        return !mIsFileDir;
    }

    public boolean isDirectory() {
        return true == mIsFileDir;
    }

    @Override
    public boolean isCHM() {
        return mBookType == 3;
    }

    @Override
    public boolean isHTML() {
        return mBookType == 4;
    }

    @Override
    public boolean isPDF() {
        return mBookType == 12;
    }

    public boolean isTxt() {
        return mBookType == 1;
    }

    public boolean isUmd() {
        return mBookType == 2;
    }

    @Override
    public boolean isOffice() {
        // Covers codes 14 to 22, the values getBookType assigns to doc, docx, wps, xls, xlsx, et,
        // ppt, pptx and dps.
        return mBookType == 14 || mBookType == 15 || mBookType == 16 || mBookType == 17 || mBookType == 18 || mBookType == 19 || mBookType == 20 || mBookType == 21 || mBookType == 22;
    }

    @Override
    public boolean isHWN() {
        return mBookType == 29;
    }

    public static boolean isOffice(String type) {
        // Case-sensitive and broader than getBookType: extensions such as "csv" or "dot" pass
        // here, but getBookType maps them to -1, so the instance isOffice() is false for such
        // files.
        return type.equals("doc") || type.equals("docx") || type.equals("wps") || type.equals("wpt") || type.equals("dot") || type.equals("dotx")
                || type.equals("xls") || type.equals("xlsx") || type.equals("xltx") || type.equals("xlt") || type.equals("et") || type.equals("ett") || type.equals("csv") || type.equals("xlsm") || type.equals("xlsb")
                || type.equals("ppt") || type.equals("pptx") || type.equals("potx") || type.equals("pot") || type.equals("ppsx") || type.equals("pps")
                || type.equals("dps") || type.equals("dpt");
    }

    public boolean isLabel() {
        return mUIType == UI_TYPE_TITLE;
    }

    public boolean canImport() {
        // True only after setFile ran on a non-directory; title rows and folders cannot be
        // imported.
        return mUIType == UI_TYPE_CONTENT && isFile();
    }

    public final boolean isImage() {
        return mBookType == 6;
    }

    public final boolean isEpub() {
        return mBookType == 5;
    }

    public int getViewMode() {
        return mBookType;
    }

    @Override
    public int getBookType() {
        return mBookType;
    }

    @Override
    public String getAbsolutePath() {
        // Needs mFile set; getFullPath instead returns an empty string when it is null.
        return mFile.getAbsolutePath();
    }

    public String getDirName() {
        // Keeps everything up to and including the last slash: "/sdcard/books/a.txt" gives
        // "/sdcard/books/". With mFile null the path is empty, lastIndexOf gives -1, and the
        // result is also empty.
        String path = getFullPath();
        return path.substring(0, path.lastIndexOf("/") + 1);
    }


    @Override
    public String getFullPath() {
        if (mFile == null) {
            return "";
        }
        return mFile.getAbsolutePath();
    }

    public String getName() {
        return mFileName;
    }

    public static int getBookType(String type) {
        // Lowercases first, so "PDF" and "pdf" both give 12; any extension not listed, including
        // "html", returns -1.
        type = type.toLowerCase();
        if (type.equals("txt") || type.equals("text"))
            return 1;
        if (type.equals("ebk3"))
            return 9;
        if (type.equals("epub"))
            return 5;
        if (type.equals("umd"))
            return 2;
        if (type.equals("pdf"))
            return 12;
        if (type.equals("doc"))
            return 14;
        if (type.equals("docx"))
            return 15;
        if (type.equals("wps"))
            return 16;
        if (type.equals("xls"))
            return 17;
        if (type.equals("xlsx"))
            return 18;
        if (type.equals("et"))
            return 19;
        if (type.equals("ppt"))
            return 20;
        if (type.equals("pptx"))
            return 21;
        if (type.equals("dps"))
            return 22;
        if (type.equals("jpg") || type.equals("png") || type.equals("gif") || type.equals("bmp") || type.equals("jpeg"))
            return 6;
        if (type.equals("htm"))
            return 4;
        if (type.equals("chm"))
            return 3;
        if (type.equals("pdb") || type.equals("prc"))
            return 7;
        if (type.equals("ebk2"))
            return 8;
        if (type.equals("mobi"))
            return 25;
        if (type.equals("zyepub"))
            return 24;
        if (type.equals("hwn"))
            return 29;
        return -1;
    }

    public static boolean isCHM(int type) {
        return type == 3;
    }

    public static boolean isHTML(int type) {
        return type == 4;
    }

    public static boolean isOffice(int type) {
        return type == 14 || type == 15 || type == 16 || type == 17 || type == 18 || type == 19 || type == 22 || type == 21 || type == 20;
    }

    public static boolean isPDF(int type) {
        return type == 12;
    }

    /**
     * Differs from getBookType: it accepts html as well as htm, adds voice and album, gives no
     * code to image extensions, splits ebk3 by file name, and falls back to 11 instead of -1.
     */
    public static final int getInitBookType(String filePath) {
        File file = new File(filePath);
        String strName = file.getName();
        int idx = strName.lastIndexOf('.');
        String type = idx != -1 ? strName.substring(idx + 1) : strName;
        // Because of this lowercasing, the equals and equalsIgnoreCase checks below behave alike.
        type = type.toLowerCase();
        if (type.equalsIgnoreCase("htm") || type.equalsIgnoreCase("html"))
            return 4;
        else if (type.equalsIgnoreCase("chm"))
            return 3;
        else if (type.equalsIgnoreCase("txt") || type.equalsIgnoreCase("text"))
            return 1;
        else if (type.equalsIgnoreCase("epub"))
            return 5;
        else if (type.equalsIgnoreCase("ebk2"))
            return 8;
        else if (type.equalsIgnoreCase("pdf"))
            return 12;
        else if (type.equals("doc"))
            return 14;
        else if (type.equals("docx"))
            return 15;
        else if (type.equals("wps"))
            return 16;
        else if (type.equals("xls"))
            return 17;
        else if (type.equals("xlsx"))
            return 18;
        else if (type.equals("et"))
            return 19;
        else if (type.equals("ppt"))
            return 20;
        else if (type.equals("pptx"))
            return 21;
        else if (type.equals("dps"))
            return 22;
        else if (type.equals("mobi"))
            return 25;
        else if (type.equals("zyepub"))
            return 24;
        else if (type.equalsIgnoreCase("ebk3")) {
            // Checks the whole lowercased file name: "book.ebk3" contains "oo" and gives 10; any
            // other ebk3 name gives 9.
            String name = file.getName().toLowerCase();
            if (name.indexOf("oo") >= 0)
                return 10;
            else if (name.indexOf("ff") >= 0)
                return 9;
            else
                return 9;
        } else if (type.equalsIgnoreCase("voice"))
            return 26;
        else if (type.equalsIgnoreCase("album"))
            return 27;
        else if (type.equalsIgnoreCase("hwn"))
            return 29;
        else
            return 11;
    }

    public static class FileSizeComparator implements Comparator {
        @Override
        public int compare(Object file1, Object file2) {
            return compareBySize((FileItem) file1, (FileItem) file2);
        }

        public int compareBySize(FileItem file1, FileItem file2) {
            // Sizes come from File.length() at compare time, not from mFileSize, so each
            // comparison reads the file system.
            long size1 = file1.mFile.length();
            long size2 = file2.mFile.length();

            // Directories sort ahead of files; within the same kind, smaller sizes come first.
            if (file1.isDirectory() && !file2.isDirectory())
                return -1;
            if (file2.isDirectory() && !file1.isDirectory())
                return 1;

            if (size1 > size2)
                return 1;
            else if (size1 < size2)
                return -1;

            return 0;
        }
    }

    public static class FileModifiedComparator implements Comparator {
        @Override
        public int compare(Object file1, Object file2) {
            return compareByModifiedTime((FileItem) file1, (FileItem) file2);
        }

        public int compareByModifiedTime(FileItem file1, FileItem file2) {
            long modifiedTime1 = file1.mFile.lastModified();
            long modifiedTime2 = file2.mFile.lastModified();

            if (file1.isDirectory() && !file2.isDirectory())
                return -1;
            if (file2.isDirectory() && !file1.isDirectory())
                return 1;

            // Larger modification times come first: a file modified at 200 sorts before one
            // modified at 100, giving newest first.
            if (modifiedTime1 < modifiedTime2) {
                return 1;
            } else if (modifiedTime1 > modifiedTime2) {
                return -1;
            }

            return 0;
        }
    }

    public static class FilePinyinComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return compareByPinyin(file1, file2);
        }

        public int compareByPinyin(FileItem file1, FileItem file2) {
            if (file1.isDirectory() && !file2.isDirectory())
                return -1;
            if (file2.isDirectory() && !file1.isDirectory())
                return 1;

            // Items without a key sort ahead of keyed ones. Keyed items use String.compareTo,
            // which orders by UTF-16 code unit, so uppercase letters precede lowercase ones.
            if (file1.mPY == null && file2.mPY == null)
                return 0;
            if (file1.mPY == null)
                return -1;
            if (file2.mPY == null)
                return 1;
            return file1.mPY.compareTo(file2.mPY);
        }
    }

}
