/*
 * Keeps the book library fragment's channel list current by reacting to account changes and a
 * local free-mode broadcast, each of which resets ChannelManager and refetches. The account path
 * only sets channelDataPending, which onResume consumes by pushing the "channel_my" list and
 * preference index into the view. The free-mode path updates the view from a fetch callback.
 * freeModeSwitching stops onResume from starting a second free-mode refresh while one is in
 * flight. The listener and receiver are registered in onCreate and removed in onDestroy.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {

    /**
     * Set once the view has had its first channel list, from onResume or markChannelsLoaded.
     */
    private boolean channelsLoaded;
    /**
     * Set after an account-switch refetch; tells onResume to rebind the channels.
     */
    private boolean channelDataPending;

    private LocalBroadcastManager broadcastManager;
    private boolean freeModeSwitching;

    public BookLibraryPresenter(BookLibraryFragment mView) {
        super(mView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account.getInstance().addAccountChangeListener(this);
        registerFreeModeReceiver();
    }

    @Override
    public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldUserName, String newUserName) {
        // With no previous user name nothing is refetched; only a change away from an existing
        // account resets the channel data.
        if (!TextUtils.isEmpty(oldUserName)) {
            ChannelManager.getInstance().resetData();
            ChannelManager.getInstance().fetchChannelData(null);
            channelDataPending = true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        //频道数据尚未显示或账号变化后需要刷新时，更新频道
        if (channelDataPending || !channelsLoaded) {
            getView().updateChannels((ArrayList) ChannelManager.getInstance()
                            .getFinalData().get("channel_my"),
                    ChannelManager.getInstance().getPreferenceIndex(), true);
            channelDataPending = false;
            channelsLoaded = true;
        }
        //免费阅读模式需要切换且未在切换中时，刷新频道
        if (FreeControl.getInstance().mIsFreeModeNeedChange && !freeModeSwitching) {
            refreshForFreeMode();
        }
    }

    public void markChannelsLoaded() {
        channelsLoaded = true;
    }

    public void clearPendingReload() {
        channelDataPending = false;
    }

    public boolean isChannelsLoaded() {
        return channelsLoaded;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFreeModeReceiver();
        Account.getInstance().removeAccountChangeListener(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        int what = msg.what;
        switch (what) {
            case 910041:
                // Both handled codes skip the view update when the view is detached but still
                // count as handled.
                if (isViewAttached()) {
                    getView().updateChannels((ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"),
                            ChannelManager.getInstance().getPreferenceIndex(), true);
                }
                break;
            case 910030:
                if (isViewAttached()) {
                    getView().refreshOrScrollToTop();
                }
                break;
            default:
                result = false;
                break;
        }

        // Codes not handled here fall through to the base presenter's handler.
        return result || super.handleMessage(msg);
    }

    private void registerFreeModeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, filter);
    }

    private void unregisterFreeModeReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(freeModeReceiver);
        }
    }

    /**
     * Sets freeModeSwitching before the fetch. The first callback rebinds the view and clears both
     * this flag and FreeControl's need-change flag. The second clears only freeModeSwitching, so
     * mIsFreeModeNeedChange stays set and the next onResume tries again.
     */
    private void refreshForFreeMode() {
        freeModeSwitching = true;
        ChannelManager.getInstance().resetData();
        ChannelManager.getInstance().resetKeyMap(FreeControl.getInstance().isCurrentFreeMode());
        ChannelManager.getInstance().fetchChannelData(null,
                new Runnable() {
                    @Override
                    public void run() {
                        getView().updateChannels((ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"),
                                ChannelManager.getInstance().getPreferenceIndex(), true);
                        FreeControl.getInstance().mIsFreeModeNeedChange = false;
                        freeModeSwitching = false;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        freeModeSwitching = false;
                    }
                });
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts from inside the app reach it.
     */
    private BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
                // A missing extra defaults to 0, so a broadcast without a reason also refreshes;
                // other reason values are ignored.
                int reason = intent.getIntExtra("intentChangeReason", 0);
                if (reason == 2 || reason == 0) {
                    refreshForFreeMode();
                }
            }
        }
    };
}
