/*
 * Static helpers for cartoon books: they open the reader, chapter list, selections page and fee
 * page, parse a chapter's page-list JSON and a cartoon's chapter-list JSON, and keep the cartoon's
 * shelf entry in the book database. Every reader launch ends in startCartoonActivity, which clamps
 * chapter and page to at least 1 and then either starts the reader or starts it for a result.
 * Shelf entries are built by saveBookItem and its variants. Each entry stores the chapter file
 * path, a read position written by setReadPosition and read back by parseOpenPosition, and the
 * STATE_DOWNLOADED marker set by saveBook. These methods also set the CartoonHelper open-mode flag
 * to true when they create a new entry and false when they reuse one. The only mutable static
 * field is the lazily built bitmap decode options.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static.
 */
public class CartoonUtils {

    /**
     * Keys of the chapter head JSON and of each entry in its page list, read by parseCartoonHead.
     */
    public static final String KEY_CHAP_NAME = "chapName";
    public static final String KEY_PAGE_COUNT = "pageCount";
    public static final String KEY_EPUB_URL = "epubURL";
    public static final String KEY_PAGE_LIST = "pageList";
    public static final String KEY_INDEX = "index";
    public static final String KEY_TYPE = "type";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_URL = "url";
    public static final String KEY_SIZE = "size";
    public static final String KEY_READ_TYPE = "readType";
    public static final String KEY_OPEN_TYPE = "openType";


    /**
     * KEY_READ_TYPE_LEGACY holds the same string as KEY_READ_TYPE, so both refer to the same JSON
     * field.
     */
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_INITIAL_OPEN_TYPE = "initialOpenType";
    public static final String KEY_CUSTOM_OPEN_TYPE = "customOpenType";
    public static final String KEY_READ_TYPE_LEGACY = "readType";


    /**
     * VALUE_THREE is used by isTypeTwo, which compares against VALUE_THREE - 1, that is 2.
     */
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
    public static final int VALUE_THREE = 3;


    public static final int PAGE_BATCH_SIZE = 8;

    /**
     * Both constants equal 1. openCartoonFromHead passes MODE_DEFAULT as the page number, and
     * parseOpenPosition uses it as the fallback for both slots.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DEFAULT = 1;

    public static final int TYPE_PAINT_NORMAL = 0x1100;

    public static final int TIMEOUT_MS = 2000;

    public static final int ERROR_CODE_INVALID = -100009;

    /**
     * saveBook writes this marker into BookItem.mDownTotalSize, and isBookDownloaded and
     * isDownloadedState compare against it.
     */
    public static final int STATE_DOWNLOADED = 4369;

    // 书架阅读位置存储标记
    private static final String PREFIX_MARK = "$##";
    private static final String SUFFIX_MARK = "##$";
    /**
     * Separates chapter id from page id inside the markers. String.split treats it as a regex, but
     * a lone '-' matches literally.
     */
    private static final String SEPARATOR = "-";

    /**
     * Created on the first call to getDecodeOptions and then handed to every caller, so a change
     * made by one caller affects later decodes.
     */
    private static BitmapFactory.Options decodeOptions;


    public static final String MSG_CARTOON_ID_NULL = "cartoonId is null";
    public static final String MSG_FILE_NOT_EXIST = "File is No exsit";
    public static final String MSG_PARSE_ERROR = "File is Parser Error";

    /**
     * Keys of the chapter-list JSON read by parsePaints (the attr object, the freecp array and the
     * chapters array) and of the chapter head (bookID, chapID).
     */
    public static final String KEY_ATTR = "attr";
    public static final String KEY_BOOK_ID_JSON = "bookId";
    public static final String KEY_BOOK_NAME = "bookName";
    public static final String KEY_TOTAL_CP = "totalcp";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CS = "cs";
    public static final String KEY_VERSION = "version";
    public static final String KEY_FREE_CP = "freecp";
    public static final String KEY_CHAPTERS = "chapters";
    public static final String KEY_ID = "id";
    public static final String KEY_CHAPTER_NAME = "chapterName";
    public static final String KEY_FILE_SIZE = "size";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_BOOK_ID_UPPER = "bookID";
    public static final String KEY_BOOK_NAME_ALT = "bookName";
    public static final String KEY_CHAP_ID = "chapID";

