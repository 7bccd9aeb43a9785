/*
 * Holds a chapter's stored play credential, keyed by album and audio id, with token, url and
 * quality fields. isValid allows reuse only when both the token and the url are non-blank.
 */
package com.torbedor.iReader.voice.entity;

import com.torbedor.iReader.tools.StringUtil;

/**
 * 音频章节的播放凭证 (地址与 token), 按专辑/章节存于本地, 再次播放或下载时免去计费请求
 */
public class AlbumAssetBean {
    public int mAlbumId;
    public int mAudioId;
    public int mType;
    public String mToken;
    public String mTokenType;
    public String mVipCode;
    public int mQuality;
    public int mStatus;
    public int mDrmStatus;
    public String mUrl;

    /** 有 token 和地址的凭证才可直接使用 */
    public boolean isValid() {
        return !StringUtil.isBlank(mToken) && !StringUtil.isBlank(mUrl);
    }
}
