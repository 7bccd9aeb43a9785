/*
 * Shows a tip as a small arrow image stacked above a padded bubble holding one text view, arranged
 * as a vertical LinearLayout that fills its parent. onMeasure sizes the children and computes a
 * horizontal offset from the display width, the widest child and the value given to
 * setOffsetValue; onLayout uses that offset to place the bubble with the arrow over its right end.
 * Each layout pass starts an animation, unless one is running, that scales the whole view out from
 * the arrow and then fades the text up; stopAnimation, also called on detach, cancels it.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class BookShelfSignGuideView extends LinearLayout
{
    /**
     * Computed once when the class loads, from the application context.
     */
    public static int ARROW_OFFSET = Util.dipToPixel(APP.getAppContext(), 17);
    public static int ARROW_WIDTH = Util.dipToPixel(APP.getAppContext(), 9);
    private static int ANIMATION_DURATION = 1000;

    private RelativeLayout contentLayout;
    private AnimatorSet animatorSet;
    private TextView tipView;
    private ImageView arrowView;
    private int offsetX;
    /**
     * Stays -1 until setOffsetValue is called; onMeasure reads it, so it needs setting before the
     * next measure pass to take effect.
     */
    private int mOffsetValue = -1;

    public BookShelfSignGuideView(Context context)
    {
        this(context, null);
    }

    public BookShelfSignGuideView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BookShelfSignGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        setClipChildren(false);
        setClipToPadding(false);
        //竖直方向
        setOrientation(LinearLayout.VERTICAL);
        //靠右
        setGravity(Gravity.RIGHT);
        //match_parent
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        arrowView = new ImageView(context);
        //加载箭头
        Bitmap arrowBitmap = VolleyLoader.getInstance().get(context, R.drawable.guide_voice_channel_arrow);
        arrowView.setImageBitmap(arrowBitmap);
        //把箭头添加上去
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ARROW_WIDTH, Util.dipToPixel(context, 5));
        addView(arrowView, layoutParams);


        int padding = Util.dipToPixel(context, 8);
        int arrowWidth = Util.dipToPixel(context, 9);
        int arrowHeight = Util.dipToPixel(context, 5);

        //文字内容
        contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundResource(R.drawable.guide_voice_channel_bg);
        contentLayout.setPadding(padding, padding, padding, padding);
        addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tipView = new TextView(context);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        tipView.setLineSpacing(0,1.3f);
        tipView.setIncludeFontPadding(true);
        tipView.setText(getTipText());
        int color = getResources().getColor(R.color.color_dark_text_primary);
        tipView.setTextColor(color);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(tipView, params);

        animatorSet = new AnimatorSet();
        ValueAnimator arrowAnimator = ValueAnimator.ofFloat(0, 1);
        arrowAnimator.setDuration(ANIMATION_DURATION);
        // This interpolator first takes the value below 0 and then past 1 before settling at 1, so
        // the scale dips and overshoots.
        arrowAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        arrowAnimator.addUpdateListener(new ArrowScaleListener(this));

        ValueAnimator tipViewAnim = ValueAnimator.ofFloat(0.7f, 1.0f);
        // Integer division gives 333 ms, so the whole set runs about 1.33 seconds.
        tipViewAnim.setDuration(ANIMATION_DURATION / 3);
        tipViewAnim.setInterpolator(new LinearInterpolator());
        tipViewAnim.addUpdateListener(new TipAlphaListener(this));

        // Until the fade starts the text keeps its default alpha of 1, then drops to 0.7 and rises
        // back.
        animatorSet.play(tipViewAnim).after(arrowAnimator);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeight = 0;
        int maxWidth = 0;
        // This first pass measures each child with the full width as an upper bound only to find
        // the widest one, which offsetX needs.
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
            int width = getChildAt(i).getMeasuredWidth();
            maxWidth = Math.max(maxWidth, width);
        }
        //调用内部子view的测量方法，来确定自己的尺寸
        for (int i = 0; i < getChildCount(); i++)
        {
            // Heights are summed because the children are stacked; the view reports the full
            // offered width and that total height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
            mHeight += getChildAt(i).getMeasuredHeight();
        }

        // When the bubble is the widest child, this puts the arrow's centre at l plus DisplayWidth
        // minus mOffsetValue. For example, with a display 1080 wide, a bubble 400 wide, an offset
        // value of 100, and ARROW_OFFSET and ARROW_WIDTH of 51 and 27, offsetX is
        // 1080-400-100+(51-13) = 618, the arrow's left is 618+400-51 = 967 and its centre 967+13 =
        // 980.
        offsetX = DeviceInfor.DisplayWidth() - maxWidth - mOffsetValue + (ARROW_OFFSET - ARROW_WIDTH / 2);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = l + offsetX;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (i == 0)
            {
                // The arrow sits at the top, ARROW_OFFSET in from the bubble's right edge; this
                // reads child 1 as the bubble, the order in which initViews adds them.
                int offsetLeft = left + getChildAt(1).getMeasuredWidth() - ARROW_OFFSET;
                child.layout(offsetLeft, t, offsetLeft + child.getMeasuredWidth(), t + child.getMeasuredHeight());
            } else
            {
                // The bubble starts at the offset, directly below the arrow's measured height.
                child.layout(left, t + getChildAt(0).getMeasuredHeight(), left + child.getMeasuredWidth(), t + getChildAt(0).getMeasuredHeight() + child.getMeasuredHeight());
            }
        }
        // Because this runs on every layout, a finished animation replays on the next relayout;
        // once stopAnimation has cancelled a running set, the null field keeps it from starting
        // again.
        if (animatorSet != null && !animatorSet.isRunning())
        {
            animatorSet.start();
        }
    }

    private String getTipText()
    {
        return APP.getString(R.string.bookshelf_sign_tip);
    }

    public void stopAnimation()
    {
        clearAnimation();
        // The set is cancelled and dropped only while running; an idle set is kept and can still
        // be started by onLayout.
        if (animatorSet != null && animatorSet.isRunning())
        {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    public void setOffsetValue(int value)
    {
        mOffsetValue = value;
    }

    /** Grows the guide from the arrow's tip as the arrow's animation runs. */
    private static class ArrowScaleListener implements ValueAnimator.AnimatorUpdateListener
    {
        private final BookShelfSignGuideView view;

        ArrowScaleListener(BookShelfSignGuideView view)
        {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float scale = (Float) animation.getAnimatedValue();
            view.setPivotX(view.arrowView.getLeft() + ARROW_WIDTH / 2f);
            view.setPivotY(0);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /** Fades the tip's text in. */
    private static class TipAlphaListener implements ValueAnimator.AnimatorUpdateListener
    {
        private final BookShelfSignGuideView view;

        TipAlphaListener(BookShelfSignGuideView view)
        {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            view.tipView.setAlpha((Float) animation.getAnimatedValue());
        }
    }
}
