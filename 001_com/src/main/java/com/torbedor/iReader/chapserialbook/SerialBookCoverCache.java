/*
 * Stores series-book covers in the serial-book directory, naming each file by the hash code of its
 * URL so that downloadCover and getCoverPath agree on where a cover lives.
 */
package com.torbedor.iReader.chapserialbook;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import app.gift.GiftHelper;

/**
 * 系列书封面下载缓存
 */
public class SerialBookCoverCache {

    public SerialBookCoverCache() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * coverUrl must be non-null, since its hashCode is part of the path.
     */
    public static String getCoverPath(String coverUrl) {
        return PATH.getChapSerialBookDir() + coverUrl.hashCode();
    }

    /**
     * Skips empty URLs and covers already on disk, so each cover file is fetched only once.
     */
    public static void downloadCover(String coverUrl) {
        if (TextUtils.isEmpty(coverUrl)) {
            return;
        }

        String coverPath = getCoverPath(coverUrl);
        if (FILE.isExist(coverPath)) {
            return;
        }

        GiftHelper.downloadFile(coverUrl, coverPath);
    }
}
