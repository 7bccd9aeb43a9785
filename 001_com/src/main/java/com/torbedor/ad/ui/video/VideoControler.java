/*
 * Controller overlay that the video activity shows in a popup: a 50 dp bottom bar with a
 * pause/play button and a progress view, plus a back button at the top left. A click on the
 * pause/play button flips its status between 1 and 2 and reports the new value through
 * PauseStartCallback. setTime and setVideoPauseStartStatus let the host push progress and button
 * state in, while the callback is invoked only from the button's click listener.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import ad.util.DeviceUtils;

/**
 * 视频播放的控制条
 *
 */
public class VideoControler extends RelativeLayout {
    private VideoPauseStartBtn pauseStartButton;
    private VideoProgressView progressView;
    private VideoBackBtn backButton;
    private PauseStartCallback pauseStartCallback;
    private RelativeLayout bottomBar;

    public VideoControler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public VideoControler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoControler(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Sizes are in dp: the button is 50 square with a 10 margin on each side, so it spans 70, and
     * the progress view's 70 dp left margin starts it right after the button.
     */
    private void initViews(Context context) {
        int padding = DeviceUtils.dipToPx(context, 10);
        int bottomHeight = DeviceUtils.dipToPx(context, 50);
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottomHeight);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams pauseStartButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pauseStartButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pauseStartButtonLayoutParams.width = bottomHeight;
        pauseStartButtonLayoutParams.height = bottomHeight;
        pauseStartButtonLayoutParams.leftMargin = padding;
        pauseStartButtonLayoutParams.rightMargin = padding;
        RelativeLayout.LayoutParams progressViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottomHeight);
        progressViewLayoutParams.leftMargin = DeviceUtils.dipToPx(context, 70);

        bottomBar = new RelativeLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setLayoutParams(bottomLayoutParams);
        bottomBar.setBackgroundColor(0xDD2B2C2F);

        pauseStartButton = new VideoPauseStartBtn(context);
        pauseStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 1 becomes 2 and any other value becomes 1; the button is updated before
                // the callback and still changes when no callback is set.
                int status = pauseStartButton.getStatus() == 1 ? 2 : 1;
                pauseStartButton.setStatus(status);

                if (pauseStartCallback != null) {
                    pauseStartCallback.onPauseStartChanged(status);
                }
            }
        });
        progressView = new VideoProgressView(context);
        bottomBar.addView(pauseStartButton, pauseStartButtonLayoutParams);
        bottomBar.addView(progressView, progressViewLayoutParams);
        addView(bottomBar, bottomLayoutParams);


        backButton = new VideoBackBtn(context);
        // 30 dp square, 15 dp in from the top and left edges of the overlay.
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(DeviceUtils.dipToPx(context, 30),
                DeviceUtils.dipToPx(context, 30));
        backButtonParams.topMargin = DeviceUtils.dipToPx(context, 15);
        backButtonParams.leftMargin = DeviceUtils.dipToPx(context, 15);
        addView(backButton, backButtonParams);
    }

    /**
     * 更新播放进度
     *
     * @param position 当前播放位置
     * @param count 视频总时长
     */
    public void setTime(long position, long count) {
        // The activity passes the player's current position and duration here from its 200 ms
        // progress loop.
        progressView.setTime(position, count);
    }

    public void setPauseStartCallBack(PauseStartCallback pausestart) {
        pauseStartCallback = pausestart;
    }

    /**
     * 播放控制回调接口
     *
     */
    public interface PauseStartCallback {
        /**
         * Receives the new status after a click; the activity pauses on 1 and resumes on anything
         * else.
         */
        public void onPauseStartChanged(int status);
    }

    /**
     * Sets the button state directly; the activity uses 1 when it pauses the video and 2 when it
     * resumes.
     */
    public void setVideoPauseStartStatus(int status) {
        if (pauseStartButton != null) {
            pauseStartButton.setStatus(status);
        }
    }

    /**
     * Exposed so the host can attach its own click handling; the activity wires it to stop and
     * finish.
     */
    public View getBackButton() {
        return backButton;
    }
}
