/*
 * Mutable record of one audio request's fee and download outcome, flattened into an Android Bundle
 * by toBundle and rebuilt by fromBundle through matching string keys, so the two methods must
 * change together. Only the fields those two methods name make the trip; requestUrl, quality and
 * errorCode come back at their defaults of null and 0.
 */
package app.fee;

import android.os.Bundle;

import com.android.internal.util.Predicate;

import java.util.ArrayList;

public class AudioRequestState {
    public Exception error;         // 服务资源是否有错误 	--|
    public boolean cacheAsset;        // 请求的是否是资源		--|
    public boolean download;         // 是否是下载			--|
    public boolean buy;               // 是否是买				--|
    public String requestUrl;
    public int status;                 // 接受服务资源状态		--|
    public int quality;
    public String mediaUrl;
    public String token;
    public String type;

    public int bookId;
    public int errorCode;
    public ArrayList<Integer> chapterIds;

    public AudioRequestState() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static Bundle toBundle(AudioRequestState audio) {
        if (audio == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("mBookId", audio.bookId);
        bundle.putIntegerArrayList("mChapterIds", audio.chapterIds);
        // The first chapter id is stored under its own key for readers that want a single id;
        // fromBundle does not read it back, because it follows from mChapterIds.
        bundle.putInt("mChapterId", audio.getFirstChapterId());
        bundle.putString("mMediaUrl", audio.mediaUrl);
        bundle.putString("mToken", audio.token);
        bundle.putString("mType", audio.type);
        bundle.putSerializable("mError", audio.error);
        bundle.putBoolean("mIsDownload", audio.download);
        bundle.putBoolean("mIsBuy", audio.buy);
        bundle.putBoolean("mIsCacheAsset", audio.cacheAsset);
        bundle.putInt("mStatus", audio.status);
        return bundle;
    }

    public static AudioRequestState fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        AudioRequestState audio = new AudioRequestState();
        // Missing int and boolean keys read back as 0 and false.
        audio.bookId = bundle.getInt("mBookId");
        audio.chapterIds = bundle.getIntegerArrayList("mChapterIds");
        audio.mediaUrl = bundle.getString("mMediaUrl");
        audio.token = bundle.getString("mToken");
        // The Serializable is cast back to Exception, and a missing key leaves error null.
        if (bundle.getSerializable("mError") != null) {
            audio.error = (Exception) bundle.getSerializable("mError");
        }
        audio.download = bundle.getBoolean("mIsDownload");
        audio.buy = bundle.getBoolean("mIsBuy");
        audio.cacheAsset = bundle.getBoolean("mIsCacheAsset");
        audio.status = bundle.getInt("mStatus");
        audio.type = bundle.getString("mType");
        return audio;
    }

    /**
     * Returns the first chapter id, or -1 when the list is null or empty; for example, [12, 15]
     * gives 12.
     */
    public int getFirstChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }
}
