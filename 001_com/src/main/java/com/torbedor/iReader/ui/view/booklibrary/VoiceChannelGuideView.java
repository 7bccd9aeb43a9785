/*
 * Shows a guide tip as a small arrow image stacked over a padded bubble that holds white HTML
 * text, and fades it in once it is laid out. onMeasure sizes the view to its widest child and to
 * the sum of the child heights. onLayout puts the arrow at xOffset, capped near the bubble's right
 * edge, and places the bubble directly beneath it. Each layout pass starts the animator set unless
 * the set is running or stopAnimation has cleared it; detaching from the window calls
 * stopAnimation. The nested AnimatedIconView draws a scaled speaker bitmap and a voice bitmap
 * revealed through a circle centered on the speaker.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * 语音频道引导View
 */
public class VoiceChannelGuideView extends LinearLayout {

    private RelativeLayout mBubbleLayout;
    private ImageView mArrowView;
    private TextView mGuideText;
    /**
     * Shared by all instances; a1 runs for this long and a2 for a third of it.
     */
    private static int animDuration = 1000;
    private AnimatorSet animatorSet;
    /**
     * Distance in pixels from the left edge to the arrow; it is 6dp by default, changed through
     * setXOffset and capped in onLayout.
     */
    private int xOffset;

    public VoiceChannelGuideView(Context context) {
        this(context, null);
    }

