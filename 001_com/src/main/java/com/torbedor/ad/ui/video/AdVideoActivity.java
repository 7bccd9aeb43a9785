/*
 * Plays one video full screen, taken from the launching intent, and reports back to the caller
 * only when it plays to its end. onCreate builds a black root layout, registers a VideoCacheProxy
 * with the LocalServer singleton and checks the network type, then refuses, asks for confirmation,
 * or calls startPlayback directly. startPlayback routes the intent's URL through the local server,
 * and playUri attaches a lazily built MediaView whose listeners toggle a loading spinner popup and
 * end the activity. One Handler carries the delayed spinner, the self-rescheduling progress loop
 * and the controller auto-hide task, while the back and menu keys drive an exit dialog and the
 * controller popup.
 */
package com.torbedor.ad.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torbedor.net.NetworkTypeProvider;
import com.torbedor.video.VideoCacheProxy;

import ad.view.ChoiceDialog;
import ad.view.ToastUtil;

import com.torbedor.iReader.tools.Util;
import ad.util.DeviceUtils;
import ad.util.ExternalCacheDirs;
import app.util.StorageDirs;

import server.LocalServer;

import java.lang.reflect.Method;

public class AdVideoActivity extends Activity {
    /**
     * 广告播放结束返回码
     */
    public static final int RESULT_CODE_VIDEO_COMPLETE = 131073;
    /**
     * 视频地址key
     */
    public static final String KEY_VIDEO_URL = "VideoUrl";
    /**
     * 视频广告播放key
     */
    public static final String KEY_VIDEO_AD = "VideoAD";
    /**
     * 广告播放按钮消失延迟
     */
    private static final int CONTROLLER_HIDE_DELAY = 3000;
    /**
     * 退出对话框的按钮
     */
    private static final int EXIT_BUTTON_EXIT = 0;
    private static final int EXIT_BUTTON_CONTINUE = 1;
    /**
     * Passed to ChoiceDialog together with exitButtonTexts; exitDialogClickListener switches on
     * these same two constants.
     */
    private static final int[] EXIT_BUTTON_IDS = {EXIT_BUTTON_EXIT, EXIT_BUTTON_CONTINUE};
    /**
     * dialog选择按钮点击事件
     */
    private static final int NETWORK_BUTTON_CONFIRM = 0;
    private static final int NETWORK_BUTTON_CANCEL = 1;
    /**
     * Same pattern for the network confirmation dialog in onCreate, whose click handler matches
     * which against these constants.
     */
    private static final int[] NETWORK_BUTTON_IDS = {NETWORK_BUTTON_CONFIRM, NETWORK_BUTTON_CANCEL};
    /**
     * Not final because initLanguage replaces these texts; the initial values are the simplified
     * Chinese set, which stay in effect when the locale string matches none of its cases.
     */
    private String[] exitButtonTexts = {"退出", "继续"};
    private String exitMessage = "你确定要退出吗?";
    private String[] networkButtonTexts = {"确定", "取消"};
    private String mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
    private String noNetworkMessage = "当前网络不给力，请稍后重试";
// ------------------------------------------------
    /**
     * Ad视频播放相关参数
     */
    private MediaView mediaView;
    private VideoControler controller;
    /**
     * 视频控制栏弹窗
     */
    private PopupWindow controllerPopup;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * (spinner, progress loop, controller hide) runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    private LoadingView loadingView;
    private FrameLayout rootLayout;
    private boolean videoStarted;
    // 是否已经打开过视频地址
    private boolean videoOpened;
    /**
     * Highest buffering percentage reported so far; the listener never lowers it.
     */
    private int bufferPercent;
    /**
     * 本地代理服务器
     */
    private VideoCacheProxy cacheProxy;

    private String videoAdInfo;

