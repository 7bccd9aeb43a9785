/*
 * Carries the fee check result for a chapter. mStatus and isPreview choose between full play,
 * preview and purchase; DownloadInfo holds the credential for full play and OrderInfo the purchase
 * page. Every field is public and unchecked.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 音频章节计费查询的结果
 */
public class ClubFeeBean {
    /** 3 表示需购买, 其他为可播放 (1 为按账号计费) */
    public int mStatus;
    /** "Y" 表示可试听 */
    public String isPreview;
    /** 试听音频地址 */
    public String preAudioUrl;
    /** 试听音频时长 */
    public int preAudioDuration;
    /** 完整音频时长 */
    public int audioDuration;
    /**
     * Null unless set, as is mOrderInfo.
     */
    public DownloadInfo mDownloadInfo;
    /** 需购买时的订购页 */
    public OrderInfo mOrderInfo;

    public static class OrderInfo {
        public String mUrl;
    }

    /**
     * 播放/下载凭证
     */
    public static class DownloadInfo {
        public String mDownloadUrl;
        public String mToken;
        /** token 类型 */
        public String mType;
        public String mVipCode;
        public int isHighQuality;
        public int mDrmStatus;
    }
}
