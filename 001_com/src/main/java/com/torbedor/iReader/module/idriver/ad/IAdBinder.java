package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

/**
 * Ad module contract. Position strings such as those used in AdUtil select the slot that each
 * method works on.
 */
public interface IAdBinder extends IBinder {

    /**
     * 判断广告柜开关
     *
     * @return
     */
    boolean isSwitchOn();

    /**
     * 各种广告全局开关逻辑
     *
     * @param args
     * @return
     */
    boolean isShowAd(Bundle args);

    /**
     * 根据不同的广告位类型，获取对应的javaview
     *
     * @return
     */
    IAdView getAdView(String position, Activity act);

    /**
     * 根据不同的广告位类型，获取对应的javaview
     *
     * @return
     */
    IAdView getAdView(String position, Activity act, Handler handler);

    /**
     * 接口的动作
     *
     * @param act
     * @param webView
     * @param command
     */
    void doCommand(Activity act, WebView webView, String command);

    /**
     * 根据广告位判断对应的广告平台是否有可以播放的资源
     *
     * @return
     */
    boolean showAd(String position);

    /**
     * load ad strategy by position and userName
     */
    public void loadAdStrategy(String position, String userName);

    /**
     * @Title: loadAdStrategy
     * @Description: pos load ad strategy
     * @param position
     */
    @Deprecated
    void loadAdStrategy(String position);

    /**
     * load ad schedule
     */
    public void loadAdSchedule();

    /**
     * 分发事件
     *
     * @param what
     * @param msg
     */
    public void onEventMsg(final int what, final String msg);

    /**
     * 判断当前位置是否循环播放
     *
     * @param position
     * @return
     */
    @VersionCode(715)
    public boolean isCircular(final String position);

    /**
     * Returns the sources for a position as an array, while getAdSourceId also takes a playSource
     * and returns a List.
     */
    public String[] getAdSource(final String position);

    /**
     * 获取播放广告的请求源
     *
     * @return 播放广告的请求源
     */
    public List<String> getAdSourceId(final String position, final String playSource);

    /**
     * Returns a String, unlike isSwitchOn, which answers with a boolean.
     */
    public String adTypeSwitchOn();

    /**
     * Returns an index array for a position; it is read alongside isCircular, which tells whether
     * that position plays in a loop.
     */
    public int[] circularIndexes(String position);

    /**
     * 根据广告位获取对应的视频播放源
     *
     * @return 视频播放源标示
     */
    @VersionCode(7170000)
    public String getPlayAdSource(String position);

    /**
     * 获取奖励视频退出框绘制所需参数
     *
     * @return
     */
    @VersionCode(7170000)
    public Bundle getExitWindowParams();

    /**
     * 获取奖励视频 对应动作的按钮 html 代码
     *
     * @param count
     * @param buttonText  奖励动作
     * @param readTime
     * @param countdown   倒计时
     * @param isTextShown 是否显示 按钮提示内容
     * @param isTimeValid
     * @param width       htmlview 宽
     * @param height      htmlview 高
     * @param fontSize    htmlview中按钮上文字的字体大小
     * @return
     */
    @VersionCode(7170000)
    public String getRewardViewButtonHtml(int count, String buttonText, int readTime, String countdown,
                                          boolean isTextShown, boolean isTimeValid, int width, int height, int fontSize);

    /**
     * 更新奖励视频下发时间
     *
     * @param interval 间隔时间
     */
    @VersionCode(7170000)
    public void updateShowRewardVideoInterval(int interval);

    /**
     * 检查奖励时间是否有效
     *
     * @return
     */
    @VersionCode(7170000)
    public boolean isRewardTimeValid();

    /**
     * 获取开屏启动广告
     *
     * @param context
     * @param handler
     * @return
     */
    @Deprecated
    public ISplashView getSplashView(Context context, Handler handler);

    /**
     * 获取奖励广告管理类实例
     *
     * @param position
     * @return
     */
    public IVideoManager getRewardVideoManager(String position);

    /**
     * 奖励广告 退出弹窗参数配置
     *
     * @return
     */
    @VersionCode(7170000)
    Bundle getPopExitWindowParams();

    /*
     * 获取广告资源Id
     */
    @VersionCode(7170000)
    int getAdResId(String theme, String canvasType, String readMode);

    /**
     * 检查是否有章尾奖励视频
     *
     * @return
     */
    @VersionCode(7170000)
    boolean hasChapterEndRewardVideo();
}