    private RelativeLayout videoContainer;
    private PopupWindow loadingPopup;
    /**
     * 视频控制栏消失runable
     */
    private Runnable hideControllerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (controllerPopup != null && controllerPopup.isShowing()) {
                    controllerPopup.dismiss();
                }
            } catch (Throwable e) {
            }
        }
    };
    /**
     * 更新广告播放进度部分 广告播放进度百分比
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (controller != null && controllerPopup != null) {
                final int count = mediaView.getDuration();
                final int countPosition = mediaView.getCurrentPosition();
                // Skips the update when duration does not exceed position, e.g. a duration of 0 or
                // a position at the end; with duration 30000 and position 12000 it calls
                // setTime(12000, 30000).
                if (count - countPosition > 0) {
                    controller.setTime(countPosition, count);
                }
            }

            if (controllerPopup != null && controllerPopup.isShowing()) {
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and again in onResume, so the dialog and toast texts match
        // the current locale before any of them is shown.
        initLanguage();
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ExternalCacheDirs.init(this);
        // the video cache proxy keeps its blocks in the app's external cache folder
        StorageDirs.init(this);

        // videoContainer fills the black rootLayout; it later receives the MediaView and is the
        // anchor for both the spinner and the controller popups.
        videoContainer = new RelativeLayout(this);
        videoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(videoContainer);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);

        if (cacheProxy == null) {
            // The provider asks DeviceUtils on every call, so the proxy sees the network type
            // current at that moment rather than the one at creation.
            cacheProxy = new VideoCacheProxy(new NetworkTypeProvider() {
                @Override
                public int getNetworkType() {
                    return DeviceUtils.getApnType(getApplicationContext());
                }
            });
            // startPlayback builds its URL from this server's getServerUrl, so registration has to
            // happen before playback starts.
            LocalServer.getInstance().register(cacheProxy, 0);
        }

        if (!videoOpened) {
            // A type of -1 ends the activity with a toast and plays nothing.
            if (DeviceUtils.getApnType(this) == -1) {
                ToastUtil.showToast(noNetworkMessage, this);
                finish();
                return;
            }
            // Any type other than 3 asks before playing: cancelling the dialog or pressing its
            // cancel button finishes, and only confirm calls startPlayback, while type 3 plays at
            // once.
            if (DeviceUtils.getApnType(this) != 3) {
                ChoiceDialog cd = new ChoiceDialog(this);
                cd.setMessage(mobileNetworkMessage);
                cd.setButtons(NETWORK_BUTTON_IDS, networkButtonTexts);
                // Keeps an outside tap from cancelling the dialog, which would fire the cancel
                // listener and finish the activity.
                cd.setCanceledOnTouchOutside(false);
                cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        finish();
                    }
                });
                cd.setOnButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        switch (which) {
                            case NETWORK_BUTTON_CONFIRM:
                                startPlayback();
                                break;
                            case NETWORK_BUTTON_CANCEL:
                                finish();
                                break;
                        }
                    }
                });
                cd.show();
            } else {
                startPlayback();
            }
        }
    }
// ------------------------------------------------

    private void startPlayback() {
        // startPlayback shows the spinner and routes the intent's URL through the local server: a
        // path P becomes getServerUrl() + "/app?path=" + urlEncode(P), which playUri hands to the
        // player. This task is posted 100 ms ahead, so it runs after startPlayback and playUri
        // return; showLoading anchors a PopupWindow to videoContainer, which needs the activity
        // window attached, and any failure there is swallowed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
                showLoading();
            }
        }, 100);
        Intent i = getIntent();
        if (i != null) {
            String path = i.getStringExtra(KEY_VIDEO_URL);
            i.getStringExtra(KEY_VIDEO_AD);
            // With no path no player is created, leaving only the spinner on screen until the user
            // backs out.
            if (!TextUtils.isEmpty(path)) {
                playUri(Uri.parse(LocalServer.getInstance().getServerUrl() + "/" + "app" + "?path=" + Util.urlEncode(path)));
            }
        }
    }

// ------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu toggles the controller, showing it with auto-hide; back opens the exit dialog;
        // super.onKeyDown is never called.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // 处理popupwindow与按钮播放进度
                if (controllerPopup != null && controllerPopup.isShowing()) {
                    controllerPopup.dismiss();
                } else {
                    showController(true);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
        }
        // Search is consumed; every other key returns false without being passed to super.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }

    /**
     * Consumes every key-up without calling super, so the Activity's default back handling never
     * runs and back is handled only by showExitDialog in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Refreshes the texts and immersive mode; when the player is in a playback state, shows the
     * controller without auto-hide, so after onPause paused the video the bar stays up with its
     * play control until the user acts.
     */
    @Override
    protected void onResume() {
        initLanguage();
        DeviceUtils.enableImmersiveMode(this);
        if (mediaView != null && mediaView.isInPlaybackState()) {
            showController(false);
        }
        super.onResume();
    }

    /**
     * dialog 的语言选择
     */
    private void initLanguage() {
        // Picks the dialog and toast texts by substring of DeviceUtils' locale string: "zh_cn"
        // gives simplified Chinese, "zh_hk" or "zh_tw" traditional, "en" English, checked in that
        // order; an empty string returns early and any other value leaves the current texts
        // unchanged.
        String str_language = DeviceUtils.getLocaleString(this);
        if (!TextUtils.isEmpty(str_language)) {
        } else {
            return;
        }
        if (str_language != null && str_language.contains("zh_cn")) {
            noNetworkMessage = "当前网络不给力，请稍后重试";
            exitButtonTexts = new String[]{"退出", "继续"};
            exitMessage = "你确定要退出吗?";
            networkButtonTexts = new String[]{"确定", "取消"};
            mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
        } else if (str_language != null && (str_language.contains("zh_hk") || str_language.contains("zh_tw"))) {
            noNetworkMessage = "當前網路不給力，請稍後重試";
            exitButtonTexts = new String[]{"退出", "繼續"};
            exitMessage = "妳確定要退出嗎?";
            networkButtonTexts = new String[]{"確定", "取消"};
            mobileNetworkMessage = "當前正在使用移動網路，是否繼續播放";
        } else if (str_language != null && str_language.contains("en")) {
            noNetworkMessage = "Network can not connect, please try again later";
            exitButtonTexts = new String[]{"Exit", "Continue"};
            exitMessage = "Are you sure you want to exit?";
            networkButtonTexts = new String[]{"Confirm", "Cancel"};
            mobileNetworkMessage = "Mobile network, whether to continue to play";
        }

    }

    /**
     * Pauses the player, marks the controller button as paused (status 1) and hides the bar, then
     * passes the current position to setSeekWhenPrepared.
     */
    @Override
    protected void onPause() {
        if (mediaView != null) {
            mediaView.pause();
            if (controller != null) {
                controller.setVideoPauseStartStatus(1);
            }
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            }
            mediaView.setSeekWhenPrepared(mediaView.getCurrentPosition());
        }
        super.onPause();

    }
