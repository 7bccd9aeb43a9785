/*
 * Holds one file or folder entry of the local file index, with its path, display name, pinyin key,
 * book type and upload state. fastjson writes only mName, since every other field and getter is
 * marked serialize = false; transient fields are also left out of Java serialization. updateFile
 * fills the path-derived fields from a File. The getters then derive the directory, file type and
 * format checks from mFilePath and mBookType.
 */
package com.torbedor.iReader.local.fileindex;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.item.BookFile;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;

public final class FileIndexItem implements BookFile, Serializable
{
    @JSONField(serialize = false)
    private static final long serialVersionUID = 6684529284334181044L;

    /**
     * 文件或文件夹名称
     */
    @JSONField(name = "name")
    public String mName;
    
    /**
     *  文件或文件夹的上传状态
     */
    @JSONField(serialize = false)
    public int mUploadStatus;
    
    /**
     * 书籍文件类型
     */
    @JSONField(serialize = false)
    public int mBookType;
    
    /**
     * 区分界面显示类型
     */
    @JSONField(serialize = false)
    public static final transient int UI_TYPE_TITLE = 1;
    @JSONField(serialize = false)
    public static final transient int UI_TYPE_CONTENT = 0;
    
    /**
     * 文件路径
     */
    @JSONField(serialize = false)
    public String mFilePath = "";
    
    /**
     * 文件或文件夹名称的拼音字符串
     */
    @JSONField(serialize = false)
    public String mPY;
    
    /**
     * 本地标题
     */
    @JSONField(serialize = false)
    public transient char mTitle;
    
    /**
     * Name without its extension, set by updateFile and used as the source of mPY.
     */
    @JSONField(serialize = false)
    public transient String mFileName;
    
    /**
     * 文件大小
     */
    @JSONField(serialize = false)
    public long mFileSize;
    
    /**
     * 上传总进度
     */
    @JSONField(serialize = false)
    public long mTotalSize;
    
    /**
     * 上传进度
     */
    @JSONField(serialize = false)
    public long mUploadSize;
    
    /**
     * 创建时间
     */
    @JSONField(serialize = false)
    public long mCreateTime;
    
    /**
     * Defaults to content; isTitle is true only for UI_TYPE_TITLE, so one list can mix section
     * header rows and file rows.
     */
    @JSONField(serialize = false)
    public transient int mUIType = UI_TYPE_CONTENT;
    
    /** 是否选中 */
    @JSONField(serialize = false)
    public transient boolean mSelect;
    
    /**
     * 书籍是否已上传
     */
    @JSONField(serialize = false)
    public transient boolean mIsSended;
    
    @JSONField(serialize = false)
    public transient boolean mIsImport;
    
    /**
     * 书籍是否已在服务器中
     */
    @JSONField(serialize = false)
    public transient boolean mIsInServer;
    
    public FileIndexItem()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
    
    @JSONField(serialize = false)
    public boolean isImport()
    {
        return mIsImport;
    }
    
    @JSONField(serialize = false)
    public boolean isTitle()
    {
        return mUIType == UI_TYPE_TITLE;
    }
    
    @JSONField(serialize = false)
    public int getViewMode()
    {
        // Returns the same value as getBookType.
        return mBookType;
    }
    
    @JSONField(serialize = false)
    @Override
    public boolean isCHM()
    {
        // Each format check compares mBookType against one fixed code. An item therefore reports
        // at most one of CHM, HTML, PDF or HWN, and isOffice accepts codes 14 through 22.
        return (mBookType == 3);
    }
    
    @JSONField(serialize = false)
    @Override
    public boolean isHTML()
    {
        return (mBookType == 4);
    }
    
    @JSONField(serialize = false)
    public String getDirName()
    {
        // Keeps everything up to and including the last slash, e.g. "/sdcard/books/a.txt" gives
        // "/sdcard/books/". With no slash, lastIndexOf returns -1 and the result is empty.
        return (mFilePath.substring(0, mFilePath.lastIndexOf("/") + 1));
    }
    
    @JSONField(serialize = false)
    @Override
    public boolean isPDF()
    {
        return (mBookType == 12);
    }
    
    @JSONField(serialize = false)
    @Override
    public boolean isHWN()
    {
        return (mBookType == 29);
    }
    
    @JSONField(serialize = false)
    @Override
    public String getFullPath()
    {
        // Both path getters return mFilePath unchanged, including the empty default before
        // updateFile has run.
        return mFilePath;
    }
    
    @JSONField(serialize = false)
    @Override
    public int getBookType()
    {
        return mBookType;
    }
    
    @JSONField(serialize = false)
    @Override
    public String getAbsolutePath()
    {
        return mFilePath;
    }
    
    @JSONField(serialize = false)
    @Override
    public boolean isOffice()
    {
        return mBookType == 14 || mBookType == 15
                || mBookType == 16 || mBookType == 17
                || mBookType == 18 || mBookType == 19
                || mBookType == 20 || mBookType == 21
                || mBookType == 22;
    }
    
    @JSONField(serialize = false)
    public void updateFile(File nFile)
    {
        // A null file leaves the item untouched.
        if (nFile == null)
        {
            return;
        }
        try
        {
            mFilePath = nFile.getAbsolutePath();
            mFileName = FILE.getNameNoPostfix(mFilePath);
            // Any exception is logged and swallowed. Fields assigned before the failure keep their
            // new values, so mFilePath can change while mFileName or mPY stay as before.
            mPY = core.getPinYinStr(mFileName);
        } catch (Exception e)
        {
            LOG.e(e);
        }
    }
    
    @JSONField(serialize = false)
    public File getFile()
    {
        // A ".zyepub" path resolves to its parent directory, e.g. "/b/x/book.zyepub" gives
        // File("/b/x"). Every other path maps to its own File.
        if (mFilePath.endsWith(".zyepub"))
        {
            return new File(mFilePath).getParentFile();
        } else
        {
            return new File(mFilePath);
        }
    }
    
    public String getFileType()
    {
        String fileType = "";
        if (!TextUtils.isEmpty(mFilePath))
        {
            // Takes the text after the last dot, uppercased, so "a.txt" gives "TXT". A path with
            // no dot yields the whole path uppercased, and an empty or null path yields "".
            fileType = mFilePath.substring(mFilePath.lastIndexOf(".") + 1).toUpperCase();
        }
        return fileType;
    }
}
