/*
 * Singleton that queues fee requests for audio chapters, runs one at a time on a background
 * handler thread, and reports each outcome on the main thread to the task's own callback and to
 * registered listeners. enqueueTask stores a FeeTask in the map under its key, makes that key
 * current and calls startNextTask, which sorts the map's tasks and posts the head to the worker as
 * a FeeQueryTask. The onFee* methods remove the finished task, start the next one, and deliver
 * results only while isTaskActive still accepts the task. When a login or payment step does not
 * fit the stored resume state, the request is saved in jumpParams and replayed by restoreResume.
 */
package app.fee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import app.fee.callback.FeeActionListener;
import app.relation.PlayEntryKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 书币结果回调 切线程，判断
 */
public class ClubFeeHelper {

    public static final String TAG = "ClubFeeHelper";
    /**
     * Created eagerly with the class, which also starts the worker thread in the constructor.
     */
    private static ClubFeeHelper INSTANCE = new ClubFeeHelper();
    /**
     * Notified after a task's own callback; as a HashSet, a listener added twice is called once
     * per result.
     */
    private Set<FeeActionListener<AudioRequestState>> listeners = new HashSet<>();
    /**
     * Queued and running tasks by FeeTask.key. A task enqueued under an existing key replaces the
     * old one. Insertion order does not decide what runs, because startNextTask re-sorts.
     */
    private Map<String, FeeTask> tasks = new LinkedHashMap<>();
    private Handler mainHandler;
    private Handler workerHandler;
    private HandlerThread workThread;
    /**
     * The runnable last posted to the worker; replaced each time a task starts.
     */
    private FeeQueryTask taskRunner;
    /**
     * Key whose single-task results may reach the UI. It is volatile because enqueueTask writes it
     * on the caller's thread while the main thread reads it.
     */
    private volatile String currentKey;
    /**
     * When false, jumpToFeePage saves a mismatched payment jump in jumpParams rather than
     * returning without one.
     */
    private boolean jumpEnabled;
    private Object LOCK = new Object();
    // 需要恢复
    private boolean active;
    /**
     * Holds restoreResume's lastId and is compared with FeeTask.bookId.
     */
    private int resumeChapterId;// 之前章节ID
    private int resumeAlbumId;
    /**
     * Saved login or payment jump: "function" (jumpLogin or jumpOrder), key, chapterId,
     * needPlayerReusme and, for orders, orderURL and feeInfo. Null when nothing waits.
     */
    public Bundle jumpParams;
    /**
     * Play tasks of types 1, 3 and 4 match the resume state only while this is true.
     */
    private boolean needResume;

    /**
     * Fee queries run on the worker looper. Every result, login and payment step is posted back to
     * the main looper.
     */
    private ClubFeeHelper() {
        mainHandler = new Handler(Looper.getMainLooper());
        workThread = new HandlerThread("请求订单线程");
        workThread.start();
        workerHandler = new Handler(workThread.getLooper());
    }