// ------------------------------------------------

    private void playUri(Uri uri) {
        // Called from startPlayback: builds the MediaView with all its listeners on first use,
        // gives it the proxied URI and starts it, then adds it centered and full size to
        // videoContainer.
        videoStarted = true;
        videoOpened = true;
        if (mediaView == null) {
            initMediaView();
        }
        mediaView.setVideoURI(uri);
        mediaView.start();
        mediaView.requestFocus();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoContainer.addView(mediaView, layoutParams);
    }

    /**
     * 停止视频播放逻辑(播放状态停止)，已经停止不在执行播放器操作
     */
    private void stopVideo() {
        // Acts only while the MediaView is shown; if it was never added to the container isShown
        // is false and nothing happens.
        if (mediaView != null && mediaView.isShown()) {
            mediaView.stopPlayback();
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            }
            return;
        }

    }

    /**
     * Reached only from the completion listener in initMediaView.
     */
    private void finishWithResult() {
        setResult(RESULT_CODE_VIDEO_COMPLETE);
        finish();
    }

    /**
     * Builds the spinner view and its 40 dp square popup on first use and reuses them afterwards.
     * The spin animation is started on rootLayout, but because SpinAnimation writes LoadingView's
     * progress and invalidates it, the spinner still turns.
     */
    private void showLoading() {
        try {
            if (loadingView == null) {
                loadingView = new LoadingView(this);
                rootLayout.startAnimation(loadingView.getSpinAnimation());
            }
            if (loadingPopup == null) {
                loadingPopup = new PopupWindow(loadingView, DeviceUtils.dipToPx(this, 40), DeviceUtils.dipToPx(this, 40));
            }
            loadingPopup.showAtLocation(videoContainer, Gravity.CENTER, 0, 0);
        } catch (Throwable exception) {
        }
    }

    private void hideLoading() {
        try {
            if (loadingPopup != null && loadingPopup.isShowing()) {
                loadingPopup.dismiss();
            }
        } catch (Throwable exception) {
        }
    }

    /**
     * Lazily creates the controller, restarts the progress loop and shows the popup at the bottom
     * of videoContainer; with autoHide any pending hide is replaced by a fresh one 3000 ms out,
     * without it any pending hide is cancelled so the bar stays until dismissed.
     */
    private void showController(boolean autoHide) {
        try {
            if (mediaView == null) {
                return;
            }
            initController();
            if (controller == null) {
                return;
            }
            handler.post(updateProgressRunnable);
            controllerPopup.showAtLocation(videoContainer, Gravity.BOTTOM, 0, 0);
            if (autoHide) {
                handler.removeCallbacks(hideControllerRunnable);
                // 三秒后控制栏消失
                handler.postDelayed(hideControllerRunnable, CONTROLLER_HIDE_DELAY);
            } else {
                handler.removeCallbacks(hideControllerRunnable);
            }
        } catch (Throwable a) {

        }
    }

    /**
     * Cancels a pending delayed hide and posts the hide to run on the next handler turn instead.
     */
    private void hideController() {
        handler.removeCallbacks(hideControllerRunnable);
        handler.post(hideControllerRunnable);
    }

