/*
 * Pager adapter that shows one ViewGridFolder page per folder name. It caches inflated pages by
 * position and, on every instantiateItem, gives the grid a new FolderGridAdapter filled from
 * CloudBookshelfSync.getFolderBooks for that name. getItemPosition always returns POSITION_NONE,
 * so notifyDataSetChanged recreates every page. updateFolderNames swaps the list and empties the
 * cache but does not notify by itself.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;

import java.util.ArrayList;

public class FolderPagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> folderNames;
    private LayoutInflater inflater;
    private ArrayMap<Integer, ViewGridFolder> folderViews;

    public FolderPagerAdapter(Context context, ArrayList<String> folderNames) {
        this.context = context;
        this.folderNames = folderNames;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        folderViews = new ArrayMap<>();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void updateFolderNames(ArrayList<String> folderNames){
        this.folderNames = folderNames;
        // The cache is keyed by position only, so it is cleared to give new names fresh grids.
        folderViews.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "".toString();
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGridFolder grid;
        // A cached grid is reused after resetDragState, so drag state does not carry over between
        // pages.
        if (folderViews.containsKey(position)) {
            grid = folderViews.get(position);
            grid.resetDragState();
        } else {
            // Inflated with no root because container.addView below attaches it.
            grid = (ViewGridFolder) inflater.inflate(R.layout.grid_view_folder, null);
            folderViews.put(position, grid);
        }
        // The page's view id is set to its position.
        grid.setId(position);
        String folderName = folderNames.get(position);
        grid.setmClassName(folderName);
        FolderGridAdapter adapter = new FolderGridAdapter(APP.getAppContext(), 
        		CloudBookshelfSync.getInstance().getFolderBooks(folderName));
        grid.setAdapter(adapter);
        container.addView(grid);
        return grid;
    }
    
	@Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so the pager destroys and re-instantiates all pages on
        // notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of a NullPointerException.
        if (folderNames == null) {
            return 0;
        }
        return folderNames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
