/*
 * Issues integer ids for chapter-end items, with one running counter per AdType held in
 * mAdIdRecode. generateAdId advances the counter for the given type, wrapping when it gets large,
 * and passes a high-byte type constant and the counter to AdIdSpec.makeAdIdSpec. Every counter
 * starts at 0, so the first id for each type uses counter 1. getInstance lazily builds one shared
 * instance, but the public constructor also allows separate instances, each with its own counters.
 */
package com.torbedor.iReader.module.idriver.ad;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ChapterEndIdManager {
    /**
     * 章末投票
     */
    public static final int AD_TYPE_CHAP_END_VOTE = 0x0200_0000;
    /**
     * 章末广告
     */
    public static final int AD_TYPE_CHAP_END_AD = 0x0300_0000;
    /**
     * 章末 CPS 文本链接
     */
    public static final int AD_TYPE_CHAP_END_CPS_TEXT_LINK = 0x0400_0000;

    public static ChapterEndIdManager mInstance;

    /**
     * Maps a type to its high-byte constant; any other type, including AD_TYPE_CHAP_END_REC, gives
     * 0.
     */
    private int adType2int(AdType adType) {
        int adTypeINT = 0;
        switch (adType) {
            case AD_TYPE_CHAP_END_VOTE:
                adTypeINT = (AD_TYPE_CHAP_END_VOTE);
                break;
            case AD_TYPE_CHAP_END_AD:
                adTypeINT = (AD_TYPE_CHAP_END_AD);
                break;
            case AD_TYPE_CHAP_END_CPS_TEXT_LINK:
                adTypeINT = AD_TYPE_CHAP_END_CPS_TEXT_LINK;
                break;
        }
        return adTypeINT;
    }

    /**
     * 用于索引 当前 AdType 已经生成到哪一个 AdId
     */
    public final ConcurrentHashMap<AdType, AtomicInteger> mAdIdRecode = new ConcurrentHashMap<>();

    public ChapterEndIdManager() {

        mAdIdRecode.put(AdType.AD_TYPE_CHAP_END_REC, new AtomicInteger(0));
        mAdIdRecode.put(AdType.AD_TYPE_CHAP_END_VOTE, new AtomicInteger(0));
        mAdIdRecode.put(AdType.AD_TYPE_CHAP_END_AD, new AtomicInteger(0));
        mAdIdRecode.put(AdType.AD_TYPE_CHAP_END_CPS_TEXT_LINK, new AtomicInteger(0));

    }

    public static ChapterEndIdManager getInstance() {
        if (mInstance == null) {
            synchronized (ChapterEndIdManager.class) {
                if (mInstance == null) {
                    mInstance = new ChapterEndIdManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Synchronized because the get, the check and the set on the counter are separate steps;
     * without the lock, two callers could read the same value and get the same id.
     */
    public synchronized int generateAdId(AdType adType) {

        // UNKNOWN has no entry in mAdIdRecode, so the get below would return null for it.
        if (adType == AdType.UNKNOWN) {
            throw new IllegalArgumentException("AdType 不能为 UNKNOWN ！！！");
        }
        AtomicInteger adTypeId = mAdIdRecode.get(adType);
        int recodeId = adTypeId.get();
        // Keeps the counter within 24 bits, below the type constants. A stored 0xFFFFFF becomes 0
        // and then 1, so counters run from 1 to 0xFFFFFF and repeat.
        if (recodeId >= 0x00FF_FFFF) {
            // 达到 0xFFFFFF 后从头循环使用
            recodeId = 0;
        }
        recodeId += 1;
        int id = AdIdSpec.makeAdIdSpec(adType2int(adType), recodeId);
        adTypeId.set(recodeId);
        return id;
    }

    public enum AdType {
        AD_TYPE_CHAP_END_REC,
        AD_TYPE_CHAP_END_VOTE,
        AD_TYPE_CHAP_END_AD,
        AD_TYPE_CHAP_END_CPS_TEXT_LINK,
        UNKNOWN
    }

}
