/*
 * Downloads a notebook through the Download base class, then turns it into files on disk in three
 * tracked steps: the download, decryption through NotebookDecryptor, and unzipping. Each step sets
 * a bit in mFinishFlag, and notifyFinish completes the book only once all three bits of mTodoFlag
 * are set. onFinish renames the file to .aes; unPack then decrypts it to .z.part, renames that to
 * .z, extracts it beside itself and deletes both intermediates. Every stage checks that the status
 * is still STATUS_RUN, so a pause or cancel stops the work. start and reStart hand the work to
 * DownloadFileStarter when the target folder already exists, and save records the row with the
 * token, update time and URL packed as JSON.
 */
package com.torbedor.iReader.core.notebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.handwrite.DownloadFileStarter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StoragePath;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class NotebookDownload extends Download
{
    private final static int FLAG_FINISH_DOWNLOAD_FILE = 0x01;
    private final static int FLAG_FINISH_DECRYPT = 0x01 << 1;
    private final static int FLAG_FINISH_UNZIP_FILE = 0x01 << 2;
    
    /**
     * Request headers returned by getHeaders; setRequestProperty fills them, and save reads
     * X-TOKEN from them.
     */
    protected HashMap<String, String> mHeaders = new HashMap<String, String>();
    public static String KEY_DOWNLOAD_INFO_UPDATE_TIME = "updateTime";
    
    public static String KEY_DOWNLOAD_INFO_URL = "url";
    
    public static String KEY_DOWNLOAD_INFO_TOKEN = "token";
    
    /**
     * For a target path P, the files are P, then P.aes, then P.z.part, then P.z, and finally the
     * extracted contents in P's folder.
     */
    private static String SUFFIX_AES = ".aes";
    private static String SUFFIX_PART = ".part";
    private static String SUFFIX_Z = ".z";

    /** 解密密钥 */
    public final static byte[] PASSWORD =
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private String mBookID;
    
    /**
     * Built in the constructor on the main looper and passed to DownloadFileStarter.
     */
    private Handler mHandler;
    
    /**
     * All three bits (value 7) must be present. Example: after download and decryption mFinishFlag
     * is 3, and 3 & 7 != 7, so nothing finishes yet.
     */
    private int mTodoFlag = FLAG_FINISH_DOWNLOAD_FILE | FLAG_FINISH_DECRYPT | FLAG_FINISH_UNZIP_FILE;
    private int mFinishFlag = 0;
    

    public NotebookDownload()
    {
        super();
        mHandler = new NotebookHandler(this, Looper.getMainLooper());
    }

    public void init(String bookID, String dataURL, String filePathName, long downloadProgress, HashMap<String, Object> paramsMap)
    {
        super.init(dataURL, filePathName, (int)downloadProgress, true);

        setParamsMap(paramsMap);

        mBookID = bookID;
    }

    @Override
    public void start()
    {
        //如果存在.tmp 不做特殊处理
        String nameTmp = mDownloadInfo.mTmpFilePath;
        // Only the temp file's parent folder is tested, not the file itself.
        boolean isTmp = new File(nameTmp).getParentFile().exists();
        
        if(isTmp)
        {
            super.start();
        }
        else 
        {
            //如果存在book 文件夹不做特殊处理
            boolean isDownloadExt = new File(mDownloadInfo.filePathName).getParentFile().exists();
            // When the book's folder exists, the start goes through DownloadFileStarter with
            // ACTION_START and mHandler instead of the base start.
            if(isDownloadExt)
                DownloadFileStarter.start(mDownloadInfo.filePathName,mHandler,DownloadFileStarter.ACTION_START);
            else
                super.start();
        }
        
        // onRecv and the message are sent whichever branch ran.
        onRecv();
        APP.sendMessage(920024, mDownloadInfo.filePathName);
    }
    
    @Override
    public void reStart()
    {        
        //如果存在book 文件夹不做特殊处理
        boolean isDownloadExt = new File(mDownloadInfo.filePathName).getParentFile().exists();
        // Same routing as start, but with ACTION_RESTART.
        if(isDownloadExt)
            DownloadFileStarter.start(mDownloadInfo.filePathName,mHandler,DownloadFileStarter.ACTION_RESTART);
        else
            super.reStart();
    }

    @Override
    public void pause()
    {
        super.pause();
        // Pausing asks the manager to start the next notebook.
        NotebookDownloadManager.getInstance().startNext();
        APP.sendMessage(920024, mDownloadInfo.filePathName);
    }
    
    @Override
    public void waiting()
    {
        super.waiting();
        APP.sendMessage(920024, mDownloadInfo.filePathName);
    }

    @Override
    protected void onRecv()
    {
        Message msg = new Message();
        // The progress message carries the whole mDownloadInfo as a Serializable under
        // "downloadInfo".
        msg.what = 920021;
        Bundle args = new Bundle();
        args.putSerializable("downloadInfo", mDownloadInfo);
        msg.setData(args);
        APP.sendMessage(msg);
    }

    /**
     * pause already sends 920024 and starts the next task, so on error 920024 is sent twice and
     * then 920023.
     */
    @Override
    protected void onError()
    {

        // 结束进度
        pause();

        // 通知界面
        APP.sendMessage(920024, mDownloadInfo.filePathName);
        APP.sendMessage(920023, mDownloadInfo.filePathName);
    }

    @Override
    protected void onFileTotalSize()
    {
        // The lookup is by path only; with no row, the size is logged and dropped.
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (bookItem == null) {
            LOG.E("ebk3", "onFileTotalSize db error");
            return;
        }
        bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
        LOG.E("onFileTotalSize:", "onFileTotalSize:" + bookItem.mDownTotalSize);
        DBAdapter.getInstance().updateBook(bookItem);
    }
    
    @Override
    public void cancel()
    {
        super.cancel();
        // The row keyed by the file path is removed along with the task.
        DBAdapter.getInstance().deleteBook(mDownloadInfo.filePathName);
    }
    
    /**
     * The base onFinish is not called here; it runs only from notifyFinish after unpacking
     * succeeds. The rename comes first, the download bit is set next, and unPack runs only if the
     * status is still STATUS_RUN.
     */
    @Override
    public void onFinish()
    {
        //1、改文件名 
        FILE.rename(mDownloadInfo.filePathName, mDownloadInfo.filePathName + SUFFIX_AES);
        
        //通知书籍下载成功
        downLoadFileFinish();
        
        //解压 解密 和移动文件 
        if(mDownloadInfo.downloadStatus == Download.STATUS_RUN)
            unPack();
    };
    
    public void unPack()
    {
        //2、解密
        String noFileName = mDownloadInfo.filePathName + SUFFIX_Z;
        // An existing .z file means decryption already finished, so it is skipped and the decrypt
        // bit is set directly.
        File file = new File(noFileName);
        if(!file.exists())
        {
            if(mDownloadInfo.downloadStatus != Download.STATUS_RUN)
                return;
            // Decrypting into .part and renaming only on success means a .z file exists only after
            // a complete decryption.
            if(!decrypt(mDownloadInfo.filePathName + SUFFIX_AES, noFileName + SUFFIX_PART))
            {
                // Failures send 920023 only while still running; after a pause or cancel the
                // method returns quietly.
                if(mDownloadInfo.downloadStatus == Download.STATUS_RUN)
                    APP.sendMessage(920023, mDownloadInfo.filePathName);
                return;
            }
            FILE.rename(noFileName + SUFFIX_PART, noFileName);
        }
        mFinishFlag |= FLAG_FINISH_DECRYPT;

        
        //3、解压
        if(mDownloadInfo.downloadStatus != Download.STATUS_RUN)
            return;
        // Extraction is skipped if the status changed after decryption.
        if(!unZipFile(new File(noFileName)))
        {
            if(mDownloadInfo.downloadStatus == Download.STATUS_RUN)
                APP.sendMessage(920023, mDownloadInfo.filePathName);
            return;
        }
        // The intermediates are deleted only after a successful extraction.
        FILE.deleteFileSafe(mDownloadInfo.filePathName+".aes");//删除aes文件        
        FILE.deleteFileSafe(noFileName);//删除z文件
        mFinishFlag |= FLAG_FINISH_UNZIP_FILE;
        
        //4、完成
        notifyFinish();
    }
    
    private void downLoadFileFinish()
    {
        mFinishFlag |= FLAG_FINISH_DOWNLOAD_FILE;
    }
    
    private synchronized void notifyFinish()
    {
        // Called only at the end of unPack, so all three bits are normally set by then.
        if ((mFinishFlag & mTodoFlag) == mTodoFlag)
        {
            // Only here does the base completion run, after the files are in place.
            super.onFinish();
            // 标记完成，后面会继续完成下载
            NotebookDownloadManager.getInstance().markFinished(mDownloadInfo.filePathName);

            // A missing row sends 920023 and skips the status update, the success messages and
            // startNext.
            BookItem item = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
            if (item == null)
            {
                APP.sendMessage(920023, mDownloadInfo.filePathName);
                return;
            }
            item.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(item);
            
            APP.sendMessage(920022, mDownloadInfo.filePathName);
            APP.sendMessage(920026, mDownloadInfo.filePathName);
            
            NotebookDownloadManager.getInstance().startNext();
        }
    }

    public boolean decrypt(String aesFileName, String zFileName)
    {
        try
        {
            NotebookDecryptor de = new NotebookDecryptor(this);
            de.setKey(PASSWORD);
            de.decryptFile(new File(aesFileName), new File(zFileName), 2);
        } catch (Exception e)
        {
            LOG.e(e);
            return false;
        }
        // A decryption that threw nothing still counts as a failure if the status changed in the
        // meantime.
        return mDownloadInfo.downloadStatus == Download.STATUS_RUN;
    }
    
    /**
     * 解压指定的zip文件到其所在目录
     * 
     * @return 是否解压成功
     */
    public final boolean unZipFile(File zipFile_)
    {
        boolean un_success = true;
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(zipFile_);
        } catch (ZipException e1)
        {
            LOG.e(e1);
            return false;
        } catch (Exception en)
        {
            LOG.e(en);
            return false;
        }
        // Entries are extracted into the zip file's own folder.
        String base_path = zipFile_.getParent();
        Enumeration<?> enu = zipFile.entries();
        while (enu.hasMoreElements() && un_success)
        {
            ZipEntry zipEntry = (ZipEntry) enu.nextElement();
            try
            {
                InputStream fis = zipFile.getInputStream(zipEntry);
                String out_path = base_path + File.separator + zipEntry.getName();
                File out_file = new File(out_path);
                // Each entry's canonical path must lie inside that folder plus a separator; an
                // entry such as "../x" throws, which fails the whole extraction.
                if (!out_file.getCanonicalPath().startsWith(new File(base_path).getCanonicalPath() + File.separator))
                {
                    FILE.close(fis);
                    throw new IOException("invalid zip entry: " + zipEntry.getName());
                }
                if (!out_file.exists())
                {
                    File parent_file = out_file.getParentFile();
                    if (!parent_file.exists())
                    {
                        parent_file.mkdirs();
                    }
                }
                if (!zipEntry.isDirectory())
                {
                    out_file.createNewFile();
                    OutputStream out_stream = null;
                    out_stream = new BufferedOutputStream(new FileOutputStream(out_file));
                    int length = 0;
                    byte[] buffer = new byte[4096];
                    while (length > 0 || length < 4096)
                    {
                        length = fis.read(buffer);

                        // read returns -1 at end of stream, which ends the copy; a status change
                        // also stops it and leaves a partial file, and the method then returns
                        // false through the final status check.
                        if (length <= 0)
                            break;

                        if(mDownloadInfo.downloadStatus != Download.STATUS_RUN)
                            break;
                        out_stream.write(buffer, 0, length);
                    }

                    FILE.close(fis);
                    FILE.close(out_stream);
                }
            } catch (IOException ioex)
            {
                un_success = false;
                LOG.e(ioex);
            }
        }

        // Any failed entry deletes the whole base folder, including the zip itself and everything
        // else in it.
        if (!un_success)
        {
            FILE.deleteDirectorySafe(new File(base_path));
        }

        if (zipFile != null)
            try
            {
                zipFile.close();
            } catch (IOException e)
            {
                LOG.e(e);
            }

        // Success needs every entry to have been written and the status to still be STATUS_RUN.
        return un_success && mDownloadInfo.downloadStatus == Download.STATUS_RUN;
    }

    public void setRequestProperty(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public void save()
    {
        boolean havaOldItem = false;
        String oldName = mDownloadInfo.filePathName;
        // The lookup is by path only, unlike the ebk3 lookup, which also passes a book ID.
        BookItem item = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if(item != null)
        {
            // 已存在本地且不是移动端、移动端编辑书籍
            havaOldItem = true;

            if(!TextUtils.isEmpty(item.mFile))
            {
                if(!item.mFile.startsWith(StoragePath.getRootDir()) && !item.mFile.equals(oldName))
                {
                    NotebookDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                    item.mFile = mDownloadInfo.filePathName;

                    // The task is re-added and restarted under the same path once the row's file
                    // has been reset to it.
                    NotebookDownloadManager.getInstance().addTask(this);
                    NotebookDownloadManager.getInstance().startTask(mDownloadInfo.filePathName);
                }
            }
        }
        else
        {
            // 新增本地
            item = new BookItem();
            item.mFile = mDownloadInfo.filePathName;
        }
        
        // Notebook rows keep mBookID at 0, store the string ID in mISBN and always use type 29.
        item.mBookID = 0;
        item.mISBN = mBookID;
        item.mName = FILE.getNameNoPostfix(mDownloadInfo.filePathName);
        item.mType = 29;
        // mDownUrl holds JSON with the X-TOKEN header value (null if none was set), the updateTime
        // parameter and the download URL.
        JSONObject jb = new JSONObject();
        jb.put(KEY_DOWNLOAD_INFO_TOKEN, mHeaders.get("X-TOKEN"));
        jb.put(KEY_DOWNLOAD_INFO_UPDATE_TIME, getParamByKey("updateTime"));
        jb.put(KEY_DOWNLOAD_INFO_URL, mDownloadInfo.mDownloadURL);
        item.mDownUrl = jb.toJSONString();
        item.mDownStatus = 3;
        item.mDownTotalSize = 0;
        item.mReadTime = System.currentTimeMillis();
        
        long index = -1;
        // Existing rows are updated; only new rows get the current shelf class before insertBook.
        if(havaOldItem)
        {
            index = DBAdapter.getInstance().updateBook(item);
        }
        else
        {
            /** 电子书分类  目前只区分是否是数阅平台的书*/
            item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass; 
            index = DBAdapter.getInstance().insertBook(item);
        }

        // Success shows the toast and sends 920025; a failed write sends nothing.
        if (index >= 0)
        {
            APP.showToast(FILE.getNameNoPostfix(mDownloadInfo.filePathName) + AppStrings.DOWNLOAD_TOAST_SUFFIX);
            APP.sendMessage(920025, mDownloadInfo.filePathName);
        }
    }

}
