/*
 * Serializable holder of one ad's id and the start and end of its validity window in milliseconds,
 * read and written through plain accessors and printed field by field by toString.
 */
package com.vivo.adsdk.common.model;

import java.io.Serializable;

/**
 * <p>主要属性：id,广告id，广告请求过期时间
 * <p>功能列表：广告请求过期时间数据
 */
public class ADIntervalModel implements Serializable{


    // 对应adModel的id
    private long mADID;

    //广告有效开始时间,单位毫秒
    private long mADValidateFrom;

    //广告有效结束时间,单位毫秒
    private long mADValidateEnd;

    public long getADID() {
        return mADID;
    }

    public void setADID(long mADID) {
        this.mADID = mADID;
    }

    public long getADValidateFrom() {
        return mADValidateFrom;
    }

    public void setADValidateFrom(long mADValidateFrom) {
        this.mADValidateFrom = mADValidateFrom;
    }

    public long getADValidateEnd() {
        return mADValidateEnd;
    }

    /**
     * Setters store values as given, so nothing checks that the end comes after the start, and a
     * new instance has all three fields at 0.
     */
    public void setADValidateEnd(long mADValidateEnd) {
        this.mADValidateEnd = mADValidateEnd;
    }

    @Override
    public String toString() {
        return "ADIntervalModel{" +
                "mADID=" + mADID +
                ", mADValidateFrom=" + mADValidateFrom +
                ", mADValidateEnd=" + mADValidateEnd +
                '}';
    }

}
