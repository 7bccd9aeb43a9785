/*
 * Splash view that shows either a splash ad or, when none is returned, a book picture with a skip
 * countdown, then signals the hosting screen to move on. loadAd picks the path: a free-mode check,
 * then AdViewFactory.createAd with "6" rendered into picContainer, then the splash book picture.
 * Every hand-off to the host goes through the shared Handler. Message 22 is posted to close the
 * splash, and queued 15 and 22 messages are removed when a click leads elsewhere. Ad callbacks
 * fill in nextIntent and clickedAd, which the host reads through getIntent and isClickedAdv. When
 * night mode is saved, a black overlay fades in over everything.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.UriSchemeHandler;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ShelfIntentHandler;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.AppLifecycleTracker;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SplashBookInfo;
import com.torbedor.iReader.tools.Util;

import ad.view.AdViewFactory;
import ad.view.DialogCallback;
import ad.view2.AdViewBase;

import java.util.Map;

public class WelcomeAdView extends RelativeLayout implements ISplashView {
    /**
     * Host activity, set by the Activity constructor or by setData. loadAd, the ad factory and the
     * page transitions all need it.
     */
    private Activity activity;
    private Context context;
    private Handler handler = null;
    /**
     * Stays null until an ad event of type 1 or 100–105 builds a bookshelf intent; getIntent
     * returns it as it is.
     */
    private Intent nextIntent;
    private AdViewGroup adGroup;
    private RelativeLayout picContainer;
    private AdViewBase splashAd;
    private DialogCallback adListener;
    /**
     * Set when a type-2 ad event opens a page; the next non-empty ad event then only resets it and
     * is otherwise ignored.
     */
    private boolean clickedAd = false;
    /**
     * Cleared when the book picture appears and set when it is tapped, so the 3-second auto-close
     * does not fire after a jump.
     */
    private boolean jumpedToDetail = false;

    /**
     * Overlay paint drawn across the whole view in night mode. It starts fully transparent, so
     * nothing is dimmed until startNightAnim runs.
     */
    private Paint nightPaint;
    private boolean nightMode;
    private CountDownTimer countDownTimer;
    private TextView skipButton;

    /**
     * Only this constructor supplies the activity and handler before initViews runs, so the
     * handler check there keeps the given one. The other constructors need setData before loadAd.
     */
    public WelcomeAdView(Activity context, Handler handler) {
        super(context);
        this.context = context;
        this.activity = context;
        this.handler = handler;
        initViews();
    }

    public WelcomeAdView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public WelcomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public WelcomeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // This view fills its parent. adGroup sits inside it with a 112.5dp bottom margin, leaving
        // a strip at the bottom where this view's slogan background stays visible.
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adGroup = new AdViewGroup(context);
        adGroup.setBackgroundColor(getResources().getColor(R.color.transparent));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        picContainer = new RelativeLayout(context);
        // Hidden until a book picture is shown or the ad's onShow callback reveals it.
        picContainer.setVisibility(GONE);
        adGroup.addView(picContainer, params);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params2.bottomMargin = Util.dipToPixel(context, 112.5f);
        this.addView(adGroup, params2);
        setBackgroundDrawable(IreaderApplication.getInstance().mOrgResources.getDrawable(R.drawable.slogen_backgroud));
        // A Handler made here binds to the calling thread's Looper, so views built without a
        // handler must be built on a thread that has one, such as the main thread.
        if (handler == null) {
            handler = new Handler();
        }

        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        nightPaint.setColor(Color.TRANSPARENT);
        // Debug builds point the ad manager at its test server before any ad is requested.
        if(PluginRely.isDebug()) {
            com.torbedor.ad.AdManager.getInstance().useTestServer();
        }
        SharedPreferences mSharedPreferences = APP.getAppContext().getSharedPreferences("GeneralSetting",
                APP.getPreferenceMode());
        // Night mode is read once here, so changing the setting later does not affect an existing
        // view.
        nightMode = mSharedPreferences.getBoolean(
                "EnableNight", false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so the dim rectangle covers the ad and the
        // picture too.
        super.dispatchDraw(canvas);
        if (nightMode) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
        }
    }

    @Override
    public void startNightAnim() {
        if (nightMode) {
            // Fades the overlay from transparent to at most 60% black over 800 ms. At f = 1 alpha
            // is round(255 × 0.6) = 153; at f = 0.5 it is round(76.5) = 77. postInvalidate
            // triggers dispatchDraw, which repaints with the new colour.
            ValueAnimator backgroundAnim = ValueAnimator.ofFloat(0, 1f);
            backgroundAnim.setDuration(800);
            backgroundAnim
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float f = (Float) animation.getAnimatedValue();
                            int alpha = Math.round(255 * f * 0.6f);
                            nightPaint.setColor(Color.argb(alpha, 0, 0, 0));
                            postInvalidate();
                        }
                    });
            backgroundAnim.start();
        }
    }

    @Override
    public void initAdManager() {
        APP.initAdManager();
    }

    /**
     * Replaces the activity and the handler set at construction, including a handler that
     * initViews created.
     */
    public void setData(Activity activity, Handler mHandler) {
        this.activity = activity;
        this.handler = mHandler;
    }

    @Override
    public void setAdTimeout(long timeout) {

    }

    @Override
    public Intent getIntent() {
        return nextIntent;
    }

    @Override
    public boolean isClickedAdv() {
        return clickedAd;
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }

    @Override
    public void cancelAdlistener() {
        if (splashAd != null) {
            // Detaching the listener stops later ad callbacks from posting messages or changing
            // state here.
            splashAd.setListener(null);
        } 
    }

    /**
     * Returns true as soon as the factory gives an ad instance; otherwise it returns the result of
     * showSplashBookPic. In free mode nothing is shown at all.
     */
    @Override
    public boolean loadAd() {
        //当前为免费模式时不加载闪屏广告
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return false;
        }
        // 获取闪屏广告实例
        splashAd = (AdViewBase) AdViewFactory.createAd(activity, "6", picContainer);
        LOG.d("ad2 WelcomeAdView loadAd mAdSplash: " + splashAd);
        // 判断实例存在
        if (splashAd != null) {
            // Tells adGroup whether an ad is present; it is set false below when the picture path
            // is taken instead.
            adGroup.setHasAd(true);
            // Must run before setListener, because initAdListener is what creates adListener.
            initAdListener();
            splashAd.setListener(adListener);
            // 显示广告
            splashAd.showIfReady();
            return true;
        }
        adGroup.setHasAd(false);

        // 广告SDK没有返回广告的时候，显示书籍图片.
        if (!showSplashBookPic()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 显示书籍开机图片
     * 
     * @return 是否有开机书籍信息
     */
    public boolean showSplashBookPic() {

        // With no splash info or an empty picUrl this returns false and leaves picContainer
        // hidden. Otherwise it shows the picture and a 3000 ms countdown, whose label starts at 跳过
        // 3 because 3000 qualifies. It then records the show time and schedules a close 3 s later.
        SplashBookInfo splashInfo = AppLifecycleTracker.getInstance().getSplashBookInfo();
        if (splashInfo == null || TextUtils.isEmpty(splashInfo.picUrl)) {
            return false;
        }

        picContainer.setVisibility(View.VISIBLE);

        // 设置闪屏书籍的图片
        Drawable drawable = AppLifecycleTracker.getInstance().getSplashPicDrawable(splashInfo.picUrl);
        picContainer.setBackgroundDrawable(drawable);

        // 显示倒计时
        showCountDown(3000);
        AdLaunchHelper.recordAdShowTime();
        jumpedToDetail = false;

        // 图片设置书籍详情链接
        picContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The quick-click guard and the finishing-activity check keep a double tap, or a
                // tap during teardown, from dispatching twice.
                if (Util.inQuickClick()) {
                    return;
                }

                if (APP.getCurrActivity() == null || APP.getCurrActivity().isFinishing()) {
                    return;
                }

                // 开屏跳转
                if (splashInfo == null || TextUtils.isEmpty(splashInfo.url)) {
                    return;
                }

                // Clears any queued message 15 before navigation starts.
                handler.removeMessages(15);
                // A non-empty url is required, but the link is built from bookId: bookId 42 gives
                // ...showdetail?bookid=42.
                StringBuilder urlSB = new StringBuilder();
                urlSB.append("ireader://com.vellelor.xincao.likan.scheme/showdetail?");
                urlSB.append("bookid=").append(splashInfo.bookId);
                // Passed to dispatch as false only when the welcome activity is a ShowAdActivity.
                boolean needStartBookShelf = !(APP.welcomeActivity instanceof ShowAdActivity);
                UriSchemeHandler.dispatch(Uri.parse(urlSB.toString()), needStartBookShelf);
                // Removing queued 22 messages keeps the splash from closing over the detail page.
                // jumpedToDetail separately stops the delayed runnable below, which is not a
                // message 22.
                handler.removeMessages(22);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                jumpedToDetail = true;
            }
        });
        // Auto-close after 3000 ms, matching the countdown, unless the picture was tapped first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!jumpedToDetail) {
                    closeAd();
                }
            }
        }, 3000);
        return true;
    }

    private void initAdListener() {
        // These callbacks end the splash only through closeAd or by posting or clearing handler
        // messages.
        adListener = new DialogCallback() {

            @Override
            public void onClose() {
                LOG.E("LOG", "-------------------onLoadAdSuccess-----------------");
                // Calls show() only when buildReportParams returns false; a true result leaves the
                // ad as it is.
                if (splashAd.buildReportParams()) {
                } else {
                    splashAd.show();
                }
            }

            @Override
            public void onShow() {
                LOG.E("LOG", "-------------------onLoadAdFailed-----------------");
                // Reveals picContainer, dismisses the ad and posts message 22 right away.
                picContainer.setVisibility(View.VISIBLE);
                splashAd.dismiss();
                handler.sendEmptyMessage(22);
            }

            @Override
            public void onClick() {
                closeAd();
            }

            @Override
            public void onEvent(int type, String data) {
                // Empty data ends handling with no report and no message.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                // After a type-2 event has navigated, the next event only clears the flag, so one
                // follow-up event is swallowed per click.
                if (clickedAd) {
                    clickedAd = false;
                    return;
                }
                try {
                    Map<String, String> params = DeviceInfor
                            .getBaseParams(context.getApplicationContext());
                    // Report params are the device base params plus the user id as p1 and the user
                    // name. They are passed with result 1 to both the ad and the ad manager's log.
                    params.put("p1", Account.getInstance().getUserId());
                    params.put("user", Account.getInstance().getUserName());
                    splashAd.handleResult(1, params);
                    com.torbedor.ad.AdManager.getInstance().reportLog(context,
                            1, params);
                    switch (type) {
                        case 2:
                            clickedAd = true;
                            handler.removeMessages(15);
                            Intent intent = new Intent();
                            Bundle extras = new Bundle();
                            extras.putString("action", String.valueOf(type));
                            extras.putString("data", data);
                            boolean needStartBookShelf = !(APP.welcomeActivity instanceof ShowAdActivity);
                            LOG.d("ad2 WelcomeAdView  onClickAd needStartBookShelf: " + needStartBookShelf);
                            extras.putBoolean("needStartBookShelf", needStartBookShelf);
                            intent.putExtras(extras);
                            Uri uri = Uri.parse("splash://welcome");
                            intent.setData(uri);
                            ShelfIntentHandler.handleIntent(activity, intent);
                            handler.removeMessages(22);
                            // Data naming ClubPlayerActivity slides in from the bottom; anything
                            // else slides in from the left.
                            if (data.contains("ClubPlayerActivity")) {
                                Util.overridePendingTransition(activity, R.anim.push_bottom_in,
                                        R.anim.push_bottom_exit);

                            } else {
                                Util.overridePendingTransition(activity, R.anim.push_left_in,
                                        R.anim.push_left_out);
                            }
                            return;
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 1:

                            // Types 1 and 100–105 do not navigate here. They prepare nextIntent
                            // for ActivityBookShelf, which the host reads through getIntent after
                            // message 22.
                            nextIntent = new Intent(activity, ActivityBookShelf.class);
                            extras = new Bundle();
                            extras.putString("action", String.valueOf(type));
                            extras.putString("data", data);
                            nextIntent.putExtras(extras);
                            uri = Uri.parse("splash://welcome");
                            nextIntent.setData(uri);
                            break;
                        default:
                            break;
                    }
                    // Removing before sending leaves one 22 queued even if an earlier close is
                    // pending. An exception anywhere above skips both lines and is only printed.
                    handler.removeMessages(22);
                    handler.sendEmptyMessage(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode) {
                LOG.E("LOG", "-------------------onShowAd-----------------");
                // errorCode is used as a duration in ms. The numbered countdown runs only for
                // values of 3000 or more other than 9999999; any other value shows just the plain
                // skip label.
                showCountDown(errorCode);
                Map<String, String> params = DeviceInfor.getBaseParams(context
                        .getApplicationContext());
                params.put("p1", Account.getInstance().getUserId());
                params.put("user", Account.getInstance().getUserName());
                // Reports result 0 with the same kind of params. Only the manager log call is
                // wrapped in try, so an exception from handleResult propagates.
                splashAd.handleResult(0, params);
                AdLaunchHelper.recordAdShowTime();
                try {
                    com.torbedor.ad.AdManager.getInstance().reportLog(context,
                            0, params);

                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
            }
        };
    }

    /**
     * Adds a new skip button at the top right on each call, with 15dp margins and 9/5dp padding.
     * For 3000 the label starts as 跳过 3 by integer division. A timer ticking every 500 ms then
     * shows ceil(remaining/1000): 2500 ms left reads 3, 2000 reads 2 and 1500 reads 2.
     */
    private void showCountDown(int getShowTime) {
        boolean enable = false;
        if (getShowTime >= 3000 && getShowTime != 9999999) {
            enable = true;
        }
        LOG.I("LOG", "getShowTime:" + getShowTime);
        String text = "跳过";
        skipButton = new TextView(context);
        skipButton.setBackgroundResource(R.drawable.bg_welcome_countdown_background);
        skipButton.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextSize(12);
        skipButton.setText(enable ? (text + " " + getShowTime / 1000) : text);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.E("LOG", "mCountDownTextView clicked");
                // Skip closes the splash, stops the timer if there is one, and records a
                // splash_click_skip event.
                closeAd();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                BEvent.event("splash_click_skip");
            }
        });

        skipButton.setPadding(Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5), Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5));
        RelativeLayout.LayoutParams paramsCountDown = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsCountDown.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsCountDown.topMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        paramsCountDown.rightMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        addView(skipButton, paramsCountDown);

        if (enable) {
            countDownTimer = new CountDownTimer(getShowTime, 500) {

                @SuppressLint("SetTextI18n")
                @Override
                public void onTick(long millisUntilFinished) {
                    LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                    skipButton.setText("跳过 " + (int) Math.ceil(1.0f * millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Finishing only logs. The close itself comes from the skip button, the
                    // 3-second runnable or an ad callback.
                    LOG.E("LOG", "CountDownTimer onFinish");
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Every close path posts message 22 to the host handler and leaves the rest to the host.
     */
    private void closeAd() {
        handler.sendEmptyMessage(22);
        LOG.E("LOG", "onCloseAd");
    }
}
