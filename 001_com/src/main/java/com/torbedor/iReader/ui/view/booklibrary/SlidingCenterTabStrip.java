/*
 * Adds three helpers to a sliding tab strip: a click-listener adapter, a lookup of the channel
 * behind the current page, and a builder for picture-only tab titles. The channel lookup reads the
 * view pager's ChannelPagerAdapter directly, so it gives a result only once a pager with that
 * adapter is attached.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import java.util.ArrayList;

/** The store's strip of channels over its ViewPager of channel pages (a ChannelPagerAdapter). */
public class SlidingCenterTabStrip extends SlidingTabStrip {

    public interface TabClickListener {
        void onTabClicked(int position);
    }

    public SlidingCenterTabStrip(Context context) {
        super(context);
    }

    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegateTabClickListener(final TabClickListener listener) {
        // Adapts the outer TabClickListener to the base strip's OnTabClickListener; null clears
        // the base listener instead of wrapping null.
        setTabClickListener(listener == null ? null : new OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                listener.onTabClicked(position);
            }
        });
    }

    /** The channel of the page shown, or null. */
    public Channel getSelectedTab() {
        if (viewPager == null || !(viewPager.getAdapter() instanceof ChannelPagerAdapter)) {
            return null;
        }
        ArrayList<Channel> channels = ((ChannelPagerAdapter) viewPager.getAdapter()).getChannels();
        int index = viewPager.getCurrentItem();
        // Gives null rather than throwing when the current item falls outside the channel list,
        // including when that list is empty or null.
        return channels != null && index >= 0 && index < channels.size() ? channels.get(index) : null;
    }

    /**
     * A tab title that is a picture: the drawable, height pixels high, in color, with padding
     * pixels on each side, moved down by offsetY pixels (up when negative).
     */
    public static CharSequence buildTabTitle(int drawableRes, int height, int color, int padding, final int offsetY) {
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same resource.
        Drawable drawable = APP.getResources().getDrawable(drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Keeps the aspect ratio at the requested height: a 48x24 picture asked for at 36 pixels
        // becomes 72 wide. With no intrinsic height, the picture falls back to a square.
        int width = drawable.getIntrinsicHeight() > 0
                ? drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight() : height;
        drawable.setBounds(padding, 0, padding + width, height);
        SpannableString title = new SpannableString(" ");
        title.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                             int top, int y, int bottom, Paint paint) {
                // Save and restore limit the shift to this picture, so text drawn after it is not
                // moved.
                canvas.save();
                canvas.translate(0, offsetY);
                super.draw(canvas, text, start, end, x, top, y, bottom, paint);
                canvas.restore();
            }
        }, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
