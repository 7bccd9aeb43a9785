/*
 * Shows ChmListItem entries as an indented tree. Each row's icon is chosen by whether the item is
 * a directory and whether it is expanded. The indent per level equals the width of the tree_less
 * bitmap fetched through VolleyLoader. collapseAll only clears the expanded flags and leaves the
 * list contents unchanged. In night mode, visible icons get a shadow color filter.
 */
package adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import chm.ChmListItem;

import java.util.ArrayList;

public class ChapterTreeAdapter extends BaseListAdapter {
    private ChapterItem selected;

    public ChapterTreeAdapter(ArrayList items, ChapterItem selected) {
        // Passes 0 as the color, so the inherited tint field plays no part here; the divider gets
        // its own fixed color in getView.
        super(items, 0);
        this.selected = selected;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    /**
     * 全部折叠
     */
    public void collapseAll() {
        // Every item must be a ChmListItem or the cast throws ClassCastException. Only the flags
        // change; nothing here refreshes the view or removes child rows from the list.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ChmListItem item = (ChmListItem) getItem(i);
            if (item.isExpanded()) {
                item.setExpanded(false);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        TreeViewHolder vh;
        if (cv == null) {
            cv = inflater.inflate(R.layout.tree_line, null);
            vh = new TreeViewHolder();
            vh.titleView = (TextView) cv.findViewById(R.id.group_title_id);
            vh.iconView = (ImageView) cv.findViewById(com.torbedor.ad.R.id.icon);
            vh.dividerView = (ImageView) cv.findViewById(R.id.item_div);
            // Fixed divider color: alpha (int)(0.1 × 255) = 25 (0x19) over RGB 0x585858, giving
            // 0x19585858. It is set once when the row is created, not on each bind.
            vh.dividerView.setBackgroundColor(((int) (0.1f * 255) << 24) + 0x00585858);
            cv.setTag(vh);
        } else {
            vh = (TreeViewHolder) cv.getTag();
        }

        ChmListItem item = (ChmListItem) getItem(position);
        int level = item.mLevel;
        // The bitmap width is the indent unit, so level 0 has no indent and level 2 is two icon
        // widths. The icon keeps its own top and bottom padding.
        int obstacle = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less).getWidth();
        vh.iconView.setPadding(obstacle * (level), vh.iconView.getPaddingTop(), 0, vh.iconView.getPaddingBottom());

        vh.titleView.setText(item.mName);
        // Collapsed directories show tree_less and expanded ones show tree_open. Leaf items still
        // get an image but are set INVISIBLE, so they keep the icon's space and titles at the same
        // level stay aligned.
        if (item.isDirectory() && !item.isExpanded()) {
            vh.iconView.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
            vh.iconView.setVisibility(View.VISIBLE);
        } else if (item.isDirectory() && item.isExpanded()) {
            vh.iconView.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_open));
            vh.iconView.setVisibility(View.VISIBLE);
        } else if (!item.isDirectory()) {
            vh.iconView.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
            vh.iconView.setVisibility(View.INVISIBLE);
        } else {
            vh.iconView.setVisibility(View.VISIBLE);
        }

        // Only visible icons get the night filter; invisible leaf icons are left unfiltered.
        if (vh.iconView.getVisibility() == View.VISIBLE && ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            vh.iconView.setColorFilter(Util.getNightShadowColor());
        }
        return cv;
    }

    class TreeViewHolder {
        TextView  titleView;
        ImageView iconView;
        ImageView dividerView;

        TreeViewHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
