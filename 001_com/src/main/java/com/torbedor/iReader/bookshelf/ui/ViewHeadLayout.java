/*
 * Builds the shelf header. On construction it adds either a PullToRefreshViewPager, in free mode,
 * or a DigestLayout, sized to the folder panel height minus a bottom margin. ViewShelfHeadParent
 * drives it: it slides that content down by headHeight times the progress passed to
 * setHeadProgress, and it reads status when a touch is released. A theme-dependent decoration view
 * follows the same slide, raised by decorationTop. While disabled, the header intercepts every
 * touch, so its children receive none.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.rec.library.PullToRefreshViewPager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class ViewHeadLayout extends FrameLayout
{
    /**
     * ViewShelfHeadParent closes the header on release whenever this is STATUS_DEFAULT.
     */
    public Status status = Status.STATUS_BOOK;
    
    private DigestLayout digestLayout;

    private PullToRefreshViewPager pullRefreshPager;
    
    private View decorationView;
    
    /**
     * Full slide distance in pixels: title bar height plus default top padding, plus the status
     * bar height when drawing under a transparent status bar.
     */
    private int headHeight;
    
    private int decorationTop;
   
    private boolean disabled;
    
    private ActivityBase activity;
    
    public enum Status
    {
    	STATUS_DEFAULT, STATUS_BOOK
    }
    
    public ViewHeadLayout(Context context)
    {
        super(context);
        initViews(context);
    }

    public ViewHeadLayout(Context context, AttributeSet attrs)
    {
        super(context);
        initViews(context);
    }
    
    /**
     * context must be an ActivityBase, or the cast throws. The bottom margin is 30 dp in free mode
     * and 25 dp otherwise.
     */
    private void initViews(Context context)
    {
        int marginBottom = Util
                .dipToPixel(getContext(), FreeControl.getInstance().isCurrentFreeMode() ? 30 : 25);
        activity = (ActivityBase)context;
        if (activity.isTransparentStatusBarAble())
        {
            headHeight = getResources()
                    .getDimensionPixelSize(
                            R.dimen.bookshelf_titlebar_height)
                    + getResources().getDimensionPixelOffset(
                            R.dimen.bookshelf_default_top_padding)
                    + Util.getStatusBarHeight();
        }
        else
        {
            headHeight = getResources()
                    .getDimensionPixelSize(
                            R.dimen.bookshelf_titlebar_height)
                    + getResources().getDimensionPixelOffset(
                            R.dimen.bookshelf_default_top_padding);
        }
        // Exactly one of pullRefreshPager and digestLayout is created; the other stays null, which
        // setHeadProgress checks for.
        if (FreeControl.getInstance().isCurrentFreeMode())
        {
            pullRefreshPager = new PullToRefreshViewPager(context);
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, BookSHUtil.getFolderPanelHeight() - marginBottom);
            this.addView(pullRefreshPager, params);
        }
        else
        {
            digestLayout = new DigestLayout(context);
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, BookSHUtil.getFolderPanelHeight() - marginBottom);
           
            digestLayout.setId(R.id.bookshelf_sign);
            this.addView(digestLayout, params);
        }
    }
    
    public void showBook()
    {
    	status = Status.STATUS_BOOK;
    }
    
    private void showDefault()
    {
    	status = Status.STATUS_DEFAULT;
    }
    
    /**
     * Only values above 1 are clamped. With headHeight 200 and progress 0.5, the content moves
     * down 100 px and the decoration moves to 100 minus decorationTop.
     */
    public void setHeadProgress(float progress)
    {
        if (progress > 1)
            progress = 1;
        if (digestLayout != null)
        {
            digestLayout.setTranslationY((int)(headHeight * progress));
        }
        if (pullRefreshPager != null)
        {
            pullRefreshPager.setTranslationY((int)(headHeight * progress));
        }
        if (decorationView != null)
        {
            decorationView.setTranslationY((int)(headHeight * progress) - decorationTop);
        }
    }

    /**
     * Empty hook, called from ViewShelfHeadParent.resetDrag.
     */
    public void onHeadScrollStart()
    {
    }
    
    /**
     * Empty hook, handed the ratio of scroll to header height on each
     * ViewShelfHeadParent.scrollTo.
     */
    public void setScrollRatio(float ratio)
    {
    }
    
    public Status getStatus()
    {
    	return status;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true takes every event away from the children while disabled.
        if (disabled)
        {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    public void setDisable(boolean disabled)
    {
        this.disabled = disabled;
    }
    
    /**
     * The decoration is rebuilt whenever it is missing or detached, and decorationTop is read only
     * at that point. Its starting translation equals what setHeadProgress(1) gives. The background
     * is reapplied on every call so the current theme's drawable is shown.
     */
    public void onThemeChanged()
    {
        if (ThemeManager.getInstance().getBoolean(R.bool.has_shelf_header_decoration))
        {
            if (decorationView == null || decorationView.getParent() == null)
            {
                decorationView = new View(getContext());
                decorationTop = ThemeManager.getInstance().getDimensionPixelSize(
                        R.dimen.theme_shelf_decoration_top);
                LayoutParams params = new LayoutParams(ThemeManager.getInstance()
                        .getDimensionPixelSize(R.dimen.theme_shelf_decoration_width),
                        ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                addView(decorationView, params);
                decorationView.setTranslationY(headHeight - decorationTop);
            }
            decorationView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(
            		R.drawable.theme_shelf_header_decoration));
        }
        else
        {
            // Dropping the reference lets the next theme that wants a decoration build a fresh
            // one.
            if (decorationView != null && decorationView.getParent() != null)
            {
                removeView(decorationView);
                decorationView = null;
            }
        }
    }
}
