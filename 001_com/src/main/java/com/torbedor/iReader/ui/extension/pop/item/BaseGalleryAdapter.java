package com.torbedor.iReader.ui.extension.pop.item;

import android.widget.BaseAdapter;

/**
 * Base class for gallery adapters whose items are GalleryDrawableItem views.
 */
public abstract class BaseGalleryAdapter extends BaseAdapter
{
    /**
     * Base for gallery adapters that mark one selected GalleryDrawableItem.
     */
    public int firstOffset = 0;

    public int secondOffset = 0;

    protected GalleryDrawableItem[] drawables;

    protected int defaultBgId = -1;

    /**
     * -1 means nothing selected.
     */
    protected int selectedIndex = -1;
    
    /**
     * Update the background of the item at the given position to set selected view.
     * 
     * @param position
     *            The position to select.
     */
    public void selectItem(int position)
    {
        // Clear previous selected view.
        if (selectedIndex != -1)
        {
            // The old item is cleared first so only one item shows cover and selected colour.
            drawables[selectedIndex].setCover(false);
            // Each item's image drawable must be a SelectableDrawable or this cast throws.
            final SelectableDrawable sd = (SelectableDrawable) drawables[selectedIndex].getDrawable();
            if (sd != null)
            {
                sd.unselect();
            }
        }

        // Wrapped like getView, e.g. 5 of 3 items selects index 2.
        selectedIndex = position % drawables.length;

        drawables[selectedIndex].setCover(true);
        final SelectableDrawable sd2 = (SelectableDrawable) drawables[selectedIndex].getDrawable();
        if (sd2 != null)
        {
            sd2.select();
        }

    }

}