    public VoiceChannelGuideView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceChannelGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupViews(context);
    }

    private void setupViews(Context context) {
        // Lets children draw outside this view's bounds and padding rather than being cut off.
        setClipChildren(false);
        setClipToPadding(false);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT));

        mArrowView = new ImageView(context);
        mArrowView.setImageBitmap(
            VolleyLoader.getInstance().get(context, R.drawable.guide_voice_channel_arrow));

        // The arrow is fixed at 9 by 5 dp, whatever the bitmap's own size.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            Util.dipToPixel(context, 9),
            Util.dipToPixel(context, 5));

        xOffset = Util.dipToPixel(context, 6);

        addView(mArrowView, lp);

        int padding = Util.dipToPixel(context, 8);
        int minWidth = Util.dipToPixel(context, 9) + 2 * Util.dipToPixel(context, 5);

        mBubbleLayout = new RelativeLayout(context);
        mBubbleLayout.setBackgroundResource(R.drawable.guide_voice_channel_bg);
        mBubbleLayout.setPadding(padding, padding, padding, padding);

        addView(mBubbleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                             ViewGroup.LayoutParams.WRAP_CONTENT));

        mGuideText = new TextView(context);
        mGuideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Lines are spaced at 1.3 times the normal height with no extra pixels added.
        mGuideText.setLineSpacing(0, 1.3f);
        mGuideText.setIncludeFontPadding(true);
        mGuideText.setText(Html.fromHtml(getGuideText()));
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mBubbleLayout.addView(mGuideText, lp2);

        animatorSet = new AnimatorSet();

        // Fades the whole view from transparent to opaque over animDuration.
        ValueAnimator a1 = ValueAnimator.ofFloat(0, 1);
        a1.setDuration(animDuration);
        a1.setInterpolator(new AnticipateOvershootInterpolator());
        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // With the anticipate-overshoot interpolator, the fraction dips below 0 at the
                // start and passes 1 before settling. Negative values are clamped so alpha never
                // goes below 0.
                float f = animation.getAnimatedFraction();
                if (f < 0) {
                    f = 0.f;
                }

                float alpha = f;

                setAlpha(alpha);
            }
        });

        // Runs from 0.7 to 1 over animDuration / 3, which integer division makes 333 ms.
        ValueAnimator a2 = ValueAnimator.ofFloat(0.7f, 1);
        a2.setDuration(animDuration / 3);
        a2.setInterpolator(new LinearInterpolator());
        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            }
        });

        // a2 starts only when a1 ends, so the whole set lasts about 1333 ms.
        animatorSet.play(a2).after(a1);
    }

    /**
     * Takes pixels; requestLayout makes onLayout place the arrow again with the new offset.
     */
    public void setXOffset(int x) {
        xOffset = x;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child gets at most the offered width and the parent's own height spec. The result
        // ignores the spec modes, so the view always reports the size its children need.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        int viewHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxWidth = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST),
                          heightMeasureSpec);

            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
        }

        // Children are measured again with the same specs, and their heights are added because the
        // arrow stacks on top of the bubble; a 10px arrow over a 60px bubble gives 70px.
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST),
                          heightMeasureSpec);

            maxHeight += child.getMeasuredHeight();
        }

        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (i == 0) {
                // The arrow's left edge sits xOffset from the bubble's left edge, but no nearer its
                // right edge than 17dp. A 200px bubble at density 2 caps leftPos at 200 - 34 = 166.
                int leftPos = Math.min(xOffset, getChildAt(1).getMeasuredWidth() - Util.dipToPixel(getContext(), 17));
                child.layout(leftPos, 0, leftPos + child.getMeasuredWidth(),
                             child.getMeasuredHeight());
            }
            else {
                // The bubble starts at x 0 just below the arrow, so its top equals the arrow's
                // measured height.
                child.layout(0, getChildAt(0).getMeasuredHeight(),
                             child.getMeasuredWidth(),
                             getChildAt(0).getMeasuredHeight()
                             + child.getMeasuredHeight());
            }
        }

        // Runs on every layout. Once the set has finished, a later layout pass starts it again,
        // and after stopAnimation has cleared it nothing starts.
        if (animatorSet != null && !animatorSet.isRunning()) {
            animatorSet.start();
        }
    }

    public void stopAnimation() {
        clearAnimation();
        // The set is cancelled and dropped only while it is running; an idle set stays, so the
        // next layout pass can still start it.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the fade so the animator no longer updates this view's alpha after the view leaves
        // the window.
        stopAnimation();
    }

    /**
     * Draws a speaker bitmap in the bottom-left corner and a voice bitmap in the top-right corner,
     * driven by setScale and setWaveRadius. scale starts at 0, so the speaker is drawn at zero
     * size until setScale is called.
     */
    private class AnimatedIconView extends View {

        /**
         * Sizes are converted from dp through the app context and stay fixed for the view's
         * lifetime.
         */
        private final int speakerWidth = Util.dipToPixel(PluginRely.getAppContext(), 20);
        private final int speakerHeight = Util.dipToPixel(PluginRely.getAppContext(), 19);
        private final int voiceWidth = Util.dipToPixel(PluginRely.getAppContext(), 10);
        private final int voiceHeight = Util.dipToPixel(PluginRely.getAppContext(), 20);
        private float waveRadius;
        private Bitmap speakerBitmap;
        private Bitmap voiceBitmap;
        private Rect boundsRect;
        private Rect speakerRect;
        private Rect voiceRect;
        private float scale;
        private Path clipPath;

        public AnimatedIconView(Context context) {
            this(context, null);
        }

        public AnimatedIconView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AnimatedIconView(Context context, @Nullable AttributeSet attrs,
                                int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            loadBitmaps(context);
        }

        private void loadBitmaps(Context context) {
            speakerBitmap = VolleyLoader.getInstance().get(context,
                                                           R.drawable.guide_voice_channel_speaker);

            voiceBitmap = VolleyLoader.getInstance().get(context,
                                                         R.drawable.guide_voice_channel_voice);

            clipPath = new Path();
            boundsRect = new Rect();
            speakerRect = new Rect();
            voiceRect = new Rect();

            // Software rendering lets clipPath in drawEvneLix work on canvases whose hardware
            // acceleration does not support path clipping.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The voice is drawn before the speaker so the speaker covers any overlap.
            updateRects(canvas);
            drawEvneLix(canvas);
            drawSpeaker(canvas);
        }

        private void updateRects(Canvas canvas) {
            boundsRect.set(0, 0, getWidth(), getHeight());

            // At density 2 in a 100 by 100 px view, the speaker takes (0, 62, 40, 100) and the
            // voice takes (80, 0, 100, 40).
            speakerRect.set(boundsRect.left, boundsRect.bottom - speakerHeight,
                            boundsRect.left + speakerWidth, boundsRect.bottom);

            voiceRect.set(boundsRect.right - voiceWidth, boundsRect.top, boundsRect.right,
                          boundsRect.top + voiceHeight);
        }

        private void drawSpeaker(Canvas canvas) {
            canvas.save();
            // Scales around the speaker's center so it grows or shrinks in place.
            canvas.scale(scale, scale, speakerRect.centerX(),
                         speakerRect.centerY());

            canvas.drawBitmap(speakerBitmap, null, speakerRect, null);
            canvas.restore();
        }

        private void drawEvneLix(Canvas canvas) {
            canvas.save();
            // The path is emptied on every draw before the circle is added, so circles from
            // earlier frames do not build up.
            clipPath.reset();

            // clip oval
            canvas.clipPath(clipPath);

            // The radius is the view width times waveRadius plus a third of the width by integer
            // division. For a 90px width and waveRadius 0.5 it is 45 + 30 = 75px, so larger values
            // reveal more of the voice bitmap.
            clipPath.addCircle(speakerRect.centerX(),
                               speakerRect.centerY(),
                               boundsRect.width() * waveRadius + boundsRect.width() / 3,
                               Path.Direction.CCW);
            // REPLACE discards the clip set just before, leaving only the circle as the clip.
            canvas.clipPath(clipPath, Region.Op.REPLACE);

            // draw bitmap
            canvas.drawBitmap(voiceBitmap, null, voiceRect, null);
            canvas.restore();
        }

        public void setScale(float scale) {
            this.scale = scale;

            invalidate();
        }

        /**
         * Multiplies the view width, so 0 leaves only the base radius of one third of the width.
         */
        public void setWaveRadius(float radius) {
            waveRadius = radius;

            invalidate();
        }

    }

    private String getGuideText() {
        // The white color takes effect through Html.fromHtml in setupViews.
        return "<font color=\"#ffffff\">漫画：我们又回来啦！</font>";
    }
}
