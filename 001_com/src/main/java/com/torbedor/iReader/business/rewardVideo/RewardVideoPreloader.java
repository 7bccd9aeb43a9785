/*
 * Asks the ad proxy to preload a reward video. Each overload builds a Bundle holding action 100,
 * the position and a preload flag, and the two-argument form also adds a code id. The Bundle goes
 * to AdProxy.transact, and the reply is only logged. One lazily created shared instance serves all
 * callers.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

public class RewardVideoPreloader {
    private static RewardVideoPreloader instance;

    public RewardVideoPreloader() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Uses double-checked lazy creation. The second null check inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static RewardVideoPreloader getInstance() {
        if (instance == null) {
            synchronized (RewardVideoPreloader.class) {
                if (instance == null) {
                    instance = new RewardVideoPreloader();
                }
            }
        }
        return instance;
    }

    /**
     * prefix is stored as the position and from as the code id. The literal keys equal
     * RewardVideoConstants.ACTION, POSITION, PRE_LOAD and CODE_ID.
     */
    public void preloadRewardVideo(String prefix, String from) {
        LOG.D("GZGZ", "performPreLoadRewardVideo " + prefix);
        final AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        // When ProxyFactory gives no proxy, the request is dropped and only the log line above
        // remains.
        if (proxy != null) {

            final Bundle data = new Bundle();
            data.putInt("reward_video_action", 100);
            data.putString("reward_video_position", prefix);
            data.putBoolean("reward_video_pre_load", true);
            data.putString("reward_video_code_id", from);
            proxy.transact(data, new Callback() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onReply(final Bundle data, Object... args) {
                    // The reply is logged and nothing reaches the caller, so a preload gives no
                    // result back.
                    LOG.D("GZGZ", "onReply " + data.toString());
                }
            });
        }
    }
    /**
     * Same as the two-argument form, except the Bundle carries no code id entry.
     */
    public void preloadRewardVideo(String prefix) {
        LOG.D("GZGZ", "performPreLoadRewardVideo " + prefix);
        final AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {

            final Bundle data = new Bundle();
            data.putInt("reward_video_action", 100);
            data.putString("reward_video_position", prefix);
            data.putBoolean("reward_video_pre_load", true);
            proxy.transact(data, new Callback() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onReply(final Bundle data, Object... args) {
                    LOG.D("GZGZ", "onReply " + data.toString());
                }
            });
        }
    }
}
