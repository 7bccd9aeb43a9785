/*
 * Feeds a horizontal RecyclerView of emoji pack tabs, each an icon with an optional buy tag, built
 * in code rather than inflated. The adapter tracks one selected position, drawn in the primary
 * colour. Each item's position is stored in its root view's tag, so the one shared click handler
 * can select it and pass the index to an EmotPackClickListener. Ownership updates change the pack
 * objects in the caller's list in place and rebind only the rows they touch.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.List;

/**
 * 滑动的分类列表
 */
public class EmotPackAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private int itemWidth;
    private int normalBackgroundColor;
    private int selectedBackgroundColor;

    private Context context;
    private List<EmotPackInfo> packInfos;
    private EmotPackClickListener clickListener;

    /**
     * This starts at 0, so the first pack is highlighted until setSelected picks another.
     */
    private int selectedIndex;
    private int iconSize;
    private int tagTopMargin;
    private int tagLeftMargin;
    private Bitmap buyTagBitmap;

    public interface EmotPackClickListener {
        void onPackClick(View v, int index);
    }

    EmotPackAdapter(Context context, List<EmotPackInfo> packInfos) {
        this.context = context;
        this.packInfos = packInfos;
        this.itemWidth = Util.dipToPixel2(this.context, 60);

        this.normalBackgroundColor = APP.getResources().getColor(R.color.windowBackground);
        this.selectedBackgroundColor = APP.getResources().getColor(R.color.colorPrimary);
        this.iconSize = Util.dipToPixel2(this.context, 23);
        this.buyTagBitmap = VolleyLoader.getInstance().get(this.context, R.drawable.zyeditor_pack_buytag);
        this.tagTopMargin = Util.dipToPixel2(this.context, 1);
        // The margin is negative, pulling the buy tag left toward the icon.
        this.tagLeftMargin = -Util.dipToPixel2(this.context, 8);
    }

    /**
     * Marks as owned (own = 1) only the first pack whose id matches, and rebinds that row. An
     * unknown id or an empty list changes nothing.
     */
    public void markPackOwned(int packId) {
        if (packInfos == null || packInfos.size() <= 0)
            return;

        int size = packInfos.size();
        for (int i = 0; i < size; i++) {
            if (packInfos.get(i).id == packId) {
                packInfos.get(i).own = 1;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * For each purchased pack, copies its own value onto the first list entry with the same id.
     * Purchased packs not in the list are ignored. The nested scan costs list size times purchase
     * count.
     */
    public void updatePackOwnership(List<EmotPackInfo> purchasedPacks) {
        if (packInfos == null || packInfos.size() <= 0)
            return;
        if (purchasedPacks == null || purchasedPacks.size() <= 0)
            return;

        for (EmotPackInfo purchased : purchasedPacks) {
            int size = packInfos.size();
            for (int i = 0; i < size; i++) {
                if (packInfos.get(i).id == purchased.id) {
                    packInfos.get(i).own = purchased.own;
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Notifies both the old and the new position so their backgrounds swap. Returns false, with no
     * rebind, when the index is already selected, which lets callers skip repeated work.
     */
    public boolean setSelected(int index) {
        if (selectedIndex != index) {
            notifyItemChanged(selectedIndex);
            selectedIndex = index;
            notifyItemChanged(selectedIndex);
            return true;
        } else {
            return false;
        }
    }

    public void setClickListener(EmotPackClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Depends on the child order set up in createPackHolder: the icon first, the buy tag second.
     */
    public class EmotPackViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public ImageView buyTag;
        public ImageView icon;

        public EmotPackViewHolder(View itemView) {
            super(itemView);

            root = (ViewGroup) itemView;
            icon = (ImageView) root.getChildAt(0);
            buyTag = (ImageView) root.getChildAt(1);
        }
    }

    public EmotPackViewHolder createPackHolder(ViewGroup parent, int viewType) {
        RelativeLayout viewGroup = new RelativeLayout(context);
        viewGroup.setId(R.id.zyeditor_emot_pack_item_layout);
        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // All items share this one listener; onClick tells them apart by view id and position tag.
        viewGroup.setOnClickListener(this);

        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.zyeditor_emot_pack_item_img);
        RelativeLayout.LayoutParams imageP = new RelativeLayout.LayoutParams(iconSize, iconSize);
        imageP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageP);
        viewGroup.addView(imageView);

        ImageView tagView = new ImageView(context);
        imageView.setId(R.id.zyeditor_emot_pack_item_tag);
        RelativeLayout.LayoutParams tagP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_TOP);
        tagP.topMargin = tagTopMargin;
        tagP.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        tagP.leftMargin = tagLeftMargin;
        tagView.setLayoutParams(tagP);
        tagView.setImageBitmap(buyTagBitmap);
        // The tag stays hidden until bindPackItem finds that the pack needs buying.
        tagView.setVisibility(View.GONE);
        viewGroup.addView(tagView);

        return new EmotPackViewHolder(viewGroup);
    }

    public void bindPackItem(EmotPackViewHolder packHolder, int position) {
        ZyEditorHelper.setBitmap(packHolder.icon, false, packInfos.get(position).id, packInfos.get(position).icon);
        if(ZyEditorHelper.isNeedBuy(packInfos.get(position))) {
            packHolder.buyTag.setVisibility(View.VISIBLE);
        } else {
            packHolder.buyTag.setVisibility(View.GONE);
        }
        // The position tag is rewritten on every bind, so a recycled view always reports its
        // current position.
        packHolder.root.setTag(position);

        if (selectedIndex == position) {
            packHolder.root.setBackgroundColor(selectedBackgroundColor);
        } else {
            packHolder.root.setBackgroundColor(normalBackgroundColor);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPackHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPackItem((EmotPackViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return packInfos == null ? 0 : packInfos.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zyeditor_emot_pack_item_layout: {
                // Clicks on a view without an Integer position tag are ignored.
                if (v.getTag() == null || !(v.getTag() instanceof Integer))
                    break;
                final int index = (int) v.getTag();
                setSelected(index);
                if (clickListener != null) {
                    clickListener.onPackClick(v, index);
                }
                break;
            }
            default:
                break;
        }
    }

    public List<EmotPackInfo> getPacks() {
        // Returns the adapter's own list, not a copy.
        return this.packInfos;
    }
}
