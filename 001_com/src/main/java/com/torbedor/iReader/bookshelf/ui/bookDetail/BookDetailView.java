/*
 * Builds the bookshelf's book detail gallery. It copies the shelf's cached books, fills in missing
 * rank scores from the database, sorts them with ShelfOrderComparator and shows them in a looping
 * pager with a "current / total" counter. Each page change runs updateCurrentBook, which loads the
 * full record that the change-cover and show-location buttons then act on. A change of cover is
 * learned through a local broadcast, after which the pages are rebuilt. Clicks on a page or a
 * button are passed on to the listener given through setPageListener.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.receiver.UpdateCoverReceiver;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import permission.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class BookDetailView {

    private static final String INITIAL_PAGE_TEXT = "1";
    private Context context;
    private BookItem currentBook;
    private ZYViewPager viewPager;
    private String currentFolderPath;
    private View changeCoverView;
    private View checkPlaceView;
    private ImageView placeIcon;
    private TextView placeText;
    private ArrayList<BookItem2> bookItems;
    private ViewGroup rootView;
    private boolean moreDetailChecked;
    private BookDetailPagerAdapter.OnDetailClickListener pageListener;
    private UpdateCoverReceiver coverReceiver;

    public BookDetailView(Context context) {
        this.context = context;
        init(context);
    }

    public void setPageListener(BookDetailPagerAdapter.OnDetailClickListener pageListener) {
        this.pageListener = pageListener;
    }

    private void init(Context context) {
        // This array is shared with the page-change listener below. Index 0 holds the one-based
        // current number and index 1 holds the total, and it is handed to PagerTextView by
        // reference.
        final String[] pageTexts = new String[2];
        pageTexts[0] = INITIAL_PAGE_TEXT;

        LinkedList<BookItem2> originBookItems = BookShelfCache.getInstance().getBookLinkedList();

        bookItems = new ArrayList<>();
        // The copy keeps the sort below from reordering the cache's own list.
        bookItems.addAll(originBookItems);

        // Stores one database result per item.version, so books that share a version cost a single
        // query.
        ArrayMap<String, Long> rankCache = new ArrayMap<>();

        for (BookItem2 item : bookItems) {
            if (item == null) {
                continue;
            }

            // Only a score of -1 or 100000000 is replaced, and the value comes from the shelf
            // order stored for item.version.
            if (item.rankScore == -1 || item.rankScore == 100000000) {
                if (!rankCache.containsKey(item.version)) {
                    item.rankScore = DBAdapter.getInstance().queryShelfOrderByClass(item.version);
                    rankCache.put(item.version, item.rankScore);
                } else {
                    item.rankScore = rankCache.get(item.version);
                }

            }
        }

        // The sort runs after the scores are filled, so the order uses them, and currentIndex
        // below indexes this sorted list.
        Collections.sort(bookItems, new ShelfOrderComparator());
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.book_detail_gallary_view, null);
        viewPager = (ZYViewPager) view.findViewById(R.id.book_detail_view_pager);
        final PagerTextView pagerTextView = (PagerTextView) view.findViewById(R.id.pagerTextView);
        changeCoverView = view.findViewById(R.id.change_cover);
        checkPlaceView = view.findViewById(R.id.location_sdcard);
        placeIcon = (ImageView) view.findViewById(R.id.location_sdcard_icon);
        placeText = (TextView) view.findViewById(R.id.location_sdcard_text);
        viewPager.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        pagerTextView.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        rootView = view;
        final int currentIndex = findCurrentPosition(bookItems);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager position is huge (see setCurrentItem below), so the modulo folds it
                // back to a list index.
                int currentPos = position % bookItems.size();
                pageTexts[0] = (currentPos + 1) + "";
                pagerTextView.setPagerText(pageTexts);
                pagerTextView.postInvalidate();

                // moreDetailChecked keeps the "check_more_detail" event to at most one per view.
                if (position != currentIndex && !moreDetailChecked) {
                    BEvent.event("check_more_detail");
                    moreDetailChecked = true;
                }

                updateCurrentBook(currentPos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        BookDetailPagerAdapter pagerAdapter = new BookDetailPagerAdapter(context, bookItems);
        pagerAdapter.setPageClickListener(adapterListener);
        viewPager.setAdapter(pagerAdapter);

        changeCoverView.setOnClickListener(clickListener);
        checkPlaceView.setOnClickListener(clickListener);
        pageTexts[0] = (currentIndex + 1) + "";

        pageTexts[1] = bookItems.size() + "";
        pagerTextView.setPagerText(pageTexts);
        if (bookItems.size() > 0) {
            // Starts near the middle of the huge range at a position whose remainder is
            // currentIndex, so the user can swipe both ways. With 5 books and currentIndex 2, the
            // step is (1073741823 - 2) / 5 * 5 + 2 = 1073741822, and 1073741822 % 5 = 2.
            viewPager.setCurrentItem((Integer.MAX_VALUE / 2 - currentIndex) / bookItems.size() * bookItems.size() + currentIndex);
        } else {
            viewPager.setCurrentItem(currentIndex);
        }
        // Sets the book and button state for the starting page directly. With an empty list
        // currentIndex is -1, and updateCurrentBook ignores it.
        updateCurrentBook(currentIndex);
    }

    /**
     * Loads the full book record by passing item.fileSize to queryBook, keeps it in currentBook
     * and keeps its parent folder in currentFolderPath. When the index or the lookup fails, the
     * earlier values stay as they are.
     */
    private void updateCurrentBook(int currentIndex) {
        if (bookItems == null || currentIndex < 0 || bookItems.size() <= currentIndex) {
            return;
        }
        BookItem2 item2 = bookItems.get(currentIndex);

        if (item2 == null) {
            return;
        }

        currentBook = DBAdapter.getInstance().queryBook(item2.fileSize);

        if (currentBook == null) {
            return;
        }

        if (currentBook == null) {
            return;
        }

        currentFolderPath = new File(currentBook.mFile).getParent();

        // The location button is disabled and dimmed to 35% alpha when there is no parent folder,
        // the book is a cartoon, or mType is 26 or 27.
        if (TextUtils.isEmpty(currentFolderPath) || currentBook.isCartoon()
                || currentBook != null && currentBook.mType == 26
                || currentBook.mType == 27
                ) {
            checkPlaceView.setEnabled(false);
            placeIcon.setAlpha(.35f);
            placeText.setAlpha(.35f);
        } else {
            checkPlaceView.setEnabled(true);
            placeIcon.setAlpha(1.f);
            placeText.setAlpha(1.f);
        }
    }

    /**
     * Shared by both action buttons. PluginRely.inQuickClick throws away rapid repeat taps.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PluginRely.inQuickClick() || context == null)
                return;
            // If no book was loaded yet, it retries with the pager's current page folded onto the
            // list.
            if (currentBook == null && !bookItems.isEmpty()) {
                updateCurrentBook(viewPager.getCurrentItem()%bookItems.size());
            }
            if (currentBook == null) {
                return;
            }

            if (v == changeCoverView) {
                BookEventReporter.clickBookshelfEvent("change_cover", currentBook.mBookID + "", currentBook.mName, "window", "详情弹窗", "edit");
                // The receiver is registered before the image picker opens, so the cover broadcast
                // it sends is not missed.
                listenForCover(currentBook.mFile);
                Intent intent = new Intent(context, ActivityLocalImage.class);
                intent.putExtra("BookPath", currentBook.mFile);
                context.startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            } else if (v == checkPlaceView) {
                // Needs a known folder, an Activity context and storage permission. The cast below
                // also expects that Activity to be ActivityBookShelf.
                if (!TextUtils.isEmpty(currentFolderPath) && context instanceof Activity && PermissionUtils.requestStoragePermission((Activity) context)) {
                    BookEventReporter.clickBookshelfEvent("check_place", currentBook.mBookID + "", currentBook.mName, "window", "详情弹窗", "edit");
                    Bundle bundle = new Bundle();
                    bundle.putInt("tab", 1);
                    bundle.putString("Path", currentFolderPath);
                    bundle.putString("BookName", FILE.getName(currentBook.mFile));
                    ((ActivityBookShelf) context).getCoverFragmentManager().startFragment(new LocalBookFragment(),
                            bundle);
                    // Clearing the path makes a second tap do nothing until updateCurrentBook sets
                    // it again.
                    currentFolderPath = null;
                }
            }
            // The listener is told after any handled tap, even when neither action was taken.
            if (pageListener != null) {
                pageListener.onClick();
            }
        }
    };


    /** The picker tells the cover it set (ACTION_UPDATE_COVER); the pages are then bound anew to show it. */
    private void listenForCover(String bookPath) {
        // Any earlier receiver is removed first, so only one listens at a time.
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        if (coverReceiver != null) {
            broadcasts.unregisterReceiver(coverReceiver);
        }
        coverReceiver = new UpdateCoverReceiver(context, bookPath);
        coverReceiver.setCoverListener(new UpdateCoverReceiver.CoverListener() {
            @Override
            public void onCoverChanged(String path) {
                broadcasts.unregisterReceiver(coverReceiver);
                coverReceiver = null;
                // Because the adapter reports POSITION_NONE, this rebuilds every page so the new
                // cover shows.
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
        broadcasts.registerReceiver(coverReceiver, new IntentFilter(UpdateCoverReceiver.ACTION_UPDATE_COVER));
    }

    public ViewGroup getRootView() {
        return rootView != null ? rootView : null;
    }

    private BookDetailPagerAdapter.OnDetailClickListener adapterListener = new BookDetailPagerAdapter.OnDetailClickListener() {
        @Override
        public void onClick() {
            pageListener.onClick();
        }
    };

    /**
     * 找到当前书籍的位置，找不到时返回最后一个
     */
    private int findCurrentPosition(ArrayList<BookItem2> books) {
        // The saved id is compared with each item's fileSize. If the list is empty, the fallback
        // size - 1 gives -1.
        long index = BookShelfCache.getInstance().getLastBookId();
        if (books == null) {
            return 0;
        }
        if (index == -1) {
            return books.size() - 1;
        }

        for (int i = 0; i < books.size(); i++) {
            BookItem2 item2 = books.get(i);
            if (item2.fileSize == index) {
                return i;
            }
        }
        return books.size() - 1;
    }

}