    /**
     * Starts the fee page from the application context with the url as the only extra. It then
     * applies a 500 ms slide-in-from-bottom animation, with no exit animation, to the given
     * activity.
     */
    public static final void startReFeeActivity(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setClass(APP.getAppContext(), ActivityReFee.class);
        intent.putExtra("url", url);
        APP.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
    }


    /**
     * Opens the chapter named by a downloaded head at page 1 (MODE_DEFAULT), not full screen, with
     * no request code. mBookId must be numeric, or Integer.parseInt throws and nothing is shown.
     */
    public static final void openCartoonFromHead(CartoonHeadResult cartoonHead) {
        if (cartoonHead == null || cartoonHead.mHead == null) {
            APP.showToast(R.string.book_open_error);
        } else {
            CartoonUtils.startCartoonActivity(
                    Integer.parseInt(cartoonHead.mHead.mBookId),
                    cartoonHead.mHead.mChapID,
                    CartoonUtils.MODE_DEFAULT,
                    false, 0, false);
        }
    }

    /**
     * @param cartoonId 漫画ID
     * @param paintId   章节ID
     * @param pageId    页码ID
     */
    public static final void openCartoon(int cartoonId, int paintId, int pageId) {
        openCartoonWithFlags(cartoonId, paintId, pageId, false, false);
    }


    public static final void openCartoonWithFlags(int cartoonId, int paintId, int pageId, boolean isFullScreen, boolean isTag) {
        startCartoonActivity(cartoonId, paintId, pageId, isFullScreen, 0, isTag);
    }

    /**
     * A requestCode of 0 makes startCartoonActivity use a plain start, so callers that want a
     * result must pass a non-zero code.
     */
    public static final void openCartoonForResult(int cartoonId, int paintId, int pageId, int requestCode) {
        startCartoonActivity(cartoonId, paintId, pageId, false, requestCode, false);
    }

