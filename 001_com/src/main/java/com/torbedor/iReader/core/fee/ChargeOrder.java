package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.HashMap;

/**
 * One charge order of a book or comic: the order page's URL and the file path it stands for, its
 * type (the VIP flag), the page that the server answered, and the file it pays for.
 */
public class ChargeOrder {
    private String mUrl;
    private String mPath;
    private int mType;
    private String mContent;
    private HttpChannel mChannel;
    private boolean mCompleted;
    private int mBookId;
    private String mFileUrl;
    private String mEncryptType;
    private final HashMap<String, Object> mExtraParams = new HashMap<String, Object>();

    /**
     * Asks the server for the order page; its answer is kept as the content, whose order (the page's
     * command) ends a comic chapter's head step. A failed answer ends that step as failed.
     */
    public void startRequest(String url, String path, int type) {
        cancel();
        mUrl = url;
        mPath = path;
        mType = type;
        mContent = null;
        mCompleted = false;
        mChannel = new HttpChannel();
        mChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
                if (eventType == 5 && data instanceof String) {
                    mContent = (String) data;
                } else if (eventType == 0) {
                    CartoonHeadManager.getInstance().finishTask(url, path, false);
                }
            }
        });
        mChannel.get2(url);
    }

    public void cancel() {
        if (mChannel != null) {
            mChannel.cancelCall();
            mChannel = null;
        }
    }

    public void complete() {
        mCompleted = true;
        cancel();
    }

    public void setFileInfo(int bookId, String fileUrl, String encryptType) {
        mBookId = bookId;
        mFileUrl = fileUrl;
        mEncryptType = encryptType;
    }

    public boolean hasFileId() {
        return mFileUrl != null;
    }

    public void resetFileId() {
        mBookId = 0;
        mFileUrl = null;
        mEncryptType = null;
    }

    public void addExtraParams(HashMap<String, Object> params) {
        if (params != null) {
            mExtraParams.putAll(params);
        }
    }

    /** The file that the order pays for. */
    public String getFilePath() {
        return mFileUrl;
    }

    public String getExtra() {
        return mExtraParams.isEmpty() ? null : String.valueOf(mExtraParams);
    }

    public void setDownloadUrl(String url) {
        mFileUrl = url;
    }

    public int getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPath() {
        return mPath;
    }

    public String getContent() {
        return mContent;
    }
}
