/*
 * Process-wide hub that serves as both the environment and the message callback for the rest of
 * the library. Environment queries are forwarded to a pluggable NocketEnvironment provider, with
 * fixed fallbacks when none is set. Message events go to a single MessageListener and are dropped
 * when there is none. It also keeps a list of ConnectionStateListener objects, and notifyState()
 * sends a state code to each of them. The public deviceId and debugMode fields override the
 * provider in getAppId() and isDebug().
 */
package com.torbedor.nocket.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.message.ConnectionStateListener;
import app.message.MessageInfo;
import app.message.MessageListener;
import app.message.NocketEnvironment;

public class NocketHub implements NocketEnvironment, MessageListener {

    /**
     * Created eagerly when the class loads, so getInstance() needs no locking; the instance holds
     * an Android Context, which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private static NocketHub INSTANCE = new NocketHub();

    private Context context;

    private NocketEnvironment configProvider;

    private MessageListener listener;

    /**
     * Guarded by its own monitor in add, remove and notify. Null and duplicate listeners are
     * rejected on add.
     */
    private List<ConnectionStateListener> stateListeners = new ArrayList<>();

    public String deviceId;

    public Boolean debugMode;

    private NocketHub(){

    }

    public static NocketHub getInstance(){
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConfigProvider(NocketEnvironment configProvider) {
        this.configProvider = configProvider;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void addStateListener(ConnectionStateListener listener) {
        synchronized (stateListeners) {
            if (listener != null && !stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
    }

    public void removeStateListener(ConnectionStateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread while the list is locked and iterated, so a listener
     * must not add or remove listeners from inside onStateChanged.
     */
    public void notifyState(int state) {
        synchronized (stateListeners) {
            for (ConnectionStateListener listener : stateListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    @Override
    public void init() {
        if (configProvider != null) {
            configProvider.init();
        }
    }
    @Override
    public String getAppId() {

        // A non-empty deviceId overrides the provider's app id. Otherwise the provider is
        // initialized again on every call before it is asked, and with no provider the result is
        // an empty string.
        if(!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        else if (configProvider != null) {
            init();
            return configProvider.getAppId();
        }
        return "";
    }

    @Override
    public int getVersionCode() {
        if (configProvider != null) {
            return configProvider.getVersionCode();
        }
        // Returns -1 when no provider is set.
        return -1;
    }

    @Override
    public Context getContext() {
        // The provider's Context takes precedence; a Context given to setContext() is used only
        // when no provider is set. NetworkHelper and SocketClient obtain their Context through
        // here.
        if (configProvider != null) {
            return configProvider.getContext();
        }
        return context;
    }

    @Override
    public String getChannel() {
        if (configProvider != null) {
            return configProvider.getChannel();
        }
        return "";
    }

    @Override
    public String getDeviceId() {
        if (configProvider != null) {
            return configProvider.getDeviceId();
        }
        return "";
    }

    @Override
    public void reportEvent(String key, String content, int times, String id) {
        if (configProvider != null ) {
            configProvider.reportEvent(key, content, times, id);
        }
    }

    @Override
    public String getUserAgent() {
        if (configProvider != null) {
            return configProvider.getUserAgent();
        }
        return "";
    }

    @Override
    public boolean isDebug() {
        // debugMode is a Boolean so that null means "not overridden"; an explicit false still wins
        // over the provider.
        if (debugMode != null) {
            return debugMode;
        }
        else if (configProvider != null) {
            return configProvider.isDebug();
        }
        return false;
    }

    @Override
    public void reportThreadError(Thread thread) {
        if (configProvider != null) {
            configProvider.reportThreadError(thread);
        }
    }

    @Override
    public void setUserId(String uid) {
        if (configProvider != null) {
            configProvider.setUserId(uid);
        }

    }

    @Override
    public String getToken() {
        if (configProvider != null) {
            return configProvider.getToken();
        }
        return "";
    }

    /**
     * The message callbacks below only forward to the listener, so events arriving before
     * setListener() are lost.
     */
    @Override
    public void onConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onMessages(List<MessageInfo> messages) {
        if (listener != null) {
            listener.onMessages(messages);
        }
    }

    @Override
    public void onMessage(MessageInfo message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onDisconnected() {
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        if (listener != null) {
            listener.onTagsUpdated(tags);
        }
    }

    @Override
    public void onAuthFailed() {
        if (listener != null) {
            listener.onAuthFailed();
        }
    }
}
