/*
 * Feeds a Gallery with one pre-built FrameLayout per string. Each layout holds a
 * GalleryDrawableItem whose background depends on the item's place in the row and whose image is
 * an EllipsisTextDrawable cut to 120 dip. The views are built once, in a constructor or in
 * setItems, and getView returns those same instances. The six-argument constructor uses only the
 * first and last backgrounds, through buildItemsSimple. The seven-argument constructor adds a
 * middle background, through buildItems. Selection goes through selectItem in BaseGalleryAdapter,
 * which works on the shared drawables array.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class GalleryAdapter extends BaseGalleryAdapter
{
    
    private List<String> items;
    /**
     * Kept in step with drawables: index i holds the layout that wraps drawables[i].
     */
    private FrameLayout[] itemLayouts;

    private int firstItemId = -1;
    private int middleItemId = -1;
    private int lastItemId = -1;

    public GalleryAdapter(Context context, List<String> item, int selectIndex, int firstRectId, int middleRectId,
            int lastRectId, String config)
    {
        this.firstItemId = firstRectId;
        this.lastItemId = lastRectId;
        this.middleItemId = middleRectId;
        
        this.items = item;
        // A non-empty config string is appended as an extra last item. It is added to the list
        // that was passed in, so the caller's list grows too.
        if (config != null && !config.equals(""))
        {
            this.items.add(config);
        }
        selectedIndex = selectIndex;
        // With a cover id of -1, GalleryDrawableItem.setCover never loads a cover. A selected item
        // therefore shows only through its drawable's select and unselect.
        defaultBgId = -1;
        buildItems(context);
    }

    public GalleryAdapter(Context context, List<String> item, int selectIndex, int firstRectId, int lastRectId,
            String config)
    {
        this.firstItemId = firstRectId;
        this.lastItemId = lastRectId;
        
        this.items = item;
        if (config != null && !config.equals(""))
        {
            this.items.add(config);
        }
        selectedIndex = selectIndex;
        defaultBgId = -1;
        buildItemsSimple(context);
    }

    /**
     * Replaces the items as given, without appending config, and always rebuilds with buildItems.
     * After the six-argument constructor, middleItemId is still -1, so middle items then get no
     * background.
     */
    public void setItems(List<String> item, String config,Context context){
    	this.items = item;
    	buildItems(context);
    }
    
    public int getCount()
    {
        if (items == null)
        {
            return 0;
        }
        return items.size();
    }

    public Object getItem(int position)
    {
        if (items == null)
        {
            return null;
        }
        return items.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Provides a view for AdapterViews
     * 
     * @param position
     *            The position of the item within the adapter's data set of the
     *            item whose view we want.
     * @param convertView
     *            The old view to reuse, if possible. Note: You should check
     *            that this view is non-null and of an appropriate type before
     *            using. If it is not possible to convert this view to display
     *            the correct data, this method can create a new view.
     * @param parent
     *            The parent that this view will eventually be attached to
     * @return A view corresponding to the data at the specified position.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The position wraps by the number of built items, so 5 items and position 7 give item 2.
        // convertView is ignored because every item's layout already exists.
        int pos = position % drawables.length;
        return itemLayouts[pos];
    }

    private void buildItemsSimple(Context context)
    {
        final int count = items.size();
        
        drawables = new GalleryDrawableItem[count];
        itemLayouts = new FrameLayout[count];

        for (int i = 0; i < count; i++)
        {
            itemLayouts[i] = new FrameLayout(context);
            itemLayouts[i].setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A single item uses the last background. With more items, the final one uses the last
            // background and all the others use the first.
            if (count == 1)
            {
                drawables[i] = (new GalleryDrawableItem(context, lastItemId, defaultBgId));
            }
            else if (count > 1)
            {
                if (i == count - 1)
                {
                    drawables[i] = (new GalleryDrawableItem(context, lastItemId, defaultBgId));
                }
                else
                {
                    drawables[i] = (new GalleryDrawableItem(context, firstItemId, defaultBgId));
                }
            }
            else
            {
                drawables[i] = (new GalleryDrawableItem(context, lastItemId, defaultBgId));
            }

            // The box is 120 x 40 dip, and the same width in pixels is the limit
            // EllipsisTextDrawable cuts the text to.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Util.dipToPixel(context, 120),
                    Util.dipToPixel(context, 40));
            drawables[i].setImageDrawable(new EllipsisTextDrawable(items.get(i),
                    R.color.color_common_text_accent, params.width));
            drawables[i].setScaleType(ImageView.ScaleType.CENTER);
            params.gravity = Gravity.CENTER;

            itemLayouts[i].addView(drawables[i], params);
        }
    }
    
    private void buildItems(Context context)
    {
        final int count = items.size();
        
        drawables = new GalleryDrawableItem[count];
        itemLayouts = new FrameLayout[count];

        for (int i = 0; i < count; i++)
        {
            itemLayouts[i] = new FrameLayout(context);
            itemLayouts[i].setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Backgrounds by count: 1 item gets the middle one, and 3 or more get first, then
            // middle ones, then last. Exactly 2 items fall to the else branch, and both get the
            // middle background.
            if (count == 1)
            {
                drawables[i] = (new GalleryDrawableItem(context, middleItemId, defaultBgId));
            }
            else if (count > 2)
            {
                if (i == 0)
                {
                    drawables[i] = (new GalleryDrawableItem(context, firstItemId, defaultBgId));
                } else if (i == count -1)
                {
                    drawables[i] = (new GalleryDrawableItem(context, lastItemId, defaultBgId));
                }
                else
                {
                	drawables[i] = (new GalleryDrawableItem(context, middleItemId, defaultBgId));
                }
            }
            else
            {
                drawables[i] = (new GalleryDrawableItem(context, middleItemId, defaultBgId));
            }

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Util.dipToPixel(context, 120),
                    Util.dipToPixel(context, 40));
            drawables[i].setImageDrawable(new EllipsisTextDrawable(items.get(i),
                    R.color.color_common_text_accent, params.width));
            drawables[i].setScaleType(ImageView.ScaleType.CENTER);
            params.gravity = Gravity.CENTER;

            itemLayouts[i].addView(drawables[i], params);
        }
    }
}
