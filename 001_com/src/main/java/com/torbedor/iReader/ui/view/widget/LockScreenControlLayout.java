/*
 * Builds, in code, a row of five lock-screen media buttons inside a RelativeLayout: previous-seek
 * at the left, next-seek at the right and play in the centre. The previous and next buttons are
 * each centred in a FrameLayout that fills the space between a seek button and play. All buttons
 * share one colour matrix and one click listener, set through setViewClickListener.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.guide.ImageViewSelector;
import com.torbedor.iReader.tools.Util;

public class LockScreenControlLayout extends RelativeLayout {

    /**
     * Assigned in initViews from every constructor, so they are never null after construction.
     */
    public ImageViewSelector playButton, playPreButton, playNextButton;
    private ImageViewSelector seekPreButton, seekNextButton;

    public LockScreenControlLayout(Context context) {
        super(context);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public LockScreenControlLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public LockScreenControlLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Each button gets its id before any LEFT_OF or RIGHT_OF rule refers to it, because those
     * rules resolve siblings by id. The play button and both seek buttons must be added before the
     * two filler frames that anchor to them.
     */
    private void initViews(Context context) {
        final Resources res = context.getResources();
        final int padding = (int) res.getDimension(R.dimen.lock_screen_control_layout_padding);
        // Turning off clipping lets button images draw into the side padding and outside their own
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        ColorMatrix matrix = new ColorMatrix();
        // In this 4×5 colour matrix each of red, green and blue is scaled by 0.95, with no
        // offsets, and alpha is unchanged, so every button is slightly dimmed.
        matrix.set(new float[]{0.95f, 0, 0, 0, 0, 0, 0.95f, 0, 0, 0, 0, 0, 0.95f, 0, 0, 0, 0, 0, 1.0f, 0,});
        setPadding(padding, 0, padding, 0);
        playButton = new ImageViewSelector(context);
        playButton.setId(R.id.id_lock_screen_play);
        LayoutParams lockScreenPlayLayoutParams = new LayoutParams(
                Util.dipToPixel(res, 56),
                Util.dipToPixel(res, 66)
                        );
        playButton.setImageResource(R.drawable.lock_screen_play);
        playButton.setColorMatrix(matrix);
        lockScreenPlayLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Play is centred in the parent and fixed at 56×66 dp. The other buttons are placed
        // relative to it.
        addView(playButton, lockScreenPlayLayoutParams);
        // seek pre
        seekPreButton = new ImageViewSelector(context);
        seekPreButton.setId(R.id.id_lock_screen_seek_pre);
        LayoutParams seekPreLayoutParams = new LayoutParams(
                Util.dipToPixel(res, 32),
                Util.dipToPixel(res, 32)
                );
        seekPreButton.setImageDrawable(res.getDrawable(R.drawable.lock_screen_seekby_negative));
        // Without a horizontal rule, this button stays at the left padding.
        seekPreLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        seekPreButton.setColorMatrix(matrix);
        addView(seekPreButton, seekPreLayoutParams);
        // seek next
        seekNextButton = new ImageViewSelector(context);
        seekNextButton.setId(R.id.id_lock_screen_seek_next);
        LayoutParams seekNextLayoutParams = new LayoutParams(
                Util.dipToPixel(res, 32),
                Util.dipToPixel(res, 32)
                );
        seekNextButton.setImageDrawable(res.getDrawable(R.drawable.lock_screen_seekby_positive));
        seekNextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        seekNextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        seekNextButton.setColorMatrix(matrix);
        addView(seekNextButton, seekNextLayoutParams);
        // play pre
        FrameLayout playPreLayout = new FrameLayout(context);
        // The frame's width fills the gap between seekPre and play, so playPre, with centre
        // gravity, sits midway in that gap.
        LayoutParams playPreLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        playPreLayoutParams.addRule(RelativeLayout.LEFT_OF, playButton.getId());
        playPreLayoutParams.addRule(RelativeLayout.RIGHT_OF, seekPreButton.getId());
        playPreLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playPreButton = new ImageViewSelector(context);
        playPreButton.setId(R.id.id_lock_screen_play_pre);
        FrameLayout.LayoutParams lockScreenPlayPreLayoutParams = new FrameLayout.LayoutParams(
                Util.dipToPixel(res, 48),
                Util.dipToPixel(res, 54)
                );
        playPreButton.setImageResource(R.drawable.lock_screen_play_pre);
        lockScreenPlayPreLayoutParams.gravity = Gravity.CENTER;
        playPreButton.setColorMatrix(matrix);
        playPreLayout.addView(playPreButton, lockScreenPlayPreLayoutParams);
        addView(playPreLayout, playPreLayoutParams);
        // play next
        FrameLayout playNextLayout = new FrameLayout(context);
        // Mirrors the previous frame on the other side, between play and seekNext.
        LayoutParams playNextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        playNextLayoutParams.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
        playNextLayoutParams.addRule(RelativeLayout.LEFT_OF, seekNextButton.getId());
        playNextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playNextButton = new ImageViewSelector(context);
        playNextButton.setId(R.id.id_lock_screen_play_next);
        FrameLayout.LayoutParams LockScreenPlayNextLayoutParams = new FrameLayout.LayoutParams(
                Util.dipToPixel(res, 48),
                Util.dipToPixel(res, 54)
                );
        playNextButton.setImageResource(R.drawable.lock_screen_play_next);
        LockScreenPlayNextLayoutParams.gravity = Gravity.CENTER;
        playNextButton.setColorMatrix(matrix);
        playNextLayout.addView(playNextButton, LockScreenPlayNextLayoutParams);
        addView(playNextLayout, playNextLayoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The same listener gets clicks from all five buttons, so it must tell them apart by the view
     * ids set in initViews.
     */
    public void setViewClickListener(OnClickListener clickListener) {
        playButton.setOnClickListener(clickListener);
        seekPreButton.setOnClickListener(clickListener);
        seekNextButton.setOnClickListener(clickListener);
        playPreButton.setOnClickListener(clickListener);
        playNextButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
