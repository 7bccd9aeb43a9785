/*
 * Describes one audio album as a batch-download item, filled from JSON by fastjson through the
 * @JSONField key names. The album acts as a single entry: its chapter id is always 0 and matching
 * goes by album id alone, while compareTo orders albums newest first by timeStamp.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.tools.StringUtil;

public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> implements Comparable<VoiceAlbumInfo> {

    @JSONField(name = "id")
    public        int    mVoiceAlbumId;
    @JSONField(name = "name")
    public        String mAlbumName;
    @JSONField(name = "author")
    public        String mAuthor;
    @JSONField(name = "cover")
    public        String mPicUrl;
    @JSONField(name = "coverSquare")
    public        String mCoverPic;
    @JSONField(name = "buyInfo")
    public        String mBuyInfo;
    public        int    count;
    public        long   timeStamp;                    // 节目更新时间，排序用
    @JSONField(name = "programName")
    public        String mProgramName;                 // 节目名称
    @JSONField(name = "speakerName")
    public        String mPlayer;                      // 播音员
    public        String mAlbumType; //专辑类型
    @JSONField(name = "issues")
    public        String mTotalPrograms;               // 总节目数量
    @JSONField(name = "speakerDesc")
    public        String mSpeakerDesc;                 // 专辑简介
    public        long   storageSpace = 0;             // 存储空间

    /**
     * 获取专辑简介
     */
    public String getAlbumSpeakerDesc() {
        // Falls back from the album description to the author, then to an empty string.
        if (!StringUtil.isEmptyNull(mSpeakerDesc)) {
            return mSpeakerDesc;
        } else if (!StringUtil.isEmpty(mAuthor)) {
            return mAuthor;
        } else {
            return "";
        }
    }

    /**
     * 听书作者+演播
     */
    public String getTingAuthor() {
        // Builds the label from whichever of author and narrator are present: both give "作者：A
        // 演播：B", only one gives that part alone, neither gives "".
        String author = "";
        if (!StringUtil.isEmptyNull(mAuthor) && !StringUtil.isEmpty(mPlayer)) {
            author = "作者：" + mAuthor + "  演播：" + mPlayer;
        } else if (!StringUtil.isEmpty(mAuthor)) {
            author = "作者：" + mAuthor;
        } else if (!StringUtil.isEmpty(mPlayer)) {
            author = "演播：" + mPlayer;
        }
        return author;
    }

    @Override
    public int compareTo(VoiceAlbumInfo update) {
        // Sorts by descending timeStamp, so a newer album compares as smaller and comes first; a
        // null argument compares as larger than this album.
        if (update == null) {
            return -1;
        } else if (update.timeStamp > this.timeStamp) {
            return 1;
        } else if (update.timeStamp == this.timeStamp) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public String getChapterName() {
        return mProgramName;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId == 0 ? mVoiceAlbumId : mVoiceAlbumId);
    }

    @Override
    public String getBookName() {
        return mAlbumName;
    }

    @Override
    public int getChapterId() {
        // Always 0, so chapter-based lookups treat the whole album as one item.
        return 0;
    }

    @Override
    public int getType() {
        // An empty type gives 0; a non-numeric one makes parseInt throw.
        return StringUtil.isEmpty(mAlbumType) ? 0 : Integer.parseInt(mAlbumType);
    }

    @Override
    public boolean checkEquals(VoiceAlbumInfo obj) {
        return obj != null && obj.mVoiceAlbumId == mVoiceAlbumId;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // chapterId is ignored; only the album id has to match.
        return !StringUtil.isEmpty(bookId) && bookId.equals(String.valueOf(mVoiceAlbumId));
    }
}