    /**
     * Common launcher for the reader. A chapter id below 1 becomes 1, and so does a page id below
     * 1 once the zero check has passed. The reader gets the cartoon id as a String extra, and
     * "startShelef" carries isTag.
     */
    public static final void startCartoonActivity(int cartoonId, int paintId, int pageId, boolean isFullScreen, int requestCode, boolean isTag) {
        int currentPaintId = paintId < 1 ? 1 : paintId;
        // Because the chapter id is already clamped, only a zero cartoon id or a zero page id
        // fails here. For example, (5, 0, -2) opens chapter 1 at page 1, while (5, 2, 0) falls
        // through to the error toast.
        if (cartoonId != 0 && currentPaintId != 0 && pageId != 0) {
            int currentPageId = pageId < 1 ? 1 : pageId;
            Intent intent = new Intent();
            intent.setClass(APP.getAppContext(), ActivityCartoon.class);
            intent.putExtra("cartoonId", String.valueOf(cartoonId));
            intent.putExtra("paintId", currentPaintId);
            intent.putExtra("pageId", currentPageId);
            intent.putExtra("startShelef",isTag);
            if (!isFullScreen) {
                // FLAG_ACTIVITY_SINGLE_TOP is added only when not full screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // CLEAR_TOP is always added, so an ActivityCartoon already in the task is brought
            // forward and the activities above it are removed instead of stacking a second reader.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (requestCode == 0)
                APP.startActivity(intent);
            else
                APP.startActivityForResult(intent, requestCode);
            return;
        }
        // Reached only for a zero cartoon id or page id. It shows the open-error toast and posts
        // message 920045 to the app handler.
        APP.showToast(R.string.book_open_error);
        APP.sendEmptyMessage(920045);
    }


    /**
     * 检查索引是否为未设置的默认值(Integer.MIN_VALUE/MAX_VALUE)
     */
    public static final boolean isUnsetIndex(CartoonPaintHead.PageInfo page) {
        // A null page counts as unset, as does a pageId left at either extreme int value.
        if (page == null || page.pageId == Integer.MIN_VALUE || page.pageId == Integer.MAX_VALUE)
            return true;
        return false;
    }

    /**
     * Returns null for an empty string or on any JSONException, including a missing pageList,
     * bookID, bookName, chapID or chapName. epubURL, readType and openType are optional. Pages are
     * renumbered from 1 in output order, so a long page counts as several pages.
     */
    public static final CartoonPaintHead parseCartoonHead(String dataJson) {
        if (StringUtil.isEmpty(dataJson))
            return null;

        CartoonPaintHead result = null;
        try {
            JSONObject json = new JSONObject(dataJson);
            // 章节信息
            result = new CartoonPaintHead();
            result.mBookId = json.getString(CartoonUtils.KEY_BOOK_ID_UPPER);
            result.mBookName = json.getString(CartoonUtils.KEY_BOOK_NAME_ALT);
            result.mChapID = json.getInt(CartoonUtils.KEY_CHAP_ID);
            result.mChapName = json.getString(KEY_CHAP_NAME);
            result.mEpubURL = json.optString(KEY_EPUB_URL);
            result.mReadType = json.optInt(KEY_READ_TYPE);
            result.mOpenType = json.optInt(KEY_OPEN_TYPE);

            // 页面列表
            JSONArray jsonArray = json.getJSONArray(KEY_PAGE_LIST);
            // When pageList is empty, mPages stays as CartoonPaintHead's default because no list
            // is assigned.
            if (jsonArray != null && jsonArray.length() > 0) {
                List<CartoonPaintHead.PageInfo> pages = new ArrayList<CartoonPaintHead.PageInfo>();

                int length = jsonArray.length();
                int num = 0;
                // num counts the pages emitted so far. Each output pageId is num plus its
                // position, which keeps ids continuous across both split and normal pages.
                for (int i = 0; i < length; i++) {
                    CartoonPaintHead.PageInfo page = new CartoonPaintHead.PageInfo(result);
                    JSONObject pageJson = jsonArray.getJSONObject(i);
                    page.pageId = pageJson.getInt(KEY_INDEX);
                    page.imagePath = pageJson.getString(KEY_TYPE);
                    page.imageUrl = pageJson.getString(KEY_URL);
                    page.pageType = pageJson.getInt(KEY_WIDTH);
                    page.pageHeight = pageJson.getInt(KEY_HEIGHT);
                    page.pageWidth = pageJson.optInt(KEY_SIZE);
                    page.chapter = result;
                    page.startOffset = page.pageId;
                    page.endOffset = 0;
                    page.sortOrder = page.pageHeight;
                    // One long page is enough to switch the whole chapter to line reading mode,
                    // even when the chapter has only one page.
                    if (page.isLongPage()) {
                        // 就算只有一页长图，也替换成line模式。
                        result.changeReaderTypeToLine();
                    }

                    // A long page is never added itself; only its slices are. Each slice keeps the
                    // source index in startOffset, its top y in endOffset and its bottom y in
                    // sortOrder. For example, with num=4 and height 2500, the slices are ids 5 and
                    // 6 at y 0-1000 and 1000-2000, then a remainder of id 7 at y 2000-2500, and
                    // num ends at 7.
                    if (page.isLongPage()) {
                        // 长图处理：按1000像素高度切分
                        int unit = 1000;
                        int mod = page.pageHeight % unit;
                        int div = page.pageHeight / unit;

                        int sliceIndex = 0;
                        for (; sliceIndex < div; sliceIndex++) {
                            CartoonPaintHead.PageInfo newPage = new CartoonPaintHead.PageInfo(result);
                            newPage.imagePath = page.imagePath;
                            newPage.pageType = page.pageType;
                            newPage.imageUrl = page.imageUrl;
                            newPage.startOffset = page.pageId;
                            newPage.pageHeight = unit;
                            newPage.pageId = num + sliceIndex + 1; // 重新刷新页码
                            newPage.endOffset = sliceIndex * unit;
                            newPage.sortOrder = newPage.endOffset + unit;
                            newPage.pageWidth = page.pageWidth;
                            newPage.chapter = result;
                            pages.add(newPage);
                        }

                        // The remainder slice exists only when the height is not a multiple of
                        // 1000. A height of 3000 gives exactly three full slices, and a long page
                        // under 1000 px gives just this one slice.
                        if (mod != 0) {
                            CartoonPaintHead.PageInfo newPage = new CartoonPaintHead.PageInfo(result);
                            newPage.imagePath = page.imagePath;
                            newPage.pageType = page.pageType;
                            newPage.imageUrl = page.imageUrl;
                            newPage.startOffset = page.pageId;
                            newPage.pageId = num + sliceIndex + 1;
                            newPage.pageHeight = mod;
                            newPage.endOffset = sliceIndex * unit;
                            newPage.sortOrder = newPage.endOffset + mod;
                            newPage.pageWidth = page.pageWidth;
                            newPage.chapter = result;
                            pages.add(newPage);
                            num += 1;
                        }
                        // The full slices are counted here; the remainder was counted above.
                        num += div;
                    } else {
                        // 普通图片处理
                        num += 1;
                        // A normal page keeps its own JSON entry, but its index is replaced by the
                        // running count. Its original index stays in startOffset.
                        page.pageId = num;
                        pages.add(page);
                    }
                }

                if (pages.size() > 0) {
                    result.mPages = pages;
                }
            }
        } catch (JSONException e) {
            // A parse failure discards the partly filled head, so callers see only null.
            result = null;
            LOG.E("CartoonLoader", "parseHeader()---json parse exception");
        }
        return result;
    }


    /**
     * The cancel listener receives the user data passed to showProgressDialog, which is
     * downloadUrl here. Cancelling therefore stores that URL in FeeManager before closing the head
     * step.
     */
    public static final void showOpeningFeeDialog(final String downloadUrl) {
        APP.ProgressCancelListener listener = new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object id) {
                String value = (String) id; // 回调的用户数据Key值
                FeeManager.getInstance().setDownloadUrl(value);
                // the dropped order ends the comic head step as failed, so the queue goes on
                CartoonHeadManager.getInstance().finishTask(null, value, false);
            }
        };
        APP.showProgressDialog(APP.getString(R.string.opening_tip), listener, downloadUrl);
    }

    /**
     * Cancelling this dialog cancels the CartoonHeadManager task keyed by the same download URL.
     */
    public static final void showOpeningDownloadDialog(final String downloadUrl) {
        APP.ProgressCancelListener listener = new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object id) {
                String value = (String) id; // 回调的用户数据Key值
                CartoonHeadManager.getInstance().cancelTask(value);
            }
        };
        APP.showProgressDialog(APP.getString(R.string.opening_tip), listener, downloadUrl);
    }

    /**
     * @param size 单位是byte
     */
    public static String formatSize(long size) {
        // Converts bytes to MB as a float and shows two decimals. For example, 5242880 gives
        // "5.00MB" and 1610612736 gives 1536 MB, which is over 1024, so it shows "1.50GB".
        float M = size / 1024f / 1024f;
        DecimalFormat df = new DecimalFormat("0.00");
        if (M > 1024) {
            M /= 1024;
            String m = df.format(M);
            return m + "GB";
        } else {
            String m = df.format(M);
            return m + "MB";
        }
    }


    public static int getColumnCount(Context context) {

        // Divides the screen width minus a 15dp margin by a 115dp cell width (90 + 25). At a
        // density where 1dp is 3px, a 1080px screen gives (1080-45)/345 = 3 columns.
        int width = DeviceInfor.DisplayWidth();
        int advance = Util.dipToPixel2(context, 15);
        int contentWidth = width - advance;
        int defaultWidth = Util.dipToPixel2(context, 90 + 25);
        int columnCount = contentWidth / defaultWidth;

        // Narrow screens still get at least 3 columns, even if the cells then overlap the computed
        // width.
        columnCount = columnCount >= 3 ? columnCount : 3;
        return columnCount;
    }

    public static String getNetTypeLabel() {
        String netText = "2G";
        // The codes 1-4 map to WIFI, 2G, 3G and 4G. Any other non-negative code keeps the "2G"
        // default, and -1 gives the localized no-network text.
        int networkType = DeviceInfor.parserNetType();
        if (networkType != -1) {
            switch (networkType) {
                case 1:
                    netText = "WIFI";
                    break;
                case 2:
                    netText = "2G";
                    break;
                case 3:
                    netText = "3G";
                    break;
                case 4:
                    netText = "4G";
                    break;
                default:
                    break;
            }
        } else {
            netText = APP.getString(R.string.cartoon_net_invalid);
        }
        return netText;
    }

    /**
     * For example, makeKey("12", 3) gives "12_3". The core key appends the content flag, as in
     * "Core_12_3_true", and the page cache key appends the page, as in "PageCache_12_3_7".
     */
    public static String makeKey(String cartoonId, int paintId) {
        return cartoonId + "_" + paintId;
    }

    public static String makeCoreKey(String cartoonId, int paintId, boolean hasContent) {
        return "Core_" + cartoonId + "_" + paintId + "_" + hasContent;
    }

    public static String makePageCacheKey(String cartoonId, int paintId, int pageId) {
        return "PageCache_" + cartoonId + "_" + paintId + "_" + pageId;
    }

    public static BitmapFactory.Options getDecodeOptions() {
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565; // 每个像素占用的字节数（默认ARGB_8888）
        }
        return decodeOptions;
    }

    /**
     * Packs the bitmap into 4 bytes per pixel, row by row, in B, G, R, A order taken from the ARGB
     * int. The outer loop runs over columns, but each index is computed from (y, x), so the output
     * is still row-major. For example, a 2x2 bitmap gives 16 bytes, and pixel (1,1) starts at
     * (1*2+1)*4 = 12.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bits = 4;
        byte[] bytes = new byte[width * height * bits];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int color = bitmap.getPixel(x, y);
                int xy = (y * width + x) * bits;
                bytes[xy] = (byte) ((color) & 0xff);           // B
                bytes[xy + 1] = (byte) ((color >> 8) & 0xff);  // G
                bytes[xy + 2] = (byte) ((color >> 16) & 0xff); // R
                bytes[xy + 3] = (byte) ((color >> 24) & 0xff); // A(透明度)
            }
        }
        return bytes;
    }

    /**
     * Marks the book as fully present with STATE_DOWNLOADED and sets type 5 before storing it.
     * Returns the database result, or -1 for a null book. For a cloud book, insertUpdateBook is
     * keyed on mBookID, so an existing row for that id can be updated instead of duplicated.
     */
    public static final long saveBook(BookItem book, boolean isCloud) {
        if (book == null)
            return -1;
        book.mDownTotalSize = CartoonUtils.STATE_DOWNLOADED;
        book.mType = 5;

        long result;
        if (isCloud)
            result = DBAdapter.getInstance().insertUpdateBook(book, book.mBookID);
        else
            result = DBAdapter.getInstance().insertBook(book);
        return result;
    }

    public static final boolean isBookDownloaded(BookItem book) {
        return book != null && book.mDownTotalSize == CartoonUtils.STATE_DOWNLOADED;
    }

    /**
     * Encodes chapter and page between the markers, followed by a fixed JSON suffix. For example,
     * chapter 3, page 7 gives "$##3-7##${\"modelIndexSupport\":0}".
     */
    public static final void setReadPosition(BookItem book, int paintId, int pageId) {
        book.mReadPosition = PREFIX_MARK + paintId
                + SEPARATOR + pageId + SUFFIX_MARK + "{\"modelIndexSupport\":0}";
    }

    /**
     * Reverses setReadPosition. "$##3-7##$..." gives {3, 7}. Any failure, including a null string,
     * missing markers or non-numeric parts, is caught and logged. Slots not yet parsed stay at 1,
     * so a valid chapter with a bad page gives {chapter, 1}.
     */
    public static final int[] parseOpenPosition(String openPosition) {
        int[] openValues = new int[]{CartoonUtils.MODE_DEFAULT, CartoonUtils.MODE_DEFAULT};
        try {
            int startIndex = openPosition.indexOf(PREFIX_MARK) + PREFIX_MARK.length();
            int endIndex = openPosition.indexOf(SUFFIX_MARK);
            String position = openPosition.substring(startIndex, endIndex);
            String[] array = position.split(SEPARATOR);
            openValues[0] = Integer.parseInt(array[0]);
            openValues[1] = Integer.parseInt(array[1]);
        } catch (Exception e) {
            LOG.E("Book_Cartoon", "convertOpenPosition(): convert error");
        }
        return openValues;
    }

    public static final BookItem openBookItem(String cartoonId, int paintId, int pageId) {
        return CartoonUtils.createBook(cartoonId, paintId, pageId, null);
    }

    /**
     * 如果书架不包含此漫画，则添加到书架
     */
    public static final BookItem createBook(String cartoonId, int paintId, int pageId, String bookName) {
        // Uses the general save path with source 0, not online and no cloud path. An existing
        // shelf entry is returned unchanged.
        BookItem book = saveBookItem(cartoonId, paintId, pageId, bookName, 0, false, null);
        return book;
    }

    /**
     * 如果书架不包含此漫画，则添加到书架
     */
    public static final BookItem createBookIfAbsent(String cartoonId, int paintId, int pageId, String bookName, String author, int bookSrc) {
        // 查询书架是否已存在
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        // 否则，添加到书架
        if (book == null) {
            // The new entry points at the chapter file path of the chapter being opened. It is
            // inserted locally, moved to the front of the shelf order, and flagged as newly
            // created.
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(paintId)));
            book.mBookID = Integer.parseInt(cartoonId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            book.mName = bookName;
            book.mAuthor = author;
            book.mBookSrc = bookSrc;
            CartoonUtils.setReadPosition(book, paintId, pageId);

            book.mID = CartoonUtils.saveBook(book, false);
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            // 设置flag标志
            CartoonHelper.setOpenModeEnabled(true);
        } else {
            // An existing entry is returned as stored. Its name, author and read time are not
            // updated here.
            CartoonHelper.setOpenModeEnabled(false);
        }
        return book;
    }

    /**
     * 如果书架不包含此漫画，则添加到书架
     */
    public static final BookItem updateOrCreateBook(String cartoonId, int paintId, int pageId, String bookName) {
        // 查询书架是否已存在
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        // 否则，添加到书架
        if (book == null) {
            // The new entry is created the same way as in createBookIfAbsent, but it has no author
            // or source.
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(paintId)));
            book.mBookID = Integer.parseInt(cartoonId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            CartoonUtils.setReadPosition(book, paintId, pageId);
            book.mName = bookName;

            book.mID = CartoonUtils.saveBook(book, false);
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            // 设置flag标志
            CartoonHelper.setOpenModeEnabled(true);
        } else {
            // Unlike createBookIfAbsent, an existing entry gets the given name and a refreshed
            // read time. The name is written even when it is null.
            CartoonHelper.setOpenModeEnabled(false);
            // 更新阅读时间
            book.mName = bookName;
            updateBookInfo(book);
        }
        return book;
    }

    /**
     * 保存到书架中
     */
    public static final BookItem saveBookItem(String cartoonId, int paintId, int pageId,
                                              String bookName, int bookSrc, boolean shelfOnline, String cloudPath) {
        // A blank id yields null. A non-numeric id makes Integer.parseInt below throw.
        if (StringUtil.isBlank(cartoonId))
            return null;

        // 查询书架是否已存在
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        // 存在，直接返回
        if (book != null && !shelfOnline) {
            CartoonHelper.setOpenModeEnabled(false);
        } else {
            // 否则，添加到书架
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(paintId)));
            // An empty name leaves BookItem's default name in place.
            if (!StringUtil.isEmpty(bookName))
                book.mName = bookName;
            book.mBookID = Integer.parseInt(cartoonId);

            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            book.mBookSrc = bookSrc;
            CartoonUtils.setReadPosition(book, paintId, pageId);

            book.mID = CartoonUtils.saveBook(book, shelfOnline);

            // A cloud save hands the file path and cloud path to the app handler as message 122
            // and skips the shelf reorder and cover download.
            if (shelfOnline) {
                Bundle bundle = new Bundle();
                bundle.putString("cloudBookPathTmp", cloudPath);
                APP.sendMessage(122, book.mFile, bundle);
            } else {
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
                // 下载封面
                String coverUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + cartoonId);
                // The cover is requested only on the main thread, and only if no cover file exists
                // yet. A save from a worker thread stores the book without one.
                if (Looper.myLooper() == Looper.getMainLooper()) { // 在主线程中
                    String coverPath = PATH.getCoverPathName(PATH.getPaintPath(cartoonId, String.valueOf(paintId)));
                    if (!FILE.isExist(coverPath)) {
                        VolleyLoader.getInstance().get(coverUrl, coverPath, null);
                    }
                }
            }
            CartoonHelper.setOpenModeEnabled(true);
        }
        return book;
    }

    /**
     * 返回书籍对象，查询不到返回null
     */
    public static final BookItem queryBook(String cartoonId) {
        // An empty id returns null without touching the database. A non-numeric id throws from
        // Integer.parseInt.
        if (TextUtils.isEmpty(cartoonId))
            return null;
        return DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
    }

    /**
     * 移动书籍文件
     *
     * @param bookPath   书籍路径
     * @param cartoonId  书籍ID
     * @param paintId    章节ID
     * @param pageId     页码索引
     * @param bookSource 来源
     */
    public static final void moveBookFile(String bookPath, String cartoonId,
                                          int paintId, int pageId, int bookSource) {
        // Nothing is moved if the cartoon is already on the shelf, so an existing entry keeps its
        // file.
        BookItem book = CartoonUtils.queryBook(cartoonId);
        if (book != null)
            return;
        String coverPath = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
        // The file is renamed to the standard chapter path unless it is already there. The shelf
        // entry is then created with that path.
        if (!coverPath.equals(bookPath))
            FILE.rename(bookPath, coverPath);
        CartoonUtils.saveBookItem(cartoonId, paintId, pageId, null, bookSource, false, null);
    }

    /**
     * Recomputes both pinyin sort keys from the name, using an empty string when the name is
     * empty. It then refreshes the read and update times and writes the row. The book moves to the
     * front only when the shelf is sorted by time.
     */
    public static final void updateBookInfo(BookItem book) {
        if (book == null)
            return;
        String sortText = TextUtils.isEmpty(book.mName) ? "" : book.mName;
        book.mPinYin = core.getPinYinStr(sortText);
        book.mPinYinAll = SearchLocalBookUtil.getPinYin(sortText);
        book.mReadTime = System.currentTimeMillis();
        book.mLastUpdateDate = System.currentTimeMillis();
        DBAdapter.getInstance().updateBook(book);
        if (BookSHUtil.isTimeSort())
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
    }

    /**
     * Accepts only files whose layout core properties mark them as this app's cartoon format. If a
     * file already exists at the target chapter path, the source is left in place and the existing
     * file is opened. Either way the reader opens at page 1 with a plain start, and the method
     * returns true.
     */
    public static final boolean importCartoonFile(String srcPath) {
        Book_Property book = LayoutCore.getFileBookProperty(srcPath);
        if (book != null && book.isZYCartoon()) {
            int cartoonId = book.getBookId();
            int paintId = book.getCartoonPaintId();
            int pageId = 1;
            String dstPath = PATH.getPaintPath(String.valueOf(cartoonId), String.valueOf(paintId));
            if (!FILE.isExist(dstPath))
                FILE.rename(srcPath, dstPath);
            CartoonUtils.openCartoonForResult(book.getBookId(), paintId, pageId, 0);
            return true;
        }
        return false;
    }

    /**
     * The page string is appended directly after "Share_Cartoon_Pic" with no separator.
     */
    public static final String getShareCartoonPath(String cartoonPage) {
        return PATH.getCacheDir() + "Share_Cartoon_Pic" + cartoonPage;
    }

    /**
     * 本地打开分期界面
     */
    public static final void openSelectionsFragment(String id, String title, int from) {
        // Clicks within 1500 ms of the previous one are ignored, so repeated taps open only one
        // selections page. The id, request type 28 and a total of -1 go to PageRouter as
        // arguments.
        if (Util.inQuickClick(1500))
            return;
        SelectionsFragment selectFrg = new SelectionsFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putInt("reqType", 28);
        args.putInt("totalCount", -1);
        selectFrg.setArguments(args);
        PageRouter.startPage(true, APP.getCurrActivity(),
                PageRouter.pageUrl("SelectionsFragment"), args, -1, true);
    }

    /**
     * 打开目录界面
     */
    public static final void openChapters(String bookId, int currentId, String bookName) {
        // Opens the chapter list for the cartoon, passing the current chapter id as
        // "readingChapterId" so the list can mark it.
        Intent intent = new Intent(APP.getAppContext(), ActivityCartoonChapters.class);
        intent.putExtra("cartoonId", bookId);
        intent.putExtra("bookName", bookName);
        intent.putExtra("readingChapterId", currentId);
        APP.startActivity(intent);
    }


    /**
     * Returns "" when the file does not exist. Otherwise it decodes the whole file as UTF-8. Both
     * streams are closed in the finally block, even when a read fails.
     */
    public static final String readFileToString(String filePath) throws IOException {
        String fileString = "";
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                out = new ByteArrayOutputStream();
                in = new BufferedInputStream(new FileInputStream(file));
                byte[] buf = new byte[4096];
                int len = 0;
                // read returns -1 at end of file, which ends the loop. The check for > 0 also
                // stops on a zero-length read.
                while ((len = in.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, len);
                }
                byte[] bytes = out.toByteArray();
                fileString = new String(bytes, "UTF-8");
            }
        } finally {
            FILE.close(in);
            FILE.close(out);
        }
        return fileString;
    }

    /**
     * The attr object and its bookId, bookName, totalcp, author, cs and version are required; any
     * missing one throws JSONException to the caller. timestamp, freecp, each chapter's size and
     * the chapters array itself are optional, and a missing chapters array gives an empty result.
     */
    public static final ParserPaints parsePaints(String paintsJsonStr) throws JSONException {
        JSONObject json = new JSONObject(paintsJsonStr);
        JSONObject attrJson = json.getJSONObject(KEY_ATTR);
        JSONArray freeCpJsonArray = json.optJSONArray(KEY_FREE_CP);

        String cartoonId = attrJson.getString(KEY_BOOK_ID_JSON);
        String cartoonName = attrJson.getString(KEY_BOOK_NAME);
        int totalPaint = attrJson.getInt(KEY_TOTAL_CP);
        String author = attrJson.getString(KEY_AUTHOR);
        String cartoonStatus = attrJson.getString(KEY_CS);
        int version = attrJson.getInt(KEY_VERSION);
        long timestamp = attrJson.optLong(KEY_TIMESTAMP);

        ParserPaints paints = new ParserPaints();
        paints.mVersion = version;
        paints.mCartoonId = cartoonId;
        paints.mCartoonAuthor = author;
        paints.mCartoonName = cartoonName;
        paints.mCartoonTotalPaint = totalPaint;
        paints.mCartoonStatus = cartoonStatus;
        paints.timeStamp = timestamp;

        // Collects the free chapter ids first so that each chapter can be flagged as it is
        // created.
        int freeCpLength = freeCpJsonArray == null ? 0 : freeCpJsonArray.length();
        ArrayList<Integer> freeCpIds = new ArrayList<Integer>(freeCpLength);
        for (int index = 0; index < freeCpLength; index++) {
            freeCpIds.add(freeCpJsonArray.getInt(index));
        }

        JSONArray paintsJsonArray = json.optJSONArray(KEY_CHAPTERS);
        int length = paintsJsonArray == null ? 0 : paintsJsonArray.length();
        for (int index = 0; index < length; index++) {
            JSONObject paintJson = paintsJsonArray.getJSONObject(index);
            int paintId = paintJson.getInt(KEY_ID);

            String paintName = paintJson.getString(KEY_CHAPTER_NAME);
            int paintSize = paintJson.optInt(KEY_FILE_SIZE);
            CartoonPaint paint = new CartoonPaint(cartoonId, paintId, paintName, paintSize);

            // A chapter is free when its id appears in freecp. For example, freecp [1,2] makes
            // chapter 2 free and chapter 3 not.
            paint.isFree = freeCpIds.contains(paintId);
            paints.add(paint);
        }
        return paints;
    }

    /**
     * Returns 0 when the list file is missing, because "" fails to parse, and on any IO or JSON
     * error. Both errors are logged.
     */
    public static final int getPaintCount(String bookId) {
        String paintsPath = PATH.getPaintListPath(bookId);
        int result = 0;
        try {
            String dataJson = readFileToString(paintsPath);
            ParserPaints paints = CartoonUtils.parsePaints(dataJson);
            result = paints.getSize();
        } catch (JSONException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * Sorts the download tasks in place by ascending paintId. Null lists and lists with fewer than
     * two tasks are left as they are.
     */
    public static final void sortDownloadList(ArrayList<CartoonDownloadTask> downloadTaskList) {
        if (downloadTaskList == null || downloadTaskList.size() < 2)
            return;
        Collections.sort(downloadTaskList, new Comparator<CartoonDownloadTask>() {
            @Override
            public int compare(CartoonDownloadTask o1, CartoonDownloadTask o2) {
                // The comparator returns only -1 or 1, never 0.
                return o1.paintId < o2.paintId ? -1 : 1;
            }
        });
    }

    /**
     * True only for the type codes 9 and 11.
     */
    public static final boolean isSpecialType(int type) {
        if (11 == type || type == 9)
            return true;
        return false;
    }

    public static final boolean isDownloadedState(int state) {
        return state == CartoonUtils.STATE_DOWNLOADED;
    }

    /**
     * True only for 2, since VALUE_THREE - 1 is 2.
     */
    public static final boolean isTypeTwo(int value) {
        return value == CartoonUtils.VALUE_THREE - 1;
    }
}