// ------------------------------------------------

    private void initController() {
        // Builds the controller and its popup once, and only after a MediaView exists; the popup
        // is as large as the whole screen, so the overlay covers the video and its own click
        // listener dismisses it.
        if (controller != null || mediaView == null) {
            return;
        }
        controller = new VideoControler(this);
        if (controller.getBackButton() != null) {
            // The back button stops playback and finishes without a result.
            controller.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopVideo();
                    finish();
                }
            });

        }
        controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controllerPopup != null && controllerPopup.isShowing()) {
                    controllerPopup.dismiss();
                }
            }
        });
        // Status 1 from the button pauses and leaves the bar up with no pending hide; any other
        // status resumes, restores immersive mode and schedules the 3000 ms hide.
        controller.setPauseStartCallBack(new VideoControler.PauseStartCallback() {
            @Override
            public void onPauseStartChanged(int status) {
                AdVideoActivity.this.handler.removeCallbacks(hideControllerRunnable);
                if (status == 1) {
                    mediaView.pause();
                } else {
                    mediaView.start();
                    DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
                    AdVideoActivity.this.handler.postDelayed(hideControllerRunnable, CONTROLLER_HIDE_DELAY);
                }
            }

        });
        int screenW = 0;
        int screenH = 0;
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Display.getRealSize is looked up by reflection, so a method missing on the running
            // platform lands in the catch and leaves both sizes at 0.
            Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
            Point point = new android.graphics.Point();
            mGetRawH.setAccessible(true);
            mGetRawH.invoke(display, point);
            screenW = point.x;
            screenH = point.y;
        } catch (Exception e) {
        }

        // A zero width means reflection failed, so the default display's getWidth and getHeight
        // are used instead.
        if (screenW == 0) {
            screenW = getWindowManager().getDefaultDisplay().getWidth();
            screenH = getWindowManager().getDefaultDisplay().getHeight();
        }
        controllerPopup = new PopupWindow(controller, screenW, screenH);
    }

    private void initMediaView() {
        mediaView = new MediaView(this);
        // The surface from getHolder is ordered above the window and given a translucent pixel
        // format.
        mediaView.setZOrderOnTop(true);
        mediaView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Buffering start and end show and hide the spinner through the handler; returning false
        // leaves the info event unhandled here.
        mediaView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // 开始缓冲
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                            }
                        });
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        // 缓冲完成
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        mediaView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Keeps only the maximum: reports of 40, 35, 60 leave 60.
                if (percent > bufferPercent) {
                    bufferPercent = percent;
                }
            }
        });

        mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner and starts the player if it is not already playing, on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (mediaView != null && !mediaView.isPlaying()) {
                            mediaView.start();
                        }

                    }
                });

            }
        });

        mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishWithResult();
            }
        });

        mediaView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A player error clears videoStarted, stops the player and finishes without a
                // result.
                videoStarted = false;
                stopVideo();
                finish();
                return false;
            }
        });

        // Tapping the video toggles the controller: a tap while it shows hides it at once,
        // otherwise it appears with the 3000 ms auto-hide.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isControllerShowing()) {
                    hideController();
                } else {
                    showController(true);
                }
            }
        });

    }

    /**
     * True only when the controller exists and its popup is currently showing.
     */
    private boolean isControllerShowing() {
        if (controller != null && controllerPopup != null && controllerPopup.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

// ------------------------------------------------

    private void showExitDialog() {
        // Finishes directly when no player is visible; otherwise pauses, shows the exit dialog and
        // marks the controller button paused. Cancelling the dialog restores immersive mode but
        // leaves the video paused.
        if (mediaView == null || !mediaView.isShown()) {
            finish();
            return;
        }

        if (mediaView.isPlaying()) {
            mediaView.pause();
        }

        ChoiceDialog cd = new ChoiceDialog(this);
        cd.setMessage(exitMessage);
        cd.setButtons(EXIT_BUTTON_IDS, exitButtonTexts);
        cd.setCanceledOnTouchOutside(false);
        cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
            }
        });
        cd.setOnButtonClickListener(exitDialogClickListener);
        cd.show();
        if (controller != null) {
            controller.setVideoPauseStartStatus(1);
        }
    }

    /**
     * Exit stops the player and finishes without a result; continue dismisses the dialog and
     * resumes only if the player is still in a playback state, setting the button back to status
     * 2.
     */
    private DialogInterface.OnClickListener exitDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case EXIT_BUTTON_EXIT:
                    stopVideo();
                    finish();
                    break;
                case EXIT_BUTTON_CONTINUE:
                    dialog.dismiss();
                    if (mediaView != null && mediaView.isInPlaybackState()) {
                        mediaView.start();
                        DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
                        if (controller != null) {
                            controller.setVideoPauseStartStatus(2);
                        }
                    }
                    break;
            }
        }
    };

// ------------------------------------------------
}
