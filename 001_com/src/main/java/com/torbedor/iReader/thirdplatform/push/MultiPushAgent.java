/*
 * Picks one concrete push agent from the configured push-platform string and forwards lifecycle,
 * alias and identity calls to it. The only shared state is the agent field, which startPush
 * creates or replaces. Until startPush runs, every forwarding method does nothing or returns null,
 * false or 11. bindAlias uploads the alias through PushManager after binding it locally. A restart
 * onto "youmeng" asks PushManager to rebind.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

import sdk.ThirdPlatformConfig;

public class MultiPushAgent extends PushAgent {

    private static final String TAG = "MulitiPushAgent";
    private PushAgent agent;

    /**
     * Created when the class loads, so getInstance never returns null and all callers share one
     * agent field.
     */
    private static MultiPushAgent INSTANCE = new MultiPushAgent();

    private MultiPushAgent() {
    }

    public static MultiPushAgent getInstance() {
        return INSTANCE;
    }

    @Override
    public void onApplicationCreate(Context context) {
        String pushPlatform = getChannelName();
        LOG.I(TAG, "onApplicationCreate " + pushPlatform);
        if ("youmeng".equalsIgnoreCase(pushPlatform)) {
            // The agent built here is not stored in the agent field; startPush creates its own.
            new YoumengPushAgent().onApplicationCreate(context);
        }

    }

    @Override
    public void startPush(Context context) {
        String pushPlatform = getChannelName();
        LOG.I(TAG, "startPush " + pushPlatform);
        boolean reboot = false;
        // Example: the agent was started for "youmeng" and the config now says "youmengoff". The
        // names differ and the new value is not "youmeng", so the old agent is stopped and paused
        // and reboot is set. The youmengoff branch below then installs a fresh agent and stops it.
        // A switch to "youmeng" skips the stop and pause and only replaces the agent.
        if (agent != null) {
            if (pushPlatform.equalsIgnoreCase(agent.getChannelName())) {
                return;
            } else if (!pushPlatform.equalsIgnoreCase("youmeng")) {
                agent.stopPush(context);
                agent.onPause(context);
            }
            reboot = true;
        }

        if ("youmeng".equalsIgnoreCase(pushPlatform)) {
            agent = new YoumengPushAgent();
            agent.startPush(context);

            // Set only when an earlier agent existed, so the first start does not trigger a rebind
            // here.
            if (reboot) {
                PushManager.getInstance().bindAliasIfNeeded();
            }


        } else if ("youmengoff".equalsIgnoreCase(pushPlatform)) {
            // For "youmengoff" the field still holds a new, stopped agent that later forwarding
            // calls reach. Any other platform value leaves the current agent unchanged.
            agent = new YoumengPushAgent();
            agent.stopPush(context);
        }
    }

    @Override
    public void stopPush(Context context) {
        if (agent != null) {
            agent.stopPush(context);
        }
    }

    @Override
    public void onPause(Context context) {
        if (agent != null) {
            agent.onPause(context);
        }
    }

    @Override
    public void setAlias(Context context, String alias) {
        if (agent != null) {
            try {
                agent.setAlias(context, alias);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    @Override
    public void bindAlias(Context context, String alias) {
        LOG.E("ALIAS", "pushRequest2S isSetCidSuccess:" + (agent == null || agent.isAliasSet()) + " getUserName:" + Account.getInstance().getUserName());
        if (agent != null && !agent.isAliasSet()) {
            agent.bindAlias(context, alias);

            int pf = agent.getPlatformCode();
            String aid = agent.getAid();
            String userName = Account.getInstance().getUserName();
            LOG.E("ALIAS", "pushRequest2S aid:" + aid + " setCid: pf:" + pf + " userName:" + userName + " getUserName:" + Account.getInstance().getUserName());
            // The upload is skipped when the alias, aid or user name is empty, but the local
            // bindAlias above has already run.
            if (!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(aid) && !TextUtils.isEmpty(userName)) {
                PushManager.getInstance().uploadAlias(aid, alias, pf, userName);
            }
        }
    }

    @Override
    public void onResume(Context context) {
        if (agent != null) {
            agent.onResume(context);
        }
    }

    @Override
    public String getAid() {
        return agent != null ? agent.getAid() : null;
    }

    @Override
    public String getChannelName() {
        String pushPlatform = ThirdPlatformConfig.getInstance().getPushPlatform();
        // Prefs are reloaded only when the cached value is empty, and the result can still be
        // empty.
        if (TextUtils.isEmpty(pushPlatform)) {
            ThirdPlatformConfig.getInstance().loadPrefs();
            pushPlatform = ThirdPlatformConfig.getInstance().getPushPlatform();
        }
        return pushPlatform;
    }

    @Override
    public int getPlatformCode() {
        return agent != null ? agent.getPlatformCode() : 11;
    }

    @Override
    public boolean isAliasSet() {
        return agent != null ? agent.isAliasSet() : false;
    }

    public void setDebugMode(boolean debug) {
        if (agent instanceof YoumengPushAgent) {
            ((YoumengPushAgent) agent).setDebugMode(debug);
        }
    }
}
