/*
 * Shows a loading bar for online books: the progress image is scrolled so that only the filled
 * share stays visible, and a highlight image sweeps again and again across that filled part.
 * setProgress stores the percentage, and both the progress offset and the sweep limit read it. The
 * sweep is scrollRunnable, posted on the application-wide Handler and reposting itself after each
 * step. setVisibility(VISIBLE) starts it, and it is removed when the view is hidden, detached, or
 * drawn while the highlight is not shown.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

/**
 * 在线书籍loading进度条
 * 
 */
public class ProgressBarOnline extends RelativeLayout
{

    private static int resetDelay = 1000; // 高亮回到起点后下一次滑动的时间间隔
    private static int minScrollStep = 10; // 每次滑动的时间间隔
    private static int scrollSpeedFactor = 20; // 高亮滑动速度因子
    private static int minScrollDistance = 15; // 最小单次滑动距离

    DisplayMetrics displayMetrics = null;
    private LayoutInflater inflater = null;
    /**
     * Handler shared across the application, so every stop path removes only this view's
     * scrollRunnable rather than clearing the whole queue.
     */
    private Handler handler = null;
    private int progress = 0; // 进度百分率(0~100)
    private ImageView highlightImage;
    private ImageView progressImage;

    public ProgressBarOnline(Context context)
    {
        super(context);
        init();
    }

    public ProgressBarOnline(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ProgressBarOnline(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 
     * 初始化
     */
    private void init()
    {
        displayMetrics = APP.getAppContext().getResources().getDisplayMetrics();
        handler = IreaderApplication.getInstance().getHandler();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.online_progress_layout, this);
        progressImage = ((ImageView) findViewById(R.id.online_progress_img));
        highlightImage = ((ImageView) findViewById(R.id.online_progress_highlight));
    }

    /**
     * 
     * 设置进度,按百分比滚动进度图片
     * 
     * @param progress
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
        // Example: with a 1080px-wide screen and progress 40, the image content is scrolled
        // 1080*60/100 = 648px to the left.
        progressImage.scrollTo(displayMetrics.widthPixels * (100 - this.progress) / 100, 0);
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // isShown also checks ancestors, so the sweep stops even when a parent is hidden and this
        // view's setVisibility is never called.
        if (!highlightImage.isShown())
        {
            handler.removeCallbacks(scrollRunnable);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Without this, the shared handler would keep reposting the runnable and holding this view
        // after it leaves the window.
        handler.removeCallbacks(scrollRunnable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,

    int bottom)
    {
        // The measured width is only known after layout; scrolling by it moves the highlight fully
        // off the left edge, ready to sweep right.
        super.onLayout(changed, left, top, right, bottom);
        // 进度条初始显示的位置
        highlightImage.scrollTo(highlightImage.getMeasuredWidth(), 0);

    }

    /**
     * One sweep step: moves the highlight right by a distance that shrinks as it advances, or
     * resets it to the start, then schedules the next step.
     */
    private Runnable scrollRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            int time = minScrollStep;

            // 根据当前滚动位置计算单次滑动距离
            int spd = (scrollSpeedFactor * (displayMetrics.widthPixels + highlightImage.getScrollX()) / displayMetrics.widthPixels);

            // Example at width 1080: at the start (scrollX 1080) spd = 20*2160/1080 = 40; at
            // scrollX -540 spd = 10, so the floor of 15 applies.
            int speed = spd > minScrollDistance ? spd : minScrollDistance;

            // 如果还在进度条范围内就继续滑动
            if (highlightImage.getScrollX() - speed > (-displayMetrics.widthPixels * (progress - 5) / 100))
            {
                // The test above allows a step only while the new scrollX stays right of the
                // limit; with progress 40 and width 1080 the limit is -378.
                highlightImage.scrollBy(-speed, 0);
            }
            else
            {
                // 如果已经超出进度条范围,就回到起点重新开始滑动
                highlightImage.scrollTo(highlightImage.getMeasuredWidth(), 0);
                // After a reset the next sweep waits 1000 ms instead of the usual 10 ms step.
                time = resetDelay;
            }

            postInvalidate();

            // Reposts itself, so the loop runs until removeCallbacks is called.
            handler.postDelayed(scrollRunnable, time);
        }
    };

    @Override
    public void setVisibility(int visibility)
    {
        if (visibility == VISIBLE)
        {
            // 进度条初始显示的位置
            highlightImage.scrollTo(highlightImage.getMeasuredWidth(), 0);
            // Removing first keeps repeated VISIBLE calls from running two chains of the runnable
            // at once.
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, 200);
        }
        else
        {
            handler.removeCallbacks(scrollRunnable);
        }
        super.setVisibility(visibility);
    }
}
