/*
 * Holds one audio chapter's identity, playback position, purchase flags and download state. The
 * fastjson annotations rename some fields to server keys such as programId and programName, and
 * leave the playback-only fields out of serialized output. Through the DownloadData overrides, the
 * download layer identifies a chapter by its book id plus chapter id, marks it finished or pending
 * through mStatus, and asks whether it is owned through isBuy and isFree. bean2Bundle copies a
 * subset of the fields into an Android Bundle.
 */
package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

public class ChapterBean extends DownloadData<ChapterBean> implements Serializable {

    /** 章节id */
    @JSONField(name = "programId")
    public int mChapterId;
    /** 书id */
    public int mBookId;
    /** 书名 */
    public String mBookName;
    /** 章节名称 */
    @JSONField(name = "programName")
    public String mChapterName;
    /**
     * Carries the server's quality value; no method in this class reads it.
     */
    @JSONField(name = "quality")
    public int mQuality;
    /** 1 表示已购买 */
    public int isBuy;
    /** 0-收费的, 1-免费的 */
    public int isFree;
    /** 类型 */
    public int mType;
    /** 播放时长 */
    @JSONField(name = "programDuration")
    public int mDuration;

    /** 播放位置 */
    public int mPosition;
    /** 当前播放的百分比 **/
    @JSONField(serialize = false)
    public float percent;
    /**
     * Marked serialize = false, so fastjson leaves it out of the JSON output, as with every field
     * annotated this way.
     */
    @JSONField(serialize = false)
    public int seekBy;
    @JSONField(serialize = false)
    public boolean playFree;
    /** 是否为试听 */
    @JSONField(serialize = false)
    public boolean isPreview;
    /** 播放地址 */
    public String mMediaUrl;
    /**
     * Included in bean2Bundle and in serialized JSON, unlike the preview fields below.
     */
    public String mToken;
    @JSONField(serialize = false)
    public int mNextId;

    /** 播放文件路径 */
    public String mFilePath;
    /** 文件大小 */
    @JSONField(name = "programSize")
    public String mSize;
    /**
     * Not annotated, so it is written out whenever the bean is serialized.
     */
    public int mBufferingProgress;
    public int isEnd;

    /** 下载进度 */
    @JSONField(serialize = false)
    public int mProgress;

    /** 是否能下载 */
    public boolean canDownload = false;
    /** 下载状态 */
    public DownloadStatus mStatus;
    @JSONField(serialize = false)
    public boolean checkNet = true;
    /** 试听音频地址 */
    @JSONField(serialize = false)
    public String preAudioUrl;
    /** 试听音频时长 */
    @JSONField(serialize = false)
    public int preAudioDuration;

    /**
     * Not annotated and read by no method here.
     */
    public boolean needPlayFeeGuide;

    /**
     * 是否为同一本书的同一章节，通过书id和章节id判断。
     * */
    public boolean equals(ChapterBean bean) {
        // Two beans match when book id and chapter id are equal; name, type and status are
        // ignored.
        if (bean == null) return false;
        return bean.mBookId == mBookId && bean.mChapterId == mChapterId;
    }

    @JSONField(serialize = false)
    public String getReadPosition() {
        // Joins chapter id, position and duration with underscores; for example chapter 12,
        // position 3400 and duration 600 give "12_3400_600".
        return mChapterId + "_" + mPosition + "_" + mDuration;
    }

    public boolean isDownloaded() {
        // A null status counts as not downloaded, which is the state that setNeedsDownload
        // produces.
        return mStatus != null && mStatus.equals(DownloadStatus.FINISH);
    }

    @Override
    public void setDownloaded() {
        mStatus = DownloadStatus.FINISH;
    }

    @Override
    public void setNeedsDownload() {
        // Clearing the status to null is what makes isDownloaded return false again.
        mStatus = null;
    }

    @Override
    public int getChapterId() {
        return mChapterId;
    }

    @Override
    public String getChapterName() {
        return mChapterName;
    }

    @Override
    public String getFileSize() {
        return mSize;
    }

    @Override
    public boolean checkEquals(ChapterBean dataBean) {
        // Same identity rule as equals(ChapterBean), so a null argument gives false.
        return dataBean != null && mBookId == dataBean.mBookId && mChapterId == dataBean.mChapterId;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // The book id text must equal the decimal form of mBookId exactly, so "0042" does not
        // match book 42; any id for which StringUtil.isEmpty is true fails at once.
        return !StringUtil.isEmpty(bookId) && bookId.equals(String.valueOf(mBookId)) && chapterId == mChapterId;
    }

    @Override
    public boolean checkEquals(int bookId, int chapterId) {
        return mBookId == bookId && mChapterId == chapterId;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean isAsset() {
        // A free chapter counts as owned whatever isBuy holds.
        return isBuy == 1 || isFree == 1;
    }

    @Override
    public void setAsset(boolean hasAsset) {
        // Only isBuy changes, so a chapter with isFree set to 1 still reports isAsset true after
        // setAsset(false).
        isBuy = hasAsset ? 1 : 0;
    }



    public Bundle bean2Bundle() {
        // The keys are the field names; isBuy, isFree, mStatus, mSize and the preview fields are
        // not copied.
        Bundle bundle = new Bundle();
        bundle.putInt("mBookId", this.mBookId);
        bundle.putString("mBookName", this.mBookName);
        bundle.putInt("mChapterId", this.mChapterId);
        bundle.putString("mChapterName", this.mChapterName);
        bundle.putInt("mType", this.mType);
        bundle.putInt("mPosition", this.mPosition);
        bundle.putInt("mDuration", this.mDuration);
        bundle.putString("mMediaUrl", this.mMediaUrl);
        bundle.putString("mToken", this.mToken);
        bundle.putString("mFilePath", this.mFilePath);
        bundle.putInt("mBufferingProgress", mBufferingProgress);
        bundle.putInt("isEnd", this.isEnd);
        return bundle;
    }
}
