/*
 * Splits a chapter list into pager tabs: page 0 shows every item, and each later page shows a
 * block of up to 30. setItems computes the page count. createFragment builds a
 * SelectionItemFragment whose arguments carry the page index, the selection position and that
 * page's items. getPageTitle labels each page with its 1-based item range. setItems and
 * setSelectionPosition must be called before pages are created, because their values are copied
 * into each fragment's arguments.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.SelectionItemFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentRecord;

import java.util.ArrayList;
import java.util.List;

public class SelectionPagerAdapter<T extends DownloadData> extends FragmentPagerAdapter {

    private static final int PAGE_SIZE = 30;

    private List<T> items;
    private int selectionMode;
    private int selectionPosition;
    private int pageCount;

    public SelectionPagerAdapter(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setItems(List<T> data) {
        items = data;
        // A null list counts as empty. With 65 items: 65/30 is 2, plus 1 for the all page, plus 1
        // for the 5 leftover items, giving 4 pages. With 60 items there is no remainder, so there
        // are 3 pages. Thirty or fewer items give only the all page.
        final int length = items != null ? items.size() : 0;
        // page 0 holds all items, the rest hold PAGE_SIZE items each
        pageCount = length > PAGE_SIZE
                ? (length / PAGE_SIZE + 1) + (length % PAGE_SIZE != 0 ? 1 : 0)
                : 1;

    }

    public void setSelectionPosition(int selectionPosition) {
        this.selectionPosition = selectionPosition;
    }

    @Override
    public BaseFragment createFragment(int position) {
        final SelectionItemFragment fragment = new SelectionItemFragment();
        final Bundle bundle = buildPageArguments(position);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Bundle buildPageArguments(int page) {
        final Bundle bundle = new Bundle();
        bundle.putInt("index", page);
        bundle.putInt("selectionPosition", selectionPosition);
        ArrayList<T> chapterList;
        if (page == 0) {
            // Page 0 passes the list itself, so items must be an ArrayList for this cast to
            // succeed. When items is null, the fragment receives null.
            chapterList = (ArrayList<T>) items;
        } else {
            chapterList = new ArrayList<>();
            // Page p covers indices (p-1)*30 through p*30-1, clipped to the end of the list. With
            // 65 items, page 3 holds indices 60 to 64.
            int endIndex = Math.min(page * PAGE_SIZE, items.size());
            for (int i = (page - 1) * PAGE_SIZE; i < endIndex; i++) {
                chapterList.add(items.get(i));
            }
        }
        bundle.putSerializable("chapterList", chapterList);

        return bundle;
    }

    public void refreshPage(int pageIndex) {
        final FragmentRecord fi = fragmentInfos.get(pageIndex);
        // A page is refreshed only if its fragment exists and has a view, and only when that root
        // view is a ListView backed by a BaseAdapter.
        if (fi != null && fi.getFragment() != null
                && fi.getFragment().getView() != null) {
            View view = fragmentInfos.get(pageIndex).getFragment().getView();
            if (view instanceof ListView) {
                ((BaseAdapter) ((ListView) view).getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return APP.getString(R.string.selections_all);
        }
        int startIndex = (position - 1) * PAGE_SIZE + 1;
        int count = (items == null ? 0 : items.size());
        int endIndex = Math.min(count, startIndex + PAGE_SIZE - 1);
        // With 65 items, page 3 reads "61-65". With 61 items, page 3 holds a single item and reads
        // just "61".
        return startIndex != endIndex
                ? startIndex + "-" + endIndex : String.valueOf(startIndex);
    }
}
