/*
 * Supplies a fixed strip of index labels to a list or grid used for fast scrolling: a leading
 * folder entry, then A to Z, then '#'. Each label is drawn as a bold, fixed-size text cell.
 * Subclasses decide through findPosition which labels have content, and getView calls it on every
 * bind to style those labels as active and the rest as dimmed.
 */
package com.torbedor.iReader.local.fileindex;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowTextView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public abstract class FastScrollAdapter extends BaseAdapter
{
    
    
    /**
     * Adapter positions are indices into this array, so getCount, getItem and getItemId all follow
     * it. getView compares against the first entry by value to give it the smaller text size.
     */
    protected String[] labels = { "文件夹", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    
    private Context context;
    
    public FastScrollAdapter(Context context)
    {
        this.context = context;
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
    
    @Override
    public int getCount()
    {
        return labels.length;
    }
    
    @Override
    public Object getItem(int position)
    {
        return labels[position];
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        View result;
        NightShadowTextView holder;
        // A new cell serves as its own holder. The tag set at the end of this method stores it, so
        // a recycled view can be cast back from getTag.
        if (view == null)
        {
            result = holder = new NightShadowTextView(context);
        } else
        {
            result = view;
            holder = (NightShadowTextView) view.getTag();
        }
        
        String label = labels[position];
        if (label.equals(labels[0]))
        {
            // 文件夹
            holder.setTextSize(15);
        } else
        {
            // 字母
            holder.setTextSize(25);
        }
        holder.setText(label);
        holder.setGravity(Gravity.CENTER);
        // Background and text colour are reset on every bind because a recycled cell still carries
        // the styling of the label it showed before.
        result.setBackgroundResource(R.drawable.local_fast_item_s);
        holder.setTextColor(context.getResources().getColor(R.color.color_dark_text_tertiary));
        // A clickable item view handles a tap itself. Empty labels are made clickable so the
        // containing list's item-click callback does not fire for them. Labels with content stay
        // non-clickable and let the tap through.
        if (findPosition(label) >= 0)
        {
            holder.setClickable(false);
            holder.setTextColor(APP.getResources().getColor(R.color.color_dark_text_primary));
        } else
        {
            result.setClickable(true);
            result.setBackgroundResource(R.color.color_dialog_fast_enabled_no);
        }
        
        holder.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        // Fixed 60 by 50 dp cell, converted to pixels for the current screen density.
        holder.setHeight(Util.dipToPixel(context, 60));
        holder.setWidth(Util.dipToPixel(context, 50));
        
        result.setTag(holder);
        
        return result;
    }

    /**
     * 返回索引标签对应的位置，标签下没有内容时返回负数
     * @param label 索引标签
     */
    public abstract int findPosition(String label);
}
