/*
 * Lists discover entries in a ListView built in code, with an adapter over the items list, which
 * showData replaces wholesale. Each row shows an icon (a local resource or one loaded through
 * VolleyLoader), a title, and a red point whose visibility the presenter decides from the entry's
 * key and focus. A click hands the entry to the presenter and then refreshes the list so a red
 * point can disappear. The presenter is created in onAttach, before the view and adapter use it.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapValidator;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DiscoverPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The discover tab: one row per entry (icon, title, and a red point until the entry's focus has
 * been seen); a tap opens the entry's page.
 */
public class DiscoverFragment extends BaseFragment<DiscoverPresenter> {

    private ListView listView;
    private final List<LineItemData> items = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and their children are found by position (0 icon, 1 title, 2 red
            // point), matching the order they are added below.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = Util.dipToPixel2(16);
                row.setPadding(padding, padding, padding, padding);
                int iconSize = Util.dipToPixel2(24);
                row.addView(new ImageView(parent.getContext()), new LinearLayout.LayoutParams(iconSize, iconSize));
                TextView title = new TextView(parent.getContext());
                title.setPadding(padding, 0, padding, 0);
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView point = new TextView(parent.getContext());
                point.setText("\u25cf");
                point.setTextColor(Color.RED);
                row.addView(point);
            }
            LineItemData item = items.get(position);
            final ImageView icon = (ImageView) row.getChildAt(0);
            // Cleared first so a recycled row never shows the previous entry's icon while the new
            // one loads or when there is none.
            icon.setImageBitmap(null);
            // A non-zero resource id takes precedence over a remote icon.
            if (item.resId != 0) {
                icon.setImageResource(item.resId);
            } else if (item.icon != null) {
                final String cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.icon);
                // The tag records which icon this row is waiting for; the response is applied only
                // while the tag still matches.
                icon.setTag(cacheKey);
                VolleyLoader.getInstance().get(item.icon, cacheKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isCache) {
                        // A recycled row may show another entry by now.
                        if (!BitmapValidator.isInvalid(response.mBitmap) && cacheKey.equals(icon.getTag())) {
                            icon.setImageBitmap(response.mBitmap);
                        }
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
            ((TextView) row.getChildAt(1)).setText(item.title);
            // GONE also removes the point's space from the row when it is hidden.
            boolean showPoint = mPresenter.shouldShowRedPoint(mPresenter.getRedPointKey(item), item.focus);
            row.getChildAt(2).setVisibility(showPoint ? View.VISIBLE : View.GONE);
            return row;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new DiscoverPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.onItemClicked(items.get(position));
                // Redraws after the presenter has handled the click, so the row shows any change
                // in the red point's state.
                adapter.notifyDataSetChanged();
            }
        });
        return listView;
    }

    public void showData(DiscoverItems data) {
        // Replaces all entries rather than merging, then redraws the list.
        items.clear();
        items.addAll(data.items);
        adapter.notifyDataSetChanged();
    }

    public void scrollToTop() {
        // Can be called before onCreateView, when the list does not exist yet.
        if (listView != null) {
            listView.setSelection(0);
        }
    }
}
