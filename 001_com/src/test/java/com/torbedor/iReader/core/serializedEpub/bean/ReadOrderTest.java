/*
 * Parses order and chapter-pack answers with fastjson into ReadOrder, BookCatalog, ChapPackFeeInfo
 * and ChapPackDownloadInfo. Each one is then written through a Parcel and read back with its
 * CREATOR. The checks confirm that JSON keys land in differently named fields, that nested objects
 * cross the Parcel, and which values come back other than as given.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's order and chapter-pack answers are parsed and handed on through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ReadOrderTest {

    /**
     * Writes the value, rewinds to position 0 so reading starts at the first byte written, then
     * builds a new object with the creator; the parcel is recycled in finally even if reading
     * throws.
     */
    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        try {
            value.writeToParcel(p, 0);
            p.setDataPosition(0);
            return creator.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    @Test
    public void orderParsesAndSurvivesTheParcel() {
        ReadOrder order = JSON.parseObject("{\"Action\":\"download\","
                + "\"Charging\":{\"FeeType\":2,\"Price\":1.5,\"OrderUrl\":\"o\",\"DiscountInfo\":\"d\",\"status\":3},"
                + "\"DownloadInfo\":{\"ChapterId\":7,\"FeeUnit\":10,\"FileId\":42,\"FileName\":\"书\",\"DownloadUrl\":\"u\",\"Version\":2}}",
                ReadOrder.class);
        // Set by hand rather than from the JSON, so that only the Parcel can carry it back.
        order.downloadInfo.skipDrm = true;
        order.bookCatalog = JSON.parseObject("{\"bookId\":42,\"type\":1,\"data\":{\"type\":5,\"genreName\":\"g\","
                + "\"genreId\":8,\"orderId\":9},\"relResource\":[{\"book_id\":43,\"status\":1,\"type\":2}]}", BookCatalog.class);
        order.mChapPackInfo = JSON.parseObject("{\"orderId\":\"x1\",\"BookId\":42,\"FileName\":\"书\",\"StartIndex\":3,"
                + "\"EndIndex\":9,\"PayURL\":\"p\",\"DownloadURL\":\"dl\",\"assetInfo\":\"a\"}", ChapPackFeeInfo.class);

        ReadOrder back = copy(order, ReadOrder.CREATOR);
        assertEquals("download", back.action);
        assertEquals(2, back.chargingInfo.feeType);
        // nextCacheMaxNum is absent from the JSON yet comes back as -1.
        assertEquals(-1, back.chargingInfo.nextCacheMaxNum);
        assertEquals(1.5f, back.chargingInfo.price, 0f);
        assertEquals("o", back.chargingInfo.orderUrl);
        assertEquals(3, back.chargingInfo.status);
        // Expected to be null after the round trip, although the JSON gave DiscountInfo a value.
        assertNull(back.chargingInfo.discountInfo);
        assertEquals(7, back.downloadInfo.chapterId);
        assertEquals(10, back.downloadInfo.feeUnit);
        // FileId in the JSON arrives as bookId, and FileName as bookName.
        assertEquals(42, back.downloadInfo.bookId);
        assertEquals("书", back.downloadInfo.bookName);
        assertEquals("u", back.downloadInfo.downloadUrl);
        assertEquals(2, back.downloadInfo.version);
        assertTrue(back.downloadInfo.skipDrm);
        assertEquals(42, back.bookCatalog.bookId);
        // The nested data object becomes catalogResInfo: type, genreName, genreId and orderId
        // arrive as resourceType, resourceName, resourceId and resourceVersion.
        assertEquals(5, back.bookCatalog.catalogResInfo.resourceType);
        assertEquals("g", back.bookCatalog.catalogResInfo.resourceName);
        assertEquals(8, back.bookCatalog.catalogResInfo.resourceId);
        assertEquals(9, back.bookCatalog.catalogResInfo.resourceVersion);
        // Each relResource entry's book_id key arrives as bookId.
        assertEquals(43, back.bookCatalog.relResources.get(0).bookId);
        assertEquals(1, back.bookCatalog.relResources.get(0).status);
        // Here orderId is a string, unlike the numeric orderId inside the catalog data.
        assertEquals("x1", back.mChapPackInfo.orderId);
        assertEquals("书", back.mChapPackInfo.bookName);
        assertEquals(9, back.mChapPackInfo.endIndex);
        assertEquals("p", back.mChapPackInfo.payURL);
        assertEquals("dl", back.mChapPackInfo.downloadURL);
        assertEquals("a", back.mChapPackInfo.assetInfo);

        // nothing nested stays nothing
        ReadOrder empty = copy(new ReadOrder(), ReadOrder.CREATOR);
        // Writing a ReadOrder whose nested objects are null must not throw, and reading it back
        // must not invent empty instances.
        assertNull(empty.chargingInfo);
        assertNull(empty.bookCatalog);
    }

    @Test
    public void chapterPackListParsesAndSurvivesTheParcel() {
        // The body object becomes downloadInfos and its downInfo array becomes chapDownInfoList;
        // the checks use the second element to show that order is kept.
        ChapPackDownloadInfo info = JSON.parseObject("{\"code\":0,\"msg\":\"ok\",\"body\":{\"downInfo\":"
                + "[{\"chapterId\":3,\"url\":\"u3\"},{\"chapterId\":4,\"url\":\"u4\"}],\"end\":true,\"bookId\":9}}",
                ChapPackDownloadInfo.class);
        ChapPackDownloadInfo back = copy(info, ChapPackDownloadInfo.CREATOR);
        assertEquals("ok", back.msg);
        assertTrue(back.downloadInfos.end);
        assertEquals(9, back.downloadInfos.bookId);
        assertEquals(2, back.downloadInfos.chapDownInfoList.size());
        assertEquals(4, back.downloadInfos.chapDownInfoList.get(1).chapterId);
        assertEquals("u4", back.downloadInfos.chapDownInfoList.get(1).url);
    }
}