    /**
     * Shares the instance monitor with the dispatch methods, so the set cannot change while they
     * iterate.
     */
    public synchronized void addListener(FeeActionListener<AudioRequestState> listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(FeeActionListener<AudioRequestState> listener) {
        listeners.remove(listener);
    }

    public void setJumpEnabled(boolean enabled) {
        this.jumpEnabled = enabled;
    }

    /**
     * Reports a success from outside the queue straight to PluginRely's club fee callback on the
     * UI thread, not to listeners. errorCode gets the bookId of the task queued under chapterKey,
     * or 0 if there is none. chapterIds is left empty.
     */
    public synchronized void notifyUiSuccess(final int albumId, String chapterKey, String url, String id, String type, boolean cache, Runnable callback) {
        final AudioRequestState bookState = new AudioRequestState();
        bookState.bookId = albumId;
        bookState.chapterIds = new ArrayList<>();
        FeeTask feeTask = !StringUtil.isEmpty(chapterKey) && tasks.containsKey(chapterKey) ? tasks.get(chapterKey) : null;
        bookState.errorCode = (feeTask == null ? 0 : feeTask.bookId);
        bookState.mediaUrl = url;
        bookState.token = id;
        bookState.buy = true;
        bookState.type = type;
        bookState.cacheAsset = cache;
        // 成功回调
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PluginRely.mClubFeeCallback.onActionSuccess(bookState);
            }
        };
        IreaderApplication.getInstance().runOnUiThread(runnable);
    }

    /**
     * Runs on the calling thread. Listeners receive the same state object the task callback got.
     */
    public synchronized void dispatchSuccess(AudioRequestState bookState) {
        Iterator<FeeActionListener<AudioRequestState>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            FeeActionListener<AudioRequestState> listener = iterator.next();
            listener.onActionSuccess(bookState);
        }
    }

    private synchronized void dispatchFailed(AudioRequestState bookState) {
        Iterator<FeeActionListener<AudioRequestState>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            FeeActionListener<AudioRequestState> listener = iterator.next();
            listener.onActionFailed(bookState);
        }
    }

    private synchronized void dispatchCancel(AudioRequestState bookState) {
        Iterator<FeeActionListener<AudioRequestState>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            FeeActionListener<AudioRequestState> listener = iterator.next();
            listener.onActionCancel(bookState);
        }
    }

    public static ClubFeeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Single-chapter form: not immediate, priority -1.
     */
    public void enqueueTask(int bookId, int albumId, int chapterId, String source, int type, int lastChapterId, FeeActionListener<AudioRequestState> callback, boolean switchToPlayer) {
        ArrayList<Integer> chapterIds = new ArrayList<>();
        chapterIds.add(chapterId);
        enqueueTask(bookId, albumId, chapterIds, source, type, false, -1, lastChapterId, callback, switchToPlayer);
    }

    /**
     * Single-chapter form with switchToPlayer false, via the eight-argument overload.
     */
    public void enqueueTask(int bookId, int albumId, int chapterId, String source, int type, int lastChapterId, FeeActionListener<AudioRequestState> callback) {
        ArrayList<Integer> chapterIds = new ArrayList<>();
        chapterIds.add(chapterId);
        enqueueTask(bookId, albumId, chapterIds, source, type, false, lastChapterId, callback);
    }

    /**
     * Passes priority -1 and switchToPlayer false; lastChapterId becomes lastId.
     */
    public void enqueueTask(final int bookId, final int albumId, ArrayList<Integer> chapterIds, String source, int type, boolean immediate, int lastChapterId, FeeActionListener<AudioRequestState> callback) {
        enqueueTask(bookId, albumId, chapterIds, source, type, immediate, -1, lastChapterId, callback, false);
    }

    public void enqueueTask(final int bookId, final int albumId, ArrayList<Integer> chapterIds, String source, int type, boolean immediate, int priority, int lastId, FeeActionListener<AudioRequestState> callback, boolean switchToPlayer) {
        final FeeTask task = new FeeTask(bookId, immediate, albumId, chapterIds, source, type, callback);
        // 移除播放类型的任务
        cancelTasksOfType(type);
        task.immediate = immediate;
        task.priority = priority;
        task.switchToPlayer = switchToPlayer;
        // The newest task becomes current, so an earlier non-download task's result is removed but
        // not delivered.
        currentKey = task.key;
        // Removing first moves the key to the end of the insertion order. The new object also
        // carries a fresh createdTime.
        tasks.remove(currentKey);// 如果已经存在， 从新计算时间
        tasks.put(task.key, task);
        // Before playing with type PLAY_1, a positive lastId queues a cache task for that chapter
        // if it is not stored locally.
        if (task.type == FeeTask.TYPE_PLAY_1 && lastId > 0) {
            addPendingIfMissing(bookId, albumId, lastId, source);
        }
        startNextTask();
    }

    /**
     * 章节未缓存时添加缓存任务
     *
     * @param bookId
     * @param albumId
     * @param chapterId
     * @param source
     */
    public void addPendingIfMissing(int bookId, int albumId, int chapterId, String source) {
        // Drops all earlier cache tasks first, even when this chapter turns out to be stored
        // already.
        removeCacheTasks();
        if (chapterId > 0) {
            // The chapter counts as stored only when an asset exists and reports isValid.
            AlbumAssetBean asset = DownloadTaskMigrator.getInstance().getFileManager(bookId).loadAsset(albumId, chapterId);
            if (asset == null || !asset.isValid()) {
                ArrayList<Integer> chapterIds = new ArrayList<>();
                chapterIds.add(chapterId);
                // A not-immediate task without a callback. Example: album 12, chapter 34 gives key
                // "12_34_cache". Its results are dropped by isTaskActive unless currentKey is a
                // download or batch key.
                FeeTask feeTask = new FeeTask(bookId, false, albumId, chapterIds, source, FeeTask.TYPE_CACHE, null);
                if (!tasks.containsKey(feeTask.key)) {
                    tasks.put(feeTask.key, feeTask);
                }
            }
        }
    }

    /**
     * Starts at most one task per call, looking only at the head of the sorted list. Example: a
     * PLAY_1 task (type 1) and a cache task (type 4) are queued, so the play task heads. If it is
     * already running and not immediate, nothing starts, and the cache task waits until the play
     * task's result removes it. An immediate head is posted again even while running.
     */
    private void startNextTask() {
        ArrayList<FeeTask> list = new ArrayList<>(tasks.values());
        Collections.sort(list, new FeeTaskComparator());
        Iterator<FeeTask> iterator = list.iterator();
        if (iterator.hasNext()) {
            FeeTask task = iterator.next();
            if (task == null) {
                return;
            }
            if (task.state == 1 && !task.immediate) {
                return;
            }
            LOG.D(TAG, "start:" + task.key);
            // State 1 marks the task as posted. It is not reset, and a task leaves the queue only
            // by removal.
            task.state = 1;
            taskRunner = new FeeQueryTask(task);
            workerHandler.post(taskRunner);
        }
    }

    /**
     * Form without local saving: cacheAsset false and status 0.
     */
    public void onFeeSuccess(final String key, final String mediaUrl, final String status, final String source, final boolean b, final Runnable callback, final int quality) {
        onFeeSuccess(key, mediaUrl, status, source, b, callback, false, 0, quality);
    }

    /**
     * Called with the finished task's key. All work after the log runs on the main thread.
     */
    public void onFeeSuccess(final String key, final String mediaUrl, final String status, final String source, final boolean b, final Runnable callback, final boolean cacheAsset, final int cacheQuality, final int quality) {
        LOG.D(TAG, "onSuccess:" + key);
        PlayEntryKeys.getDownloadSize("onFeeSuccess");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing and starting the next task come before the activity check, so the queue
                // moves on even when the result is ignored.
                FeeTask task = removeTask(key);
                startNextTask();
                if (!isTaskActive(task)) {
                    return;
                }
                if (task != null && task.callback != null) {
                    AudioRequestState bookState = new AudioRequestState();
                    // bookState.bookId carries the task's albumId and errorCode carries the task's
                    // bookId. Receivers read these fields in that mapping.
                    bookState.bookId = task.albumId;
                    bookState.chapterIds = task.chapterIds;
                    bookState.errorCode = task.bookId;
                    bookState.mediaUrl = mediaUrl;
                    bookState.token = status;
                    bookState.buy = b;
                    bookState.type = source;
                    // 是否保存本地
                    bookState.cacheAsset = cacheAsset;
                    bookState.status = cacheQuality;
                    bookState.quality = quality;
                    task.callback.onActionSuccess(bookState);
                    // Callbacks that extend FeeListenerAdapter skip the player's
                    // handleBookRequest.
                    if (!(task.callback instanceof FeeListenerAdapter)) {
                        VoicePlayer.getInstance().handleBookRequest(bookState.bookId);
                    }
                    dispatchSuccess(bookState);
                    if (callback != null) {
                        callback.run();
                    }
                    // Stores true under the album id as a string in a private preference file.
                    // commit writes synchronously on the main thread.
                    SharedPreferences.Editor edit = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.bookstore.SP", Context.MODE_PRIVATE).edit();
                    edit.putBoolean(String.valueOf(bookState.bookId), true);
                    edit.commit();
                }
            }
        });
    }

    public void onFeeFailure(final String key, final Exception e) {
        LOG.D(TAG, "onFail:" + key);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same order as onFeeSuccess. The failure state carries the exception and no media
                // data.
                FeeTask task = removeTask(key);
                startNextTask();
                if (!isTaskActive(task)) {
                    return;
                }
                if (task != null && task.callback != null) {
                    AudioRequestState bookState = new AudioRequestState();
                    bookState.bookId = task.albumId;
                    bookState.chapterIds = task.chapterIds;
                    bookState.errorCode = task.bookId;
                    bookState.error = e;
                    if (task.callback != null) {
                        task.callback.onActionFailed(bookState);
                        dispatchFailed(bookState);
                    }
                }
            }
        });
    }

    public void onFeeCancel(final String key) {
        LOG.D(TAG, "onCancel:" + key);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The whole group of matching tasks is dropped as well; any exception there is
                // swallowed so the next task still starts.
                FeeTask task = removeTask(key);
                try {
                    cancelTaskGroup(task);
                } catch (Exception e) {
                }
                startNextTask();
                if (!isTaskActive(task)) {
                    return;
                }
                if (task != null && task.callback != null) {
                    AudioRequestState bookState = new AudioRequestState();
                    try {
                        // The third key part is the type name: "12_34_down" sets download true. A
                        // TYPE_OTHER key such as "12_34_" splits into two parts, so array[2]
                        // throws after the ids are set, and download stays false.
                        final String[] array = key.split("_");
                        bookState.bookId = task.albumId;
                        bookState.errorCode = task.bookId;
                        bookState.chapterIds = task.chapterIds;
                        bookState.download = "down".equals(array[2]);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    // Called even when the try block stopped early.
                    task.callback.onActionCancel(bookState);
                    dispatchCancel(bookState);
                }
            }
        });
    }

    public void resolveTask(FeeTask task) {
        // Replays with the normal login animation.
        resolveTask(task, false);
    }

    /**
     * Posted to the main thread; sends the user to login for a task and re-queues it on success.
     */
    public void resolveTask(final FeeTask task, final boolean loginWithoutAnim) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An inactive task is removed, along with every cache task when it is one, and no
                // callback runs.
                if (!isTaskActive(task)) {
                    removeTask(task.key);
                    if (task.type == FeeTask.TYPE_CACHE) {
                        removeCacheTasks();
                    }
                    return;
                }

                if (task.type == FeeTask.TYPE_PLAY_3) {
                    PluginRely.showToast(R.string.str_voice_need_pay);
                    if (task.switchToPlayer) {
                        VoicePlayer.getInstance().playGuide(4, true);
                    }
                }

                // If the resume state does not fit, the request is saved as jumpLogin and the task
                // cancelled, unless the login or fee page is on top. In that case the task stays
                // queued with no callback.
                if (isTaskMismatch(task)) {
                    if (!(APP.getCurrActivity() instanceof LoginActivity) && !(APP.getCurrActivity() instanceof ActivityFee)) {
                        jumpParams = new Bundle();
                        jumpParams.putString("function", "jumpLogin");
                        jumpParams.putString("key", task.key);
                        jumpParams.putBoolean("needPlayerReusme", task.type == FeeTask.TYPE_PLAY_4);
                        jumpParams.putInt("chapterId", task.getChapterId());
                        getInstance().onFeeCancel(task.key);
                    }
                    return;
                }

                final Activity activity = APP.getCurrActivity();
                LoginLauncher.loginForResult(activity, 0, new LoginLauncher.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // 重新登录成功 再次添加任务
                            if (!task.immediate) {
                                getInstance().enqueueTask(task.bookId, task.albumId, task.chapterIds, task.source, task.type, task.immediate, 0,
                                        task.callback);
                            } else {
                                getInstance().onFeeCancel(task.key);
                            }
                        } else {
                            getInstance().onFeeCancel(task.key);
                        }
                    }
                });
                // Set when restoreResume replays the jump.
                if (loginWithoutAnim) {
                    Util.overridePendingTransition(activity, 0, 0);
                }
            }
        });
    }

    public void showBuyDialog(final FeeTask task, final String mFeeUrl, final String feeInfo) {
        // Choice 11 opens the fee page with plain startActivity, not for a result. Choice 1 and
        // any other choice cancel the task.
        APP.showDialog("", "本期内容需要购买才可以查看哦", R.array.alert_drm_fail_btn, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object miniReaderPopupWindow) {
                if (which == 1) {
                    getInstance().onFeeCancel(task.key);
                } else if (which == 11) {
                    Activity act = APP.getCurrActivity();
                    Intent intent = new Intent(act, ActivityFee.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("feeKey", task.key);
                    bundle.putString("feeInfo", feeInfo);
                    bundle.putString("feeUrl", mFeeUrl);
                    intent.putExtras(bundle);
                    act.startActivity(intent);
                    Util.overridePendingTransition(act, R.anim.slide_in_bottom_500, 0);
                } else {
                    getInstance().onFeeCancel(task.key);
                }
            }
        }, null);
    }

    public void jumpToOrder(FeeTask task, String orderURL, String feeInfo) {
        // Opens the fee page with the slide-in animation.
        jumpToFeePage(task, orderURL, feeInfo, false);
    }

    /**
     * Posted to the main thread. When b is true, the fee page opens with no transition;
     * restoreResume passes true.
     */
    public void jumpToFeePage(final FeeTask task, final String mFeeUrl, final String feeInfo, final boolean b) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With the login page on top, even an inactive task goes on to the payment step.
                if (!isTaskActive(task) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    removeTask(task.key);
                    if (task.type == FeeTask.TYPE_CACHE) {
                        removeCacheTasks();
                    }
                    APP.hideProgressDialog();
                    return;
                }

                if (task.type == FeeTask.TYPE_PLAY_3) {
                    PluginRely.showToast(R.string.str_voice_need_pay);
                    if (task.switchToPlayer) {
                        VoicePlayer.getInstance().playGuide(4, true);
                    }
                }

                PlayEntryKeys.getDownloadSize("jumpOrder");
                // On a resume mismatch, the jump is saved and the task cancelled only when the fee
                // page is on top or jumps are disabled. Otherwise the method returns and leaves
                // the task queued.
                if (isTaskMismatch(task) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    if (APP.getCurrActivity() instanceof ActivityFee || !jumpEnabled) {
                        jumpParams = new Bundle();
                        jumpParams.putString("function", "jumpOrder");
                        jumpParams.putString("key", task.key);
                        jumpParams.putString("orderURL", mFeeUrl);
                        jumpParams.putString("feeInfo", feeInfo);
                        jumpParams.putBoolean("needPlayerReusme", task.type == FeeTask.TYPE_PLAY_4);
                        jumpParams.putInt("chapterId", task.getChapterId());
                        getInstance().onFeeCancel(task.key);
                    }
                    return;
                }
                // TYPE_OPEN tasks get a confirm dialog first. Every other type opens the fee page
                // for a result.
                if (task.type == FeeTask.TYPE_OPEN) {
                    showBuyDialog(task, mFeeUrl, feeInfo);
                } else {
                    Activity act = APP.getCurrActivity();
                    Intent intent = new Intent(act, ActivityFee.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("feeKey", task.key);
                    bundle.putString("feeInfo", feeInfo);
                    bundle.putString("feeUrl", mFeeUrl);
                    intent.putExtras(bundle);
                    act.startActivityForResult(intent, 12291);
                    if (b) {
                        Util.overridePendingTransition(act, 0, 0);
                    } else {
                        Util.overridePendingTransition(act, R.anim.slide_in_bottom_500, 0);
                    }
                }
            }
        });
    }

    private void removeCacheTasks() {
        // Removes through the values iterator, so entries leave the map with no callbacks.
        Iterator<FeeTask> iterator = tasks.values().iterator();
        while (iterator.hasNext()) {
            FeeTask task = iterator.next();
            if (task.type == FeeTask.TYPE_CACHE) {
                iterator.remove();
            }
        }
    }

    /**
     * Example: active, resumeAlbumId 12, resumeChapterId 34, needResume false. A PLAY_1 task with
     * album 12 and bookId 34 is a mismatch, while a TYPE_BUY task with the same ids is not. Since
     * && binds tighter than ||, the last clause reads (play type 1, 4 or 3) && !needResume.
     */
    private boolean isTaskMismatch(FeeTask task) {
        return !active
                || task.albumId != this.resumeAlbumId
                || task.bookId != this.resumeChapterId
                || (task.type == FeeTask.TYPE_PLAY_1 || task.type == FeeTask.TYPE_PLAY_4 || task.type == FeeTask.TYPE_PLAY_3) && !needResume;
    }

    /**
     * 清除需要恢复的参数
     */
    public void clearResumeState() {
        // The ids are kept, but with active false every task mismatches and isResumeFor returns
        // false.
        active = false;
        needResume = false;
    }

    public boolean isResumeFor(int albumId) {
        return active && needResume && albumId == resumeAlbumId;
    }

    /**
     * 保存需要恢复的参数
     *
     * @param albumId
     * @param chapterId
     * @param lastId
     * @param resume
     */
    public void restoreResume(int albumId, int chapterId, int lastId, boolean resume) {
        // Stores the resume state, then replays a saved jump only when three things hold: the
        // saved key's album part equals albumId, chapterId equals the saved chapterId, and resume
        // is true if the jump needed the player resumed. resumeChapterId takes lastId, while
        // chapterId is used only for this match.
        active = true;
        resumeAlbumId = albumId;
        resumeChapterId = lastId;
        needResume = resume;
        if (jumpParams == null) {
            return;
        }
        final String function = jumpParams.getString("function");
        final String key = jumpParams.getString("key");
        final boolean needPlayerReusme = jumpParams.getBoolean("needPlayerReusme");
        final int lastChapterId = jumpParams.getInt("chapterId");
        // 和上次key不匹配关闭
        if (!matchesAlbum(key, albumId)
                || needPlayerReusme && needPlayerReusme && !resume
                || chapterId != lastChapterId
        ) {
            // On a mismatch, jumpParams is kept for a later call.
            return;
        }
        // Making the saved key current lets isTaskActive accept the replayed task.
        currentKey = key;
        final FeeTask task = tasks.get(key);
        if (task != null) {
            if ("jumpOrder".equals(function)) {
                jumpToFeePage(task, jumpParams.getString("orderURL"), jumpParams.getString("feeInfo"), true);
            } else if ("jumpLogin".equals(function)) {
                resolveTask(task, true);
            }
        }
        // Cleared after every matching call, even when no task was stored under the key.
        jumpParams = null;
    }

    public void clearPendingBundle() {
        jumpParams = null;
    }

    /**
     * Removes the task and every queued task of the same type. For TYPE_DOWN, only tasks of the
     * same album are removed. Example: cancelling album 12's download drops album 12's other
     * downloads but keeps album 13's.
     */
    private void cancelTaskGroup(FeeTask task) {
        if (task == null) {
            return;
        }
        tasks.remove(task.key);
        Iterator<FeeTask> iterator = tasks.values().iterator();
        while (iterator.hasNext()) {
            FeeTask otherTask = iterator.next();
            if (task.type == otherTask.type && (task.type != FeeTask.TYPE_DOWN || task.albumId == otherTask.albumId)) {
                iterator.remove();
                if (otherTask.callback != null) {
                    AudioRequestState bookState = new AudioRequestState();
                    bookState.bookId = otherTask.albumId;
                    bookState.chapterIds = otherTask.chapterIds;
                    // Only download tasks hear about the cancel. Other removed tasks get no
                    // callback.
                    if (otherTask.type == FeeTask.TYPE_DOWN) {
                        otherTask.callback.onActionCancel(bookState);
                    }
                }
            }
        }
    }

    private FeeTask removeTask(String key) {
        // An empty key returns null without touching the map.
        return StringUtil.isEmpty(key) ? null : tasks.remove(key);
    }

    public void setPlayingKey(int albumId, int chapterId) {
        // Builds the single-chapter play key: album 12, chapter 34 gives "12_34_play". An
        // immediate play task's key never matches it.
        currentKey = albumId + "_" + chapterId + "_" + FeeTask.KEY_PLAY;
    }

    private boolean isTaskActive(FeeTask task) {
        if (task == null) {
            return false;
        }
        // While a download or batch key is current, every task passes, cache tasks included.
        if (task.type == FeeTask.TYPE_DOWN || currentKey.contains("_" + FeeTask.KEY_DOWN) || currentKey.contains("batch")) {
            return true;
        } else if (task.type == FeeTask.TYPE_PLAY_4) {
            // PLAY_4 tasks are judged by the resume state, not by currentKey.
            return task.albumId == this.resumeAlbumId
                    && task.bookId == this.resumeChapterId
                    && needResume;
        } else {
            // Otherwise only the current key passes, and cache tasks never do.
            return task.type != FeeTask.TYPE_CACHE && isCurrentKey(task.key);
        }
    }

    private boolean isCurrentKey(String key) {
        // LOCK guards only the reads in this method and matchesAlbum.
        synchronized (LOCK) {
            return key.equals(currentKey);
        }
    }

    private boolean matchesAlbum(String key, int albumId) {
        synchronized (LOCK) {
            try {
                // "12_34_play" with albumId 12 compares "12" with "12" and returns true. A null
                // key throws here, is logged, and the method returns false.
                return key.split("_")[0].equals(albumId + "");
            } catch (Exception e) {
                LOG.e(e);
            }
            return false;
        }
    }

    private void cancelTasksOfType(int type) {
        // Only play types 1, 2, 3 and 4 trigger this, and only those are removed. PLAY_5 neither
        // triggers nor is removed.
        if (FeeTask.isPlayType(type)) {
            Iterator<String> iterator = tasks.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (FeeTask.isPlayType(tasks.get(key).type)) {
                    iterator.remove();
                }
            }
        }
    }
}
