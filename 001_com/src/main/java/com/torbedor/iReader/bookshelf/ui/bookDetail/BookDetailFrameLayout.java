/*
 * Frame layout that inflates the book detail view and fills it from the BookItem that DBAdapter
 * returns for a key: title, author, format, file size and cover. Each constructor inflates the
 * child views first because bindBook writes straight into them. Books with a positive mBookID and
 * a type other than 29 become clickable and show a right arrow. The click closes the host through
 * OnCloseListener, opens the online detail page and reports an event. The cover path is resolved
 * from the local cover file, then a downloaded cloud cover, then the path stored on the book.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import java.io.File;

@SuppressLint("ViewConstructor")
public class BookDetailFrameLayout extends FrameLayout {
    /**
     * Stays null when the key matches no book; the click handler checks for that.
     */
    public BookItem bookItem;

    public TextView nameView;
    private TextView authorView;
    private TextView typeView;
    private TextView sizeView;
    private ImageView rightIcon;

    private View placeholder;
    private SelectedView coverView;

    private String unknownText;
    private OnCloseListener closeListener;
    private String parentPath;

    public BookDetailFrameLayout(Context context, Long bkey) {
        super(context);
        initViews(context);
        // Must run after initViews, since it sets text and listeners on the inflated views.
        bindBook(bkey);
    }

    public BookDetailFrameLayout(Context context, AttributeSet attrs, Long bkey) {
        super(context, attrs);
        initViews(context);
        bindBook(bkey);
    }

    public BookDetailFrameLayout(Context context, AttributeSet attrs, int defStyle, Long bkey) {
        super(context, attrs, defStyle);
        initViews(context);
        bindBook(bkey);
    }

    private void initViews(Context context) {
        unknownText = context.getResources().getString(R.string.book_detail_unknow_info);
        // With attachToRoot true the inflated views become children of this layout.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.book_detail_view, this, true);
        nameView = (TextView) layout.findViewById(R.id.bookdetaild_name);
        authorView = (TextView) layout.findViewById(R.id.bookdetaild_author);
        typeView = (TextView) layout.findViewById(R.id.bookdetaild_type);
        sizeView = (TextView) layout.findViewById(R.id.bookdetaild_filelength);
        rightIcon = (ImageView) layout.findViewById(R.id.icon_right);
        coverView = (SelectedView) layout.findViewById(R.id.Cover_detail_image);
    }

    @SuppressLint({"DefaultLocale", "SdCardPath", "RtlHardcoded"})
    public void bindBook(Long bkey) {
        // An unknown key returns here and leaves every view at its layout defaults.
        bookItem = DBAdapter.getInstance().queryBook(bkey);
        if (bookItem == null) {
            return;
        }
        // Only books with a positive id that are not type 29 get the click handling, the clickable
        // background and the arrow; others have both cleared.
        if (bookItem != null && bookItem.mBookID > 0 && bookItem.mType != 29) {
            this.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));
            this.setOnClickListener(detailClickListener);
            nameView.setOnClickListener(detailClickListener);
            authorView.setOnClickListener(detailClickListener);
            typeView.setOnClickListener(detailClickListener);
            sizeView.setOnClickListener(detailClickListener);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            this.setBackgroundDrawable(null);
            rightIcon.setVisibility(View.GONE);
        }
        if (bookItem == null) {
            return;
        }
        // new File throws NullPointerException if mFile is null, so a bound book needs a file
        // path.
        File file = new File(bookItem.mFile);
        parentPath = file.getParent();
        String coverPath = PATH.getBookCoverPath(bookItem.mFile);
        if (!FILE.isExist(coverPath)) {
            // When no local cover file exists, falls back to the download-cache path derived from
            // the cloud cover URL for this type and id.
            coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudBookshelfSync.getCoverUrl(bookItem.mType, bookItem.mBookID));
        }
        if (StringUtil.isEmpty(bookItem.mCoverPath)) {
            // Fills the in-memory BookItem's cover path only when it is empty.
            bookItem.mCoverPath = coverPath;
        }
        // For type 12 (shown as PDF), a stored cover equal to the derived path yields no cover;
        // every other case uses the stored mCoverPath.
        if ((bookItem.mType == 12) && coverPath.equals(bookItem.mCoverPath)) {
            coverPath = "";
        } else {
            coverPath = bookItem.mCoverPath;
        }
        // An empty path skips loading; otherwise the bitmap is fetched at the shelf cover size.
        Bitmap cover = bookItem == null || TextUtils.isEmpty(coverPath) ? null : VolleyLoader.getInstance().get(coverPath, BookImageView.coverWidth, BookImageView.coverHeight);
        // When BitmapUtil2 reports the cover as unusable, the book name is given to the cover view
        // to render instead.
        if (BitmapUtil2.isRecycled(cover)) {
            coverView.setFont(bookItem.mName, 0);
        }
        coverView.setNameTopPadding(Util.dipToPixel(getContext(), 8));
        coverView.setSrcBitmap(cover);
        coverView.setSelectedGravity(Gravity.TOP | Gravity.RIGHT);
        coverView.changeSelectedStatus(true);
        nameView.setText(formatTitle(bookItem.mName));
        // Each field is placed into its format string and parsed as HTML, so markup in the string
        // resource is rendered.
        String author = String.format(APP.getString(R.string.bookshelf__detial_view__author), valueOrUnknown(bookItem.mAuthor));
        authorView.setText(Html.fromHtml(author));
        String format = String.format(APP.getString(R.string.bookshelf__detial_view__format), valueOrUnknown(formatType(bookItem.mType)));
        typeView.setText(Html.fromHtml(format));
        if (bookItem.mFile != null && bookItem.mFile.startsWith("/data/data/")) {
            APP.getString(R.string.phone_memory);
        }
        String size;
        if (bookItem.mLastPageTitle == null) {
            // Fills a missing last-page title on the in-memory item with the unknown placeholder.
            bookItem.mLastPageTitle = unknownText;
        }
        int res = R.array.charset_array;
        int id = R.array.charset_value;
        // UMD books (type 2) use their own charset name and value arrays.
        if (2 == bookItem.mType) {
            res = R.array.umd_charset_array;
            id = R.array.umd_charset_value;
        }

        String auto = bookItem.mCharset;
        int index = -1;
        index = Util.getResArrayIndex(getContext(), id, auto);

        // The charset is looked up among the values; if found, the display name at the same index
        // replaces it, otherwise the raw charset stays, and null becomes the unknown text.
        auto = (index < 0) ? auto : Util.getResArrayValue(getContext(), res, index);
        auto = auto == null ? unknownText : auto;


        if (file.exists()) {
            // Sizes under 1024 KB show as KB, larger ones as MB with two decimals; e.g. 512000
            // bytes gives "500.00KB" and 1536000 bytes gives "1.46MB". String.format uses the
            // default locale, so the decimal mark may vary.
            double s = file.length() / 1024.0;
            size = "" + ((s < 1024) ? String.format("%.2fKB", s) : String.format("%.2fMB", s / 1024.0));
        } else {
            size = "" + getContext().getResources().getString(R.string.book_detail_unknow_info);
        }
        size = String.format(APP.getString(R.string.bookshelf__detial_view__size), size);
        sizeView.setText(Html.fromHtml(size));
    }

    private String valueOrUnknown(String str) {
        // Only null or "" count as missing; a whitespace-only value is shown as is.
        return str == null || str.equals("") ? unknownText : str;
    }

    private String formatTitle(String title) {
        if (StringUtil.isBlank(title)) {
            return unknownText;
        }
        // Titles of types 26 and 27 are wrapped in 《》 unless they already start with 《; e.g.
        // "Title" becomes "《Title》".
        if ((bookItem.mType == 26
                || bookItem.mType == 27)
                && !title.startsWith("《")) {
            return "《" + title + "》";
        }
        return title;
    }

    /**
     * Maps the numeric book type to a format label; type 1 takes the file extension upper-cased,
     * or "TXT" when there is none, and unlisted types such as 11, 13, 23 or 26 fall back to the
     * unknown text.
     */
    private String formatType(int type) {
        String result = unknownText;
        switch (type) {
            case 1:
                String ext = FILE.getExt(bookItem.mFile);
                result = TextUtils.isEmpty(ext) ? "TXT" : ext.toUpperCase();
                break;
            case 2:
                result = "UMD";
                break;
            case 3:
                result = "CHM";
                break;
            case 4:
                result = "HTM";
                break;
            case 5:
            case 24:
                result = "EPUB";
                break;
            case 6:
                result = "IMG";
                break;
            case 7:
                result = "PDB";
                break;
            case 8:
                result = "EBK2";
                break;
            case 9:
            case 10:
                result = "EBK3";
                break;
            case 12:
                result = "PDF";
                break;
            case 14:
                result = "DOC";
                break;
            case 15:
                result = "DOCX";
                break;
            case 16:
                result = "WPS";
                break;
            case 17:
                result = "XLS";
                break;
            case 18:
                result = "XLSX";
                break;
            case 19:
                result = "ET";
                break;
            case 20:
                result = "PPT";
                break;
            case 21:
                result = "PPTX";
                break;
            case 22:
                result = "DPS";
                break;
            case 25:
                result = "MOBI";
                break;
            case 29:
                result = "HWN";
                break;
            default:
                break;
        }
        return result;

    }

    private OnClickListener detailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bookItem == null) {
                return;
            }
            if (closeListener != null) {
                // The host is told to close before the new page is opened.
                closeListener.onClose();
            }
            // Types 26 and 27 open the bookstore plugin page with id, name and type as query
            // parameters; every other type appends the id to the online detail URL.
            String url = bookItem.mType != 26 && bookItem.mType != 27 ? URL.URL_BOOK_ONLINE_DETAIL + bookItem.mBookID :
                    URL.appendURLParam("plugin://pluginwebdiff_bookstore/BookStoreFragment?key=ch_readClub_detail&id=" + bookItem.mBookID + "&name=" + bookItem.mName + "&reqType=" + bookItem.mType);
            // The cast requires this layout to have been created with an Activity context.
            PageRouter.startPage((Activity) BookDetailFrameLayout.this.getContext(), url, null);
            BookEventReporter.clickBookshelfEvent("bk", bookItem.mBookID + "", bookItem.mName, "window", "详情弹窗", "edit");
        }
    };

    private OnClickListener coverClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (closeListener != null) {
                closeListener.onClose();
            }
            // The close listener fires for any view, but the event and image activity only follow
            // when the click came from the cover view.
            if (v == coverView) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                // With no book, the event carries "0" for both the id and the name.
                map.put("bid", String.valueOf(bookItem == null ? 0 : bookItem.mBookID));
                map.put("bookName", String.valueOf(bookItem == null ? 0 : bookItem.mName));
                BEvent.event("ps01", map);

                Intent it = new Intent(getContext(), ActivityLocalImage.class);
                it.putExtra("BookPath", bookItem.mFile);
                getContext().startActivity(it);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            }
        }
    };

    /**
     * Stores the listener that both click handlers call before navigating away.
     */
    public void setClickListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public interface OnCloseListener {
        void onClose();
    }

}
