/*
 * GifView variant that scales the movie to cover the whole measured area, cropping the overflow
 * evenly on both sides.
 */
package com.vivo.adsdk.common.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.adsdk.common.util.VADLog;

/**
 * 按中心裁剪方式缩放GIF，使其铺满控件
 */
public class CenterCropGifView extends GifView {

    public CenterCropGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CenterCropGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterCropGifView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to GifView's measuring when there is no movie, or when a zero dimension would
        // make a scale infinite.
        if (mMovie != null && mMovie.width() > 0 && mMovie.height() > 0) {
            VADLog.i(TAG, "onMeasure");
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();

            int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // 比较自适应宽度
            float widthScale = maxWidth / (float) movieWidth;
            float heightScale = maxHeight / (float) movieHeight;

            // The larger scale covers the view: a 200x100 movie in a 400x400 spec gives scales 2
            // and 4, so mScale is 4 and the movie draws at 800x400; onLayout then sets mLeft to
            // -200, trimming 200 pixels from each side.
            mScale = Math.max(widthScale, heightScale);
            mMeasuredMovieWidth = (int) (movieWidth * mScale);
            mMeasuredMovieHeight = (int) (movieHeight * mScale);
            setMeasuredDimension(maxWidth, maxHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
