/*
 * Loads a splash ad through the TTAdSdk and reports each stage as an ActionManager broadcast
 * instead of returning a result. A failed or empty load sends splash_onError with code and message
 * extras. A loaded ad's view replaces the container's children, and its click, show, skip and
 * time-over events become broadcasts. splash_onSplashAdLoad is sent last. TTAdSdkHelper.init must
 * have run first, since getAdManager throws before it.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.torbedor.iReader.idea.ActionManager;

public class TTSplash {
    /**
     * Code sent with splash_onError when the load succeeds but gives no ad. The string below is
     * the message sent with it.
     */
    public static final int API_NO_FILL = 100;
    public static final String API_NO_FILL_STR = "请求成功，但没有广告填充";

    public TTSplash() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * tolerateTimeout is cast to int for the SDK, so values beyond the int range wrap. When
     * needSkip is false, the SDK's own countdown is turned off. The ad slot asks for images sized
     * 1080x1920.
     */
    public static void loadSplash(Context ctx, String codeId, final ViewGroup container, long tolerateTimeout, boolean needSkip) {
        TTAdSdkHelper.getAdManager().createAdNative(ctx).loadSplashAd(new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build(), new TTAdNative.SplashAdListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            //请求广告失败
            @Override
            @MainThread
            public void onError(int code, String message) {
                // Receivers read the extras code and message. The same action and keys are reused
                // below for the no-fill case, so one receiver covers both.
                Intent intent = new Intent("splash_onError");
                intent.putExtra("code", code);
                intent.putExtra("message", message);
                ActionManager.sendBroadcast(intent);
            }

            //请求广告超时
            @Override
            @MainThread
            public void onTimeout() {
                ActionManager.sendBroadcast(new Intent("splash_onTimeout"));
            }

            @Override
            @MainThread
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad is reported as an error with API_NO_FILL, so receivers treat it like a
                // failed request rather than waiting for a load broadcast.
                if (ad == null) {
                    Intent intent = new Intent("splash_onError");
                    intent.putExtra("code", API_NO_FILL);
                    intent.putExtra("message", API_NO_FILL_STR);
                    ActionManager.sendBroadcast(intent);
                    return;
                }
                View view = ad.getSplashView();
                // Old children are cleared so that only the splash view shows in the container.
                container.removeAllViews();
                container.addView(view);
                if (!needSkip) {
                    ad.setNotAllowSdkCountdown();
                }

                //设置splash的互动监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onAdClicked(View view, int type) {
                        ActionManager.sendBroadcast(new Intent("splash_onAdClicked"));
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        ActionManager.sendBroadcast(new Intent("splash_onAdShow"));

                    }

                    @Override
                    public void onAdSkip() {
                        ActionManager.sendBroadcast(new Intent("splash_onAdSkip"));
                    }

                    @Override
                    public void onAdTimeOver() {
                        ActionManager.sendBroadcast(new Intent("splash_onAdTimeOver"));
                    }
                });
                // Sent after the view is attached and the listener is set, so receivers can count
                // on the ad already being in the container.
                ActionManager.sendBroadcast(new Intent("splash_onSplashAdLoad"));
            }
        }, (int) tolerateTimeout);
    }
}
