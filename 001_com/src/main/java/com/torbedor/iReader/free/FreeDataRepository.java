/*
 * Holds free-mode data for FreeControl by combining server requests through FreeFetcher, values
 * persisted through prefStore, and the last FreeInfo received in this process. A successful
 * request replaces freeData and persists its ad flag, URLs and an AES-encrypted expiry in seconds.
 * The getters prefer freeData and fall back to stored values or defaults. A free ad is valid only
 * when the stored flag is 1 and the decrypted expiry lies after the current time stamp.
 */
package com.torbedor.iReader.free;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.StringUtil;

public class FreeDataRepository implements FreeRequester {
    private FreeFetcher remoteSource = new FreeFetcher();
    private FreeControl2 prefStore = new FreeControl2();
    private FreeInfo freeData;
    /**
     * -1 means not yet known; readExpireSeconds loads the value lazily, and each save overwrites
     * it directly.
     */
    private int expireSeconds = -1;
    /**
     * Created on the first save and reused for every later encrypt and decrypt.
     */
    private String encryptKey;

    @Override
    public void requestSetFree(int type, final SetFreeCallback callback) {

        remoteSource.requestSetFree(type, new SetFreeCallback() {
            @Override
            public void onSuccess(FreeInfo freeData) {
                // The outer field is set before the data is persisted and before the caller hears
                // of success, so getters called inside the callback already see the new data.
                FreeDataRepository.this.freeData = freeData;
                saveFreeInfo(freeData);
                if (callback != null) {
                    callback.onSuccess(freeData);
                }
            }

            @Override
            public void onFail(String errMsg) {
                if (callback != null) {
                    callback.onFail(errMsg);
                    // The toast appears only when a callback was passed and the message is
                    // non-empty.
                    if (!TextUtils.isEmpty(errMsg)) {
                        APP.showToast(errMsg);
                    }
                }
            }
        });
    }

    @Override
    public void requestGetFree(final GetFreeCallback callback) {
        remoteSource.requestGetFree(new GetFreeCallback() {
            @Override
            public void onLoadSuccess(FreeInfo freeData) {
                FreeDataRepository.this.freeData = freeData;
                saveFreeInfo(freeData);// 缓存服务器返回的数据
                if (callback != null) {
                    callback.onLoadSuccess(freeData);
                }
            }

            @Override
            public void onLoadFail() {
                if (callback != null) {
                    callback.onLoadFail();
                }
            }
        });
    }

    public FreeInfo getFreeData() {
        return freeData;
    }

    public int getMode() {
        return prefStore.getFreeMode();
    }

    public int getCurrentMode() {
        return prefStore.getCurrentFreeMode();
    }

    private int readExpireSeconds() {

        // A failed decrypt or parse leaves the value at -1, so the next call tries again; after
        // one success the stored value is not read again.
        if (expireSeconds == -1) {
            String ranExpireDate = prefStore.getExpireDate();
            if (!StringUtil.isEmpty(ranExpireDate)) {
                try {
                    String valueDate = AesUtil.decrypt(ranExpireDate, encryptKey);
                    if (!StringUtil.isEmpty(valueDate))
                        expireSeconds = Integer.parseInt(valueDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return expireSeconds;
    }

    // 失效时间晚于当前时间
    private boolean isFreeValid() {
        // The time stamp is divided by 1000, so it is treated as milliseconds against an expiry in
        // seconds. For example, a stamp of 5,000,000 gives 5,000 s, which is valid for an expiry
        // of 6000 but not 4000. A stamp of 0 or less is never valid.
        return currentTimeStamp() > 0 && readExpireSeconds() > currentTimeStamp() / 1000;
    }

    private long currentTimeStamp() {
        return core.getTimeStamp();
    }

    public void saveFreeAd(int freeAd, String expireDate, int freeExpire) {
        prefStore.setFreeAd(freeAd);
        prefStore.setExpireDateStr(expireDate);
        // The plain value stays in memory, so later reads skip decryption; prefStore keeps only
        // the encrypted string.
        expireSeconds = freeExpire;
        if (StringUtil.isEmpty(encryptKey))
            encryptKey = createEncryptKey();
        try {
            // The expiry is encrypted as its decimal text, so 6000 becomes "6000" before AES, and
            // readExpireSeconds parses it back with Integer.parseInt.
            String ranExpireDate = AesUtil.encrypt(expireSeconds + "", encryptKey);
            prefStore.setExpireDate(ranExpireDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveFreeInfo(FreeInfo freeInfo) {
        if (freeInfo == null)
            return;
        // vipType becomes the ad flag, and isFreeMode treats only 1 as on.
        prefStore.setFreeAd(freeInfo.vipType);
        // These are the vip URLs (moreUrlValue and mineUrlValue), not the top-level moreUrl and
        // mineUrl.
        prefStore.setFreeAdUrl(freeInfo.moreUrlValue);
        prefStore.setFreeAdDialogUrl(freeInfo.mineUrlValue);
        expireSeconds = freeInfo.vipExpire;
        if (StringUtil.isEmpty(encryptKey))
            encryptKey = createEncryptKey();
        try {
            String ranExpireDate = AesUtil.encrypt(expireSeconds + "", encryptKey);
            prefStore.setExpireDate(ranExpireDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String createEncryptKey() {
        return AesUtil.createKey("");
    }

    public boolean isFreeMode() {
        return prefStore.getFreeAd() == 1 && isFreeValid();
    }

    public String getFreeAdUrl() {
        // The in-memory copy wins even when its URL is empty; the saved one is read only before
        // any request has succeeded in this process.
        if (freeData != null)
            return freeData.moreUrlValue;
        else
            return prefStore.getFreeAdUrl();
    }

    public String getFreeAdDialogUrl() {
        if (freeData != null)
            return freeData.mineUrlValue;
        else
            return prefStore.getFreeAdDialogUrl();
    }

    /**
     * Without loaded data these return 0 or an empty string; they never read from storage.
     */
    public int getRetainInterval() {
        if (freeData != null)
            return freeData.retainInterval;
        else
            return 0;
    }

    public String getPopBackgroundUrl() {
        if (freeData != null)
            return freeData.popBackground;
        else
            return "";
    }

    public String getQuestionnaireUrl() {
        if (freeData != null)
            return freeData.questionnaireUrl;
        else
            return "";
    }

    public String getExpireDate() {
        return prefStore.getExpireDate();
    }

    public boolean isFreeCurrent() {
        return prefStore.isFreeModeOn();
    }

    public boolean isFreeAbleCurrent() {
        return prefStore.isPaidMode();
    }

    public void saveCurrentMode(int currentMode) {
        prefStore.setCurrentFreeMode(currentMode);
    }

    public void saveMode(int mode) {
        prefStore.setFreeMode(mode);
    }

    public void saveExitDialogShowTime() {
        prefStore.saveExitDialogTime();
    }

    public int getExitDialogShowTime() {
        return prefStore.getExitDialogTime();
    }

    public int getRecomDialogShowTime() {
        return prefStore.getRecommendDialogTime();
    }

    public void saveRecomDialogShowTime() {
        prefStore.saveRecommendDialogTime();
    }
}
