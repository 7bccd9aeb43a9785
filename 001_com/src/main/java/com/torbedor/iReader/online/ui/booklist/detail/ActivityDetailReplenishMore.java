/*
 * Full paged list of a book list's supplementary recommended books. The list id, name, add
 * permission and total come from the launching Intent, pages come from
 * BookListApi.loadReplenish2More, and each reply is parsed into hot and new books. The total is
 * reset from the reply, and the adapter learns where the new books start.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.net.ResponseCallback;

import org.json.JSONObject;

/**
 * 补充推荐点击更多页面
 */
public class ActivityDetailReplenishMore extends AbsActivityDetailLoadMore {
    private String bookListName;
    private String canAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before super.onCreate, because the base onCreate creates the
        // adapter and requests page one using bookListId at once.
        Intent data = getIntent();
        totalCount = data.getIntExtra("totalCount", 0);
        bookListId = data.getStringExtra("bookListId");
        bookListName = data.getStringExtra("bookListName");
        canAdd = data.getStringExtra("canAdd");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseListAdapter createAdapter() {
        // Starts with no list; pages are appended later through addItems.
        return new ReplenishCoverBookAdapter(this, null, bookListId, bookListName, canAdd);
    }

    @Override
    protected void onDataLoaded(Object obj) {
        if (obj != null) {
            String result = (String) obj;
            // On a non-OK message or a parse error nothing is added and onItemsLoaded is not
            // called, so hasMore stays false and scrolling requests no further pages.
            try {
                JSONObject json = new JSONObject(result);
                if ("OK".equalsIgnoreCase(json.getString("msg"))) {
                    JSONObject body = json.getJSONObject("body");
                    ReplenishBookList replenishResult = BooklistParser
                            .parseReplenishResult(body);
                    // Example: hotCount 8 and newCount 12 give totalCount 20, and the adapter's
                    // new index is set to 8.
                    totalCount = replenishResult.hotCount
                            + replenishResult.newCount;
                    ((ReplenishCoverBookAdapter) adapter).setNewIndex(replenishResult.hotCount);
                    if (replenishResult.books != null) {
                        addItems(replenishResult.books);
                        onItemsLoaded(replenishResult.books.size());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void requestPage(int pageNo, ResponseCallback callback) {
        // A new BookListApi instance is created for each page request.
        BookListApi api = new BookListApi();
        api.loadReplenish2More(bookListId, pageNo, callback);
    }

    @Override
    protected void initView() {
        // This layout must contain R.id.booklist_lv, which the base onCreate looks up right after
        // this call.
        setContentView(R.layout.booklist_detail_books_more);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_replenish));
    }
}
