/*
 * Builds, entirely in code, a media-style playback panel: a time row with a seek bar, a row of
 * five transport buttons with a loading spinner over the centre one, and a bottom row of text
 * actions. The host pushes state in through updateProgress, setDuration, bindPlayStatus and the
 * alpha and text setters, and receives user actions through the two listener interfaces. Progress
 * is handled as a percentage on the SeekBar's default 0–100 range and converted to milliseconds
 * using the stored duration. While the user drags the thumb, the seeking flag makes playback
 * updates pause, and a floating tip view set by the host follows the thumb with the time it points
 * at.
 */
package com.torbedor.ReadComponent.TtsModule.Tts.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import thumb.ThumbDrawable;

public class PlayControllerLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Computed once, when the class is first loaded, from the plugin's application context, so
     * that context must already be available. Used as the tip's gap above this panel: 20 dp.
     */
    public static final int verticalOffset = Util.dipToPixel(PluginRely.getAppContext(), 20);
    /**
     * Extra horizontal shift, 8 dp, added to the tip's X position so it lines up over the thumb.
     */
    public static final int horizontalOffset = Util.dipToPixel(PluginRely.getAppContext(), 8);
    public FrameLayout seekBarContainer;
    public NoRequestLayoutSeekBar seekBar;
    public NoRequestLayoutTextView currentTimeView;
    public NoRequestLayoutTextView totalTimeView;
    public ImageView rewindButton;
    public ImageView previousButton;
    public ImageView playPauseButton;
    public ImageView nextButton;
    public ImageView forwardButton;
    public ImageView loadingView;
    public TextView speedText;
    public TextView timerText;
    public TextView downloadText;
    public LinearLayout buyLayout;
    public TextView buyTextView;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, updateProgress
     * leaves the bar and the current-time label alone so playback cannot pull the thumb away from
     * the user's finger.
     */
    public boolean seeking;
    public TextView seekTipView;
    public ValueAnimator rotateAnimator;
    /**
     * Total length in milliseconds, set by setDuration; it turns a 0–100 progress into a position,
     * so it stays 0 until the host sets it.
     */
    public int duration;
    public ThumbDrawable thumbDrawable;
    /**
     * Alpha on the ImageView 0–255 int scale used for disabled buttons; 90 gives roughly 35%
     * opacity.
     */
    public int disabledAlpha;
    public OnControlClickListener controlListener;
    public OnSeekListener seekListener;
    /**
     * Label shown on the buy action; setBuyVisible writes it back each time the action is shown.
     */
    public static final String buyText = "\u8d2d\u4e70";

    public PlayControllerLayout(Context context) {
        this(context, null);
    }

    public PlayControllerLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All child views are created before listeners are bound, because bindClickListeners
     * dereferences the fields that initLayout fills.
     */
    public PlayControllerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
        bindClickListeners();
    }

    /**
     * Every clickable control routes to this view's own onClick, which then dispatches to
     * controlListener by identity comparison.
     */
    private void bindClickListeners() {
        rewindButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        if (speedText != null) {
            speedText.setOnClickListener(this);
        }
        timerText.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        buyLayout.setOnClickListener(this);
    }

    /**
     * The animator is created lazily on first use and reused afterwards. It is started only when
     * it is not already running, so repeated status updates do not restart the spin from zero.
     */
    private void startLoadingAnimation() {
        if (rotateAnimator == null) {
            rotateAnimator = ValueAnimator.ofFloat(0f, 1f);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            // One full turn takes 800 ms with linear speed and restarts forever, so the spinner
            // rotates evenly until cancelled.
            rotateAnimator.setDuration(800);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The fraction runs from 0 to 1 each cycle; for example 0.25 gives a rotation
                    // of 90 degrees.
                    loadingView.setRotation(animation.getAnimatedFraction() * 360f);
                }
            });
        }
        if (!rotateAnimator.isRunning()) {
            loadingView.setVisibility(View.VISIBLE);
            rotateAnimator.start();
        }
    }

    /**
     * Cancelling leaves the view at whatever angle it had reached. Hiding it with GONE is what
     * removes it from sight over the play button.
     */
    private void stopLoadingAnimation() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Width 0 with weight 1 makes each visible item in the bottom row take an equal share of the
     * width. Items set to GONE take no share, so the others widen.
     */
    private TextView createTextView(Context context, int color, String text) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(color);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * The buy action is a weighted container holding a wrapped, centred label of up to two lines.
     * Here buyTextView is assigned as a side effect, and setBuyVisible relies on that.
     */
    private LinearLayout createBuyLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setClipChildren(false);
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int textColor = getResources().getColor(R.color.theme_color_font);
        buyTextView = new TextView(context);
        buyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        buyTextView.setTextColor(textColor);
        buyTextView.setMaxLines(2);
        buyTextView.setEllipsize(TextUtils.TruncateAt.END);
        buyTextView.setGravity(Gravity.CENTER);
        buyTextView.setTypeface(Typeface.DEFAULT_BOLD);
        buyTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buyTextView.setLayoutParams(textParams);
        buyTextView.setText(buyText);
        layout.addView(buyTextView);
        return layout;
    }

    /**
     * Wraps a button in a weighted, full-height FrameLayout so the button keeps its fixed square
     * size and sits centred in an equal share of the row. The padding the caller set beforehand
     * shrinks the icon inside that square.
     */
    private View createIconContainer(Context context, int iconRes, int iconSize, ImageView imageView) {
        FrameLayout container = new FrameLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        container.setLayoutParams(containerParams);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                iconSize, iconSize);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundResource(R.drawable.icon_play_background);
        imageView.setImageResource(iconRes);
        container.addView(imageView);
        return container;
    }

    /**
     * Fixed at controlHeight by controlHeight rather than weighted, so the centre control keeps a
     * square 76 dp slot and the four side containers split what remains. The play button and
     * loading view are stacked at the same centre; loadingView is added later, so it draws on top.
     */
    private RelativeLayout createControlRow(Context context, int controlHeight) {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                controlHeight, controlHeight);
        layout.setLayoutParams(layoutParams);
        playPauseButton = new ImageView(context);
        RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(
                controlHeight, controlHeight);
        playParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playPauseButton.setLayoutParams(playParams);
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_play));
        layout.addView(playPauseButton);
        loadingView = new ImageView(context);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                controlHeight, controlHeight);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(loadingParams);
        // Padding of 14 dp on each side makes the spinner smaller than the 76 dp play button it
        // overlays.
        int loadingPadding = Util.dipToPixel(context, 14);
        loadingView.setPadding(loadingPadding, loadingPadding, loadingPadding, loadingPadding);
        loadingView.setImageResource(R.drawable.tts_player_control_loading);
        // mutate gives this view its own drawable state, so clearing the colour filter does not
        // affect other users of the same resource.
        loadingView.getDrawable().mutate().setColorFilter(null);
        loadingView.setVisibility(View.GONE);
        layout.addView(loadingView);
        return layout;
    }

    /**
     * Assigns the thumbDrawable field as well as returning it, because the seek listener later
     * toggles its dragging state.
     */
    private Drawable createThumbDrawable() {
        thumbDrawable = new ThumbDrawable();
        int thumbColor = getResources().getColor(R.color.theme_color_font);
        thumbDrawable.setColor(thumbColor);
        int thumbRadius = Util.dipToPixel(getContext(), 5);
        int thumbMargin = Util.dipToPixel(getContext(), 7);
        thumbDrawable.setSize(thumbRadius, thumbMargin);
        thumbDrawable.setOnThumbMoveListener(new ThumbDrawable.OnThumbMoveListener() {
            @Override
            public void onThumbMove(int left, int top, int right, int bottom) {
                // keeps the seek tip centered above the thumb
                if (seekTipView != null && seekTipView.getVisibility() == VISIBLE) {
                    // Places the tip verticalOffset pixels above this panel's own top edge.
                    seekTipView.setY(PlayControllerLayout.this.getY() - verticalOffset);
                    // Centres the tip over the thumb: for a thumb spanning 100 to 120 and a tip 60
                    // px wide, this gives container X + 110 - 30 = container X + 80, plus
                    // horizontalOffset.
                    seekTipView.setX(seekBarContainer.getX()
                            + (left + (right - left) * 0.5f - seekTipView.getWidth() * 0.5f) + horizontalOffset);
                }
            }
        });
        return thumbDrawable;
    }

    private NoRequestLayoutTextView createTimeTextView(Context context, int textColor) {
        NoRequestLayoutTextView textView = new NoRequestLayoutTextView(context);
        textView.setTextColor(textColor);
        // setTextSize with one argument uses scaled pixels, unlike the dip units used for the
        // bottom row labels.
        textView.setTextSize(10);
        textView.setIncludeFontPadding(false);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * View tree: root vertical LinearLayout → time row (current time, seek container, total time)
     * → 76 dp control row → thin separator → 40 dp bottom row (speed, timer, download, buy).
     * Download and buy start hidden.
     */
    private void initLayout(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int backgroundColor = getResources().getColor(R.color.color_fff5f5f5);
        setBackgroundColor(backgroundColor);
        LinearLayout rootLayout = new LinearLayout(context);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        addView(rootLayout);
        int timeHeight = Util.dipToPixel(context, 10);
        int timeWidth = Util.dipToPixel(context, 30);
        LinearLayout timeLayout = new LinearLayout(context);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 20));
        timeLayoutParams.topMargin = Util.dipToPixel(context, 10);
        timeLayout.setLayoutParams(timeLayoutParams);
        int timeHorizontalPadding = Util.dipToPixel(context, 20);
        timeLayout.setPadding(timeHorizontalPadding, 0, timeHorizontalPadding, 0);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.addView(timeLayout);
        int labelColor = getResources().getColor(R.color.item_h2_text_color);
        int timeColor = getResources().getColor(R.color.item_h3_text_color);
        currentTimeView = createTimeTextView(context, timeColor);
        currentTimeView.setTextNoLayout("00:00");
        // A minimum width of 30 dp keeps the seek bar from shifting sideways as the time text
        // changes length.
        currentTimeView.setMinWidth(timeWidth);
        timeLayout.addView(currentTimeView);
        int seekMargin = Util.dipToPixel(context, 5);
        seekBarContainer = new FrameLayout(context);
        LinearLayout.LayoutParams seekContainerParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        seekContainerParams.leftMargin = seekMargin;
        seekContainerParams.rightMargin = seekMargin;
        seekContainerParams.weight = 1f;
        seekBarContainer.setLayoutParams(seekContainerParams);
        timeLayout.addView(seekBarContainer);
        // A plain background view placed under the seek bar inside the same FrameLayout, inset by
        // the same margin as the bar.
        View seekLoadingView = new View(context);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER;
        loadingParams.leftMargin = seekMargin;
        loadingParams.rightMargin = seekMargin;
        seekLoadingView.setLayoutParams(loadingParams);
        seekLoadingView.setBackgroundResource(R.drawable.voice_seek_bar_second_loading);
        seekBarContainer.addView(seekLoadingView);
        seekBar = new ThumbOffSetSeekBar(context);
        seekBar.setThumb(createThumbDrawable());
        seekBar.setProgress(0);
        // Secondary progress is fixed at the full 100, so that layer always spans the whole track.
        seekBar.setSecondaryProgress(100);
        seekBar.setThumbOffset(0);
        // The bar takes its pressed and focused states from the seek container.
        seekBar.setDuplicateParentStateEnabled(true);
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.voice_play_control_seek_style));
        seekBar.setPadding(seekMargin, seekMargin, seekMargin, seekMargin);
        FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(seekParams);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Converts percent to milliseconds: progress 40 with duration 200000 gives
                    // 80000. Only user drags update the labels, so setProgress calls from
                    // updateProgress do not touch the tip. This line depends on setSeekTipView
                    // having been called first.
                    long seekPosition = (long) (((progress / 100.0) * duration));
                    String timeText = Util.timeToMediaString(seekPosition);
                    currentTimeView.setTextNoLayout(timeText);
                    seekTipView.setText(timeText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // Gestures are turned off while dragging so outer gesture handling does not
                // compete with the thumb, and they are turned back on in onStopTrackingTouch.
                PluginRely.enableGesture(false);
                thumbDrawable.setDragging(true);
                if (seekTipView.getVisibility() != VISIBLE) {
                    seekTipView.setVisibility(VISIBLE);
                }
                // Seeds the tip with the current time before any movement, so it is never blank
                // when it first appears.
                seekTipView.setText(currentTimeView.getText().toString());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                PluginRely.enableGesture(true);
                thumbDrawable.setDragging(false);
                seekTipView.setVisibility(GONE);
                if (seekListener != null) {
                    // The listener receives both a 0–1 fraction and a millisecond position; for
                    // example progress 25 with duration 120000 gives 0.25 and 30000. The int cast
                    // truncates toward zero.
                    float progress = seekBar.getProgress() * 0.01f;
                    int seekPosition = (int) (duration * progress);
                    seekListener.onSeekCommitted(progress, seekPosition);
                }
            }
        });
        // When the progress style is a layer list, its second and third layers are recoloured.
        // SRC_ATOP keeps each layer's shape and replaces its colour.
        if (seekBar.getProgressDrawable() instanceof LayerDrawable) {
            LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
            if (progressDrawable.getDrawable(1) != null) {
                progressDrawable.getDrawable(1).setColorFilter(new PorterDuffColorFilter(
                        PluginRely.getColor(R.color.item_h1_text_color), PorterDuff.Mode.SRC_ATOP));
            }
            if (progressDrawable.getDrawable(2) != null) {
                progressDrawable.getDrawable(2).setColorFilter(new PorterDuffColorFilter(
                        PluginRely.getColor(R.color.theme_red_font_color), PorterDuff.Mode.SRC_ATOP));
            }
        }
        seekBarContainer.addView(seekBar);
        totalTimeView = createTimeTextView(context, timeColor);
        totalTimeView.setTextNoLayout("00:00");
        totalTimeView.setMinWidth(timeWidth);
        timeLayout.addView(totalTimeView);
        LinearLayout controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        // timeHeight, 10 dp, is reused here as the control row's left and right padding.
        controlRow.setPadding(timeHeight, 0, timeHeight, 0);
        int controlHeight = Util.dipToPixel(context, 76);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, controlHeight);
        controlRow.setLayoutParams(controlParams);
        rootLayout.addView(controlRow);
        int rewindPadding = Util.dipToPixel(context, 9);
        int prevNextPadding = Util.dipToPixel(context, 9);
        int smallIconSize = Util.dipToPixel(context, 41);
        rewindButton = new ImageView(context);
        rewindButton.setPadding(rewindPadding, rewindPadding, rewindPadding, rewindPadding);
        View rewindContainer = createIconContainer(context, R.drawable.icon_player_rewind, smallIconSize, rewindButton);
        controlRow.addView(rewindContainer);
        previousButton = new ImageView(context);
        previousButton.setPadding(prevNextPadding, prevNextPadding, prevNextPadding, prevNextPadding);
        View previousContainer = createIconContainer(context, R.drawable.icon_player_pre, smallIconSize, previousButton);
        controlRow.addView(previousContainer);
        RelativeLayout centerControl = createControlRow(context, controlHeight);
        controlRow.addView(centerControl);
        nextButton = new ImageView(context);
        nextButton.setPadding(prevNextPadding, prevNextPadding, prevNextPadding, prevNextPadding);
        View nextContainer = createIconContainer(context, R.drawable.icon_player_next, smallIconSize, nextButton);
        controlRow.addView(nextContainer);
        forwardButton = new ImageView(context);
        forwardButton.setPadding(rewindPadding, rewindPadding, rewindPadding, rewindPadding);
        View forwardContainer = createIconContainer(context, R.drawable.icon_player_forward, smallIconSize, forwardButton);
        controlRow.addView(forwardContainer);
        View bottomSeparator = new View(context);
        bottomSeparator.setBackgroundColor(getResources().getColor(R.color.click_press_bg));
        // Rounds the 0.33 dp hairline to pixels. On low-density screens this can round to 0, so it
        // is forced to at least 1 px to keep the line visible.
        int separatorHeight = (int) (Util.dipToPixel(context, 0.33f) + 0.5f);
        if (separatorHeight == 0) {
            separatorHeight = 1;
        }
        ViewGroup.LayoutParams separatorParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        bottomSeparator.setLayoutParams(separatorParams);
        rootLayout.addView(bottomSeparator);
        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setClipChildren(false);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams bottomParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 40));
        bottomLayout.setLayoutParams(bottomParams);
        rootLayout.addView(bottomLayout);
        speedText = createTextView(context, labelColor, "\u500d\u901f");
        bottomLayout.addView(speedText);
        timerText = createTextView(context, labelColor, "\u5b9a\u65f6");
        bottomLayout.addView(timerText);
        downloadText = createTextView(context, labelColor, "\u4e0b\u8f7d");
        downloadText.setVisibility(GONE);
        bottomLayout.addView(downloadText);
        buyLayout = createBuyLayout(context);
        buyLayout.setVisibility(GONE);
        bottomLayout.addView(buyLayout);
        // disabledAlpha is set after all views exist and is only read later by the alpha setters.
        disabledAlpha = 90;
    }

    /**
     * Ignored while the user is dragging. The percentage is truncated, so 30000 of 120000 gives
     * 25, and 59999 of 120000 gives 49. A meaningful result needs a positive totalDuration.
     */
    public void updateProgress(int currentPosition, int totalDuration) {
        if (!seeking) {
            String currentTimeText = Util.timeToMediaString(currentPosition);
            currentTimeView.setTextNoLayout(currentTimeText);
            double progressPercent = currentPosition * 1.0 / totalDuration * 100;
            seekBar.setProgress((int) progressPercent);
        }
    }

    /**
     * Provides the floating tip that the seek listener and thumb callback show, fill and position.
     * It must be set before the user can drag.
     */
    public void setSeekTipView(TextView tipView) {
        seekTipView = tipView;
    }

    /**
     * Only enables or disables the bar; the labels and tip are left as they are.
     */
    public void setSeekBarEnabled(boolean enabled) {
        if (seekBar == null) {
            return;
        }
        seekBar.setEnabled(enabled);
    }

    public void setSpeedText(String text) {
        speedText.setText(text);
    }

    public void setTimerText(String text) {
        timerText.setText(text);
    }

    /**
     * The total-time label is rewritten on every call, even when the value has not changed.
     */
    public void setDuration(int durationMs) {
        if (duration != durationMs) {
            duration = durationMs;
        }
        totalTimeView.setTextNoLayout(Util.timeToMediaString(durationMs));
    }

    /**
     * Showing the action writes buyText back into the label, undoing any other text it might hold.
     */
    public void setBuyVisible(boolean visible) {
        if (visible) {
            buyTextView.setText(buyText);
            buyLayout.setVisibility(VISIBLE);
        } else {
            buyLayout.setVisibility(GONE);
        }
    }

    /**
     * The status is stored as the play button's tag, so whoever handles onPlayPauseClick can read
     * it from the view it receives. Statuses 0 and 4 show the play icon without the spinner.
     * Status 1 shows the pause icon with the spinner running. Status 3 shows the pause icon
     * without the spinner. Any other value only updates the tag and leaves the icon and spinner
     * unchanged.
     */
    public void bindPlayStatus(int status) {
        LOG.D("TTS-MSG-STATUS", "bindPlayStatus:" + String.valueOf(status));
        playPauseButton.setTag(status);
        switch (status) {
            case 0:
            case 4:
                stopLoadingAnimation();
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_play));
                break;
            case 1:
                startLoadingAnimation();
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_pause));
                break;
            case 3:
                stopLoadingAnimation();
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_pause));
                break;
        }
    }

    /**
     * Each button is set separately, to full opacity or to disabledAlpha. The buttons stay
     * clickable either way; only their look changes.
     */
    public void setPreviousNextAlpha(boolean hasPrevious, boolean hasNext) {
        if (hasPrevious) {
            previousButton.setAlpha(255);
        } else {
            previousButton.setAlpha(disabledAlpha);
        }
        if (hasNext) {
            nextButton.setAlpha(255);
        } else {
            nextButton.setAlpha(disabledAlpha);
        }
    }

    public void resetLoading() {
        stopLoadingAnimation();
    }

    /**
     * Dims or restores all five transport buttons together. It can override what
     * setPreviousNextAlpha set for previous and next, so the later call decides.
     */
    public void setControlsAlpha(boolean enabled) {
        if (enabled) {
            rewindButton.setAlpha(255);
            previousButton.setAlpha(255);
            playPauseButton.setAlpha(255);
            nextButton.setAlpha(255);
            forwardButton.setAlpha(255);
        } else {
            rewindButton.setAlpha(disabledAlpha);
            previousButton.setAlpha(disabledAlpha);
            playPauseButton.setAlpha(disabledAlpha);
            nextButton.setAlpha(disabledAlpha);
            forwardButton.setAlpha(disabledAlpha);
        }
    }

    /**
     * Every method matches one clickable control bound in bindClickListeners. Only the play/pause
     * callback receives its view, which carries the status tag.
     */
    public interface OnControlClickListener {
        void onSpeedClick();

        void onPlayPauseClick(View view);

        void onNextClick();

        void onTimerClick();

        void onForwardClick();

        void onDownloadClick();

        void onRewindClick();

        void onBuyClick();

        void onPreviousClick();
    }

    /**
     * Called once per drag, when the finger lifts, with a fraction from 0 to 1 and the matching
     * position in milliseconds.
     */
    public interface OnSeekListener {
        void onSeekCommitted(float progress, int progressMs);
    }

    @Override
    public void onClick(View view) {
        // Without a listener, clicks are ignored entirely.
        if (controlListener == null) {
            return;
        }
        // When Util.inQuickClick() reports true, only rewind and forward are still dispatched, so
        // rapid repeated taps on those two always reach the listener.
        if (!Util.inQuickClick() || view == rewindButton || view == forwardButton) {
            if (view == rewindButton) {
                controlListener.onRewindClick();
            } else if (view == previousButton) {
                controlListener.onPreviousClick();
            } else if (view == playPauseButton) {
                controlListener.onPlayPauseClick(view);
            } else if (view == nextButton) {
                controlListener.onNextClick();
            } else if (view == forwardButton) {
                controlListener.onForwardClick();
            } else if (view == speedText) {
                controlListener.onSpeedClick();
            } else if (view == timerText) {
                controlListener.onTimerClick();
            } else if (view == downloadText) {
                controlListener.onDownloadClick();
            } else if (view == buyLayout) {
                controlListener.onBuyClick();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinitely repeating animator when the view leaves the window; leaving it
        // running would keep it updating a detached view.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
    }

    /**
     * Returns the bar's 0–100 percentage, not a time.
     */
    public int getProgress() {
        return seekBar == null ? 0 : seekBar.getProgress();
    }

    public void setDownloadText(String text) {
        // Text containing "%" is drawn in the theme font colour; anything else, including null or
        // empty text, uses the secondary label colour.
        if (!TextUtils.isEmpty(text) && text.contains("%")) {
            downloadText.setTextColor(getResources().getColor(R.color.theme_color_font));
        } else {
            downloadText.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        }
        downloadText.setText(text);
    }

    /**
     * Takes a View visibility constant. GONE also frees the item's share of the bottom row for the
     * others.
     */
    public void setDownloadVisibility(int visibility) {
        downloadText.setVisibility(visibility);
    }

    public void setControlListener(OnControlClickListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setSeekListener(OnSeekListener seekListener) {
        this.seekListener = seekListener;
    }
}
