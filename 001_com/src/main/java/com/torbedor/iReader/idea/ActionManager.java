/*
 * Process-wide static front for one shared ActionObservable, plus the action strings that senders
 * put in Intents and receivers list in their IntentFilters. Every method forwards to that single
 * instance, so registrations made anywhere in the app are seen by every sender, and unregisterAll
 * drops them all at once. Receivers are held weakly by the observable, so callers must keep their
 * own reference to a receiver for it to stay registered.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

import com.android.internal.util.Predicate;

public class ActionManager {

    /**
     * Created when the class loads and shared by all callers; nothing here replaces it.
     */
    private static ActionObservable observable = new ActionObservable();

    public static final String ACTION_CLOSE = "ACTION_CLOSE";//关闭界面

    public static final String ACTION_WIFI_SENDING = "ACTION_WIFI_SENDING"; // 服务器页面刷新
    public static final String ACTION_WIFI_SENDING_STATUS = "ACTION_WIFI_SENDING_STATUS";// 服务器状态变更
    public static final String ACTION_WIFI_SENDING_PROGRESS = "ACTION_WIFI_SENDING_PROGRESS";// 刷新进度通知
    public static final String ACTION_WIFI_SENDING_LAST_FAIL = "ACTION_WIFI_SENDING_LAST_FAIL";// 传送终止
    public static final String ACTION_WIFI_SENDING_DATACHANGED = "ACTION_WIFI_SENDING_DATACHANGED";// 传送数据改变
    public static final String ACTION_WIFI_SENDING_DUMPEPUB = "ACTION_WIFI_SENDING_DUMPEPUB";
    public static final String ACTION_WIFI_SERVER_EXIT = "ACTION_WIFI_SERVER_EXIT";
    public static final String ACTION_WIFI_RECEIVE_FILE = "ACTION_WIFI_RECEIVE_FILE"; // 服务器接收到了文件

    public static final String ACTION_WIFI_CLIENT_EXIT = "ACTION_WIFI_CLIENT_EXIT";
    public static final String ACTION_WIFI_RECEIVE_FILELIST = "ACTION_WIFI_RECEIVE_FILELIST";// 接收到文件列表

    public static final String ACTION_PLUGIN_INSTALL = "action_plugin_install";
    public static final String ACTION_PLUGIN_DOWNLOAD = "action_plugin_download";
    public static final String ACTION_PLUGIN_INFO = "action_plugin_info";
    public static final String ACTION_BATCH_DOWNLOAD_ASSET = "action_batch_download_query_asset";
    public static final String ACTION_BATCH_DOWNLOAD_ADD_BOOKSHELFT = "action_batch_download_add_bookshelf"; // 批量下载添加到书架
    public static final String ACTION_BATCH_DOWNLOAD_CHECK = "action_batch_download_check";

    public static final String ACTION_INIT_AD = "ACTION_INIT_AD";// 初始化广告
    public static final String ACTION_CLICK_PAUSE = "ACTION_CLICK_PAUSE";// 点击暂停按钮

    public static final String ACTION_SHOW_JS_PUSH_DIALOG = "ACTION_SHOW_JS_PUSH_DIALOG";// 显示推书浮层
    //给idea用的Action
    public static final String ACTION_DEL_IDEA = "action_delete_idea";
    public static final String ACTION_CARTOON_CHECK= "action_cartoon_check";

    public static final String ACTION_REWARD_VIDEO_COMPLETE="ACTION_REWARD_VIDEO_COMPLETE";//视频播放完成

    public ActionManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Throws IllegalArgumentException for a null receiver or filter, and IllegalStateException if
     * the same receiver instance is already registered.
     */
    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver observer, IntentFilter filter) {
        observable.registerBroadcastReceiver(observer, filter);
    }

    /**
     * Also removes any entries whose receiver has already been garbage collected.
     */
    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver observer) {
        observable.unregisterBroadcastReceiver(observer);
    }

    public static void unregisterAll() {
        observable.unregisterAll();
    }

    /**
     * Delivers synchronously on the calling thread in descending filter priority. Returns true
     * only if a receiver aborted, which stops delivery to the rest.
     */
    public static boolean sendOrderedBroadcast(Intent intent) {
        return observable.sendOrderedBroadcast(intent);
    }

    /**
     * Delivers to every matching receiver in no defined order, ignoring priority and abort
     * requests.
     */
    public static void sendBroadcast(Intent intent) {
        observable.sendBroadcast(intent);
    }
}
