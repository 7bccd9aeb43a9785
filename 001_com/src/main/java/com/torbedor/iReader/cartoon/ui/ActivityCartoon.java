package com.torbedor.iReader.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;

/**
 * 漫画阅读页 (条漫列表): 打开 intent 指定的章节与页, 按章节头信息排出各页, 滑到首尾占位页时加载上一章/下一章,
 * 离开时保存阅读位置。
 */
public class ActivityCartoon extends ActivityBase implements MenuHost {
    private static final int PRIORITY_OPEN = 11;

    private static boolean sShowing;
    private static boolean sNeedShowUpdateFail;
    private static boolean sHeadLoading;

    private String cartoonId;
    private int openPaintId;
    private int openPageId;
    private CartoonBookSession session;
    private CartoonPageAdapter adapter;
    private CartoonListView listView;

    public static boolean isCartoonShowing() {
        return sShowing;
    }

    public static void setNeedShowUpdateFail(boolean need) {
        sNeedShowUpdateFail = need;
    }

    public static void setHeadLoading(boolean loading) {
        sHeadLoading = loading;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cartoonId = intent.getStringExtra("cartoonId");
        openPaintId = Math.max(intent.getIntExtra("paintId", 1), 1);
        openPageId = Math.max(intent.getIntExtra("pageId", 1), 1);

        session = new CartoonBookSession(cartoonId, openPaintId, openPageId);
        adapter = new CartoonPageAdapter(this, session, new CartoonPageView.PageReloadListener() {
            @Override
            public void onPlaceholderRetry(int pagePos) {
                loadNeighbour(pagePos);
            }

            @Override
            public void onPageRetry(CartoonPaintHead.PageInfo page) {
                session.downloadPaint(page, PRIORITY_OPEN);
            }
        });
        adapter.resetWithSentinels();
        listView = new CartoonListView(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CartoonListView.OnScrollListener() {
            @Override
            public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                CartoonPaintHead.PageInfo page = adapter.getPage(firstVisibleItem);
                if (page != null && page.chapter != null && !isSentinel(page)) {
                    session.setPosition(page.chapter.mChapID, page.pageId);
                }
                loadNeighbour(firstVisibleItem);
                loadNeighbour(firstVisibleItem + visibleItemCount - 1);
            }

            @Override
            public void onScrollStateChanged(AdapterView view, int scrollState) {
            }
        });
        setContentView(listView);

        session.loadBook();
        loadPaint(openPaintId, openPageId);
    }

    private static boolean isSentinel(CartoonPaintHead.PageInfo page) {
        return page.pageId == Integer.MIN_VALUE || page.pageId == Integer.MAX_VALUE;
    }

    /** 在首部占位页时加载上一章, 尾部占位页时加载下一章 */
    private void loadNeighbour(int position) {
        CartoonPaintHead.PageInfo page = adapter.getPage(position);
        if (page == null || sHeadLoading) {
            return;
        }
        if (page.pageId == Integer.MIN_VALUE && adapter.getFirstChapterId() > 1) {
            loadPaint(adapter.getFirstChapterId() - 1, 1);
        } else if (page.pageId == Integer.MAX_VALUE && adapter.getLastChapterId() > 0) {
            loadPaint(adapter.getLastChapterId() + 1, 1);
        }
    }

    private void loadPaint(int paintId, int pageId) {
        sHeadLoading = true;
        session.downloadPage(PATH.getPaintPath(cartoonId, String.valueOf(paintId)), paintId, pageId, PRIORITY_OPEN);
    }

    /** 章节头已就绪: 把这一章的页排到已有章节之前或之后 */
    private void showHead(CartoonPaintHead head) {
        sHeadLoading = false;
        if (adapter.findPageIndex(head.mChapID, 1) >= 0 || head.mPages == null || head.mPages.isEmpty()) {
            return;
        }
        int first = adapter.getFirstChapterId();
        if (first == -1) {
            adapter.appendPages(head.mPages);
            int index = adapter.findPageIndex(head.mChapID, head.mChapID == openPaintId ? openPageId : 1);
            adapter.notifyDataSetChanged();
            listView.setSelection(Math.max(index, 0));
        } else if (head.mChapID < first) {
            adapter.prependPages(head.mPages);
            adapter.notifyDataSetChanged();
        } else {
            adapter.appendPages(head.mPages);
            adapter.notifyDataSetChanged();
        }
    }

    /** 页图已解出: 交给正显示这一页的视图 */
    private void showPage(CartoonDownloadResult result) {
        if (result.mBitmap == null) {
            return;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag(R.id.tag_key);
            if (child instanceof CartoonPageView && tag instanceof CartoonPaintHead.PageInfo) {
                CartoonPaintHead.PageInfo page = (CartoonPaintHead.PageInfo) tag;
                if (page.chapter != null && page.chapter.mChapID == result.mPaintId && page.pageId == result.mPageId) {
                    ((CartoonPageView) child).setImageBitmap(result.mBitmap);
                }
            }
        }
    }

    private boolean isThisBook(String bookId) {
        return cartoonId != null && cartoonId.equals(bookId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 910012:
            case 910017: {
                CartoonHeadResult result = (CartoonHeadResult) msg.obj;
                if (result != null && result.mHead != null && isThisBook(result.mHead.mBookId)) {
                    showHead(result.mHead);
                    return true;
                }
                break;
            }
            case 910018: {
                CartoonHeadResult result = (CartoonHeadResult) msg.obj;
                if (result != null && result.mHeader != null && isThisBook(result.mHeader.bookId)) {
                    sHeadLoading = false;
                    APP.showToast(R.string.book_open_error);
                    return true;
                }
                break;
            }
            case 910015: {
                CartoonDownloadResult result = (CartoonDownloadResult) msg.obj;
                if (result != null && isThisBook(result.mCartoonId)) {
                    showPage(result);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sShowing = true;
        if (sNeedShowUpdateFail) {
            sNeedShowUpdateFail = false;
            APP.showToast(R.string.reminder_update_fail);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sShowing = false;
        session.pause();
        if (session.getBookItem() != null) {
            DBAdapter.getInstance().updateBook(session.getBookItem());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        session.release();
    }
}
