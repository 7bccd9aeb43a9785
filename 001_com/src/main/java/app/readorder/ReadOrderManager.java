/*
 * Tracks SerializedEpubTask downloads by taskKey: one front task, a map of queued background
 * tasks, and a map of background tasks that have been started. Most public methods validate on the
 * caller's thread and then hand the change to an Internal method through
 * IreaderApplication.runOnUiThread, so the maps and frontTask are changed there. removeTask,
 * hasTask, getTask and start act on the caller's thread. Starting a front task pauses running
 * background tasks, and an observer on the front task clears it and resumes background work when
 * it notifies. Background tasks leave both maps when they are cancelled, removed, or notify.
 */
package app.readorder;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.serializedEpub.EpubCacheHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;

import observer.Observable2;
import observer.Observer2;

/**
 * 下载管理类
 *
 */
public final class ReadOrderManager
{

    /**
     * Upper bound applied by setConcurrentLimit.
     */
    private static final int MAX_CONCURRENT = 5;
    /**
     * Starts at 1 and changes only through setConcurrentLimit, which keeps it between 1 and
     * MAX_CONCURRENT.
     */
    private int concurrentLimit = 1;
    /**
     * Every queued background task by taskKey, started or not. A started task stays here until its
     * completion observer, a cancel, or removeTask takes it out.
     */
    private ArrayMap<String, SerializedEpubTask> backgroundTasks = new ArrayMap<>();
    /**
     * Keys that startBackgroundTaskInternal has started. That method skips any key already here,
     * so it starts a key only once until the key is cleared.
     */
    private ArrayMap<String, SerializedEpubTask> runningBackgroundTasks = new ArrayMap<>();
    /**
     * At most one task, and null when there is none. A task is assigned only in
     * setFrontTaskInternal. It is cleared by its completion observer, by the cancelled branch of
     * startFrontTaskInternal, or when addBackgroundTaskInternal moves the same key to the
     * background.
     */
    private SerializedEpubTask frontTask;
    /**
     * Created lazily by getEpubCacheHelper.
     */
    private EpubCacheHelper epubCacheHelper;

    /**
     * Singleton pattern implementation 单例模式的实现
     *
     * 线程安全
     *
     */
    private static class SingletonHolder
    {
        /**
         * The holder class is initialised on the first getInstance call. JVM class initialisation
         * creates exactly one instance even under concurrent first calls.
         */
        private static final ReadOrderManager INSTANCE = new ReadOrderManager();
    }

    private ReadOrderManager()
    {
    }

    public static ReadOrderManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 提交前台任务,带监听器
     */
    public void submitFrontTaskWithListener(SerializedEpubTask frontTask, final Observer2 listener)
    {
        // Checked here as well as in setFrontTask, because startFrontTaskAsync has no key check
        // and would otherwise start whatever front task is already set. The listener is attached
        // later only if that task is idle or paused when the start runs.
        if (frontTask == null || StringUtil.isEmpty(frontTask.taskKey())) {
            return;
        }

        //设置前台任务
        setFrontTask(frontTask);

        //等任务执行完毕的时候，返回结果
        startFrontTaskAsync(listener);

    }

    /**
     * 提交前台任务
     */
    public void submitFrontTask(SerializedEpubTask frontTask)
    {
        // Same guard as above. With no listener, only the manager's own completion observer learns
        // when this task ends.
        if (frontTask == null || StringUtil.isEmpty(frontTask.taskKey())) {
            return;
        }

        //设置前台任务
        setFrontTask(frontTask);

        //启动任务
        startFrontTaskAsync(null);

    }

    /**
     * 启动异步前台任务(没有执行完毕)
     */
    public void startFrontTaskAsync(final Observer2 listener)
    {
        //执行操作
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Acts on whichever task is front when this runs, not on a task passed in. With no
                // front task it only logs, and the listener is dropped.
                startFrontTaskInternal(listener);
            }
        });

    }

    /**
     * 设置前台任务
     */
    public void setFrontTask(final SerializedEpubTask frontTask)
    {

        // Validated on the caller's thread. setFrontTaskInternal then runs on the UI thread and
        // does not check again.
        if (frontTask == null || StringUtil.isEmpty(frontTask.taskKey())) {
            return;
        }

        // Resubmitting the current front task's key keeps the existing task and its observers. The
        // passed instance is ignored.
        if (isFrontTask(frontTask)) {
            LOG.D("SERIALIZEDEPUB", "setFrontTask " + " hasFrontTask::" + frontTask.taskKey());
            return;
        }

        //设置前台任务(Inner)
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The front check above ran earlier on the caller's thread. If the key became
                // front in between, setFrontTaskInternal still replaces the old task with this
                // one.
                setFrontTaskInternal(frontTask);
            }
        });
    }

    /**
     * 取消前台任务(异步)
     */
    public void cancelFrontTask()
    {

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Reads frontTask when it runs, so it cancels whatever is front at that point.
                cancelFrontTaskInternal();
            }
        });

    }

    /**
     * 取消指定的任务
     */
    public void cancelTask(final String key)
    {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // A front-task key is routed to cancelFrontTask, which posts once more. Other keys
                // are finished at once if they are queued.
                cancelTaskInternal(key);
            }
        });
    }

    /**
     * 添加后台任务的同时，立即开始下载
     */
    public void submitBackgroundTask(SerializedEpubTask backgroundReadOrderTask)
    {
        // If the key is already queued, addBackgroundTask returns without queueing this instance,
        // yet the start below still runs and starts the queued task under that key. The start
        // looks the key up in backgroundTasks when it runs, so it finds nothing if the add has not
        // run first.
        if (backgroundReadOrderTask == null || StringUtil.isEmpty(backgroundReadOrderTask.taskKey())) {
            return;
        }

        //添加到后台任务组中
        addBackgroundTask(backgroundReadOrderTask);

        //启动后台任务
        startBackgroundTaskAsync(backgroundReadOrderTask.taskKey());

    }

    /**
     * Starts the task at once, outside the front and background queues, and tells the listener
     * when it ends.
     */
    public void start(SerializedEpubTask task, Observer2 listener)
    {
        // No key check and no map entry: hasTask, getTask and the cancel and pause methods never
        // see this task, and it starts on the caller's thread.
        if (task == null) {
            return;
        }
        if (listener != null) {
            task.addObserver(listener);
        }
        task.setRunning();
    }

    /**
     * Queues the task as background work with the listener, and starts it when it may run.
     */
    public void submit(SerializedEpubTask task, Observer2 listener)
    {
        if (task == null || StringUtil.isEmpty(task.taskKey())) {
            return;
        }
        // The listener goes on this instance even when the key is already queued. In that case the
        // queued instance under the key is the one started, not this one.
        if (listener != null) {
            task.addObserver(listener);
        }
        submitBackgroundTask(task);
    }

    /**
     * 添加任务到后台
     */
    public void addBackgroundTask(final SerializedEpubTask task)
    {
        if (task == null || StringUtil.isEmpty(task.taskKey())) {
            return;
        }

        //如果后台任务中已经存在，直接返回
        if (isInBackgroundQueue(task)) {
            return;
        }

        //主线程中添加后台任务
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                addBackgroundTaskInternal(task);

            }
        });
    }

    /**
     * 移除任务
     */
    public void removeTask(SerializedEpubTask task)
    {
        if (task == null || StringUtil.isEmpty(task.taskKey())) {
            return;
        }

        // This runs directly on the caller's thread. It leaves frontTask untouched, even when the
        // key matches it.
        task.deleteObservers();
        // Neither setFinished nor a pause is called, so the task's own state is left as it was. It
        // is only no longer tracked.
        runningBackgroundTasks.remove(task.taskKey());
        backgroundTasks.remove(task.taskKey());
    }

    /**
     * 指定任务是否存在
     */
    public boolean hasTask(String key)
    {
        if (StringUtil.isEmpty(key)) {
            return false;
        }

        // The front task is checked before the background queue. A running background task is also
        // found here, because it stays in backgroundTasks until it finishes.
        if (frontTask != null && frontTask.taskKey().equals(key)) {
            return true;
        }

        return backgroundTasks != null && backgroundTasks.containsKey(key);

    }

    /**
     * 获取任务
     */
    public SerializedEpubTask getTask(String key)
    {
        if (!StringUtil.isEmpty(key)) {
            // When one key is both front and queued, the front instance is returned.
            if (frontTask != null && frontTask.taskKey().equals(key)) {
                return frontTask;
            } else if (backgroundTasks != null) {
                return backgroundTasks.get(key);
            }
        }

        return null;
    }

    /**
     * 获得任务的执行状态
     */
    public int getTaskState(String key)
    {
        SerializedEpubTask task = getTask(key);

        // -1 means no task with this key exists. Otherwise the value is the task's state code (0
        // to 3).
        return task != null ? task.getState() : -1;

    }

    /**
     * 是否包含key所指定的前台任务
     */
    private boolean isFrontTask(SerializedEpubTask task)
    {
        // This throws rather than returning false. Public callers filter null and empty keys
        // before reaching it.
        if (task == null || task.taskKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }

        String key = task.taskKey();

        boolean bool = frontTask != null && key.equals(frontTask.taskKey());

        return bool;

    }

    /**
     * 后台任务队列中是否包含key所指定的任务
     */
    private boolean isInBackgroundQueue(SerializedEpubTask task)
    {
        if (task == null || task.taskKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }

        String key = task.taskKey();

        // Only backgroundTasks is checked. Started tasks stay in it, so a running key also counts
        // as queued.
        return backgroundTasks.containsKey(key);

    }

    /**
     * 启动后台任务(没有执行完毕)
     */
    private void startBackgroundTaskAsync(final String key)
    {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // The front task's state is read when this runs, not when it was posted.
                startBackgroundTaskInternal(key);
            }
        });
    }

    /**
     * 暂停所有后台任务(异步)
     */
    private void pauseAllBackgroundTasksAsync()
    {

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Only tasks in state 1 at the moment this runs are paused. Tasks started later
                // are not affected.
                pauseAllBackgroundTasksInternal();
            }
        });
    }

    /**
     * 恢复所有暂停后台任务(异步)
     */
    private void resumeAllBackgroundTasksAsync()
    {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Called only from the front task's completion observer after frontTask has been
                // cleared, so startBackgroundTaskInternal's front check no longer blocks later
                // starts.
                resumeAllBackgroundTasksInternal();
            }
        });
    }

    /**
     * 设置前台任务
     */
    private void setFrontTaskInternal(final SerializedEpubTask task)
    {
        if (runningBackgroundTasks.containsKey(task.taskKey())) {
            // The background copy is cancelled before this task becomes the front task, so the
            // same key is never downloading in both places at once. The cancel runs right here,
            // before frontTask is replaced below.
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mHasExcuteBackgroundReadOrderTasks containsKey::" + task.taskKey());

            //先取消后台的下载
            cancelTaskInternal(task.taskKey());
        } else if (backgroundTasks.containsKey(task.taskKey())) {
            // Queued but not started: it is only dropped from the queue, without setFinished,
            // because the same key continues as the front task.
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mBackgroundReadOrderTasks containsKey::" + task.taskKey());

            //取消后台任务与前台任务指向同一本书的情况
            backgroundTasks.remove(task.taskKey());
        }

        // The old front task's observers are removed before setFinished. This keeps its completion
        // observer from firing, clearing frontTask, or resuming background work while the new task
        // is installed. The old task's listeners are not told either.
        if (frontTask != null) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mfrontReadOrderTask != null ");

            //如果不相同，先删除前一章
            frontTask.deleteObservers();//删除已存在的观察者
            frontTask.setFinished();
            frontTask = null;
        }
        // The new task is not started here; startFrontTaskInternal does that.
        frontTask = task;

        //把观察者放入观察这队列中
        frontTask.addObserverLast(new Observer2() {

            @Override
            public void update(Observable2 observable, boolean mIsCanceled, Object data)
            {
                // The identity check makes a late notification from a task that has since been
                // replaced do nothing. Otherwise it would clear the new front task and resume
                // background work under it.
                if (frontTask != null && frontTask == observable) {
                    frontTask.deleteObservers();
                    frontTask = null;
                    resumeAllBackgroundTasksAsync();
                }

            }
        });

    }

    /**
     * 启动任务
     */
    private void startFrontTaskInternal(final Observer2 listener)
    {
        if (frontTask != null) {
            // State codes used throughout: 0 idle, 1 running, 2 paused, 3 canceled. Running
            // background tasks are paused before the front task resumes or starts. The completion
            // observer resumes them later.
            if (frontTask.getState() == 2) {//任务暂停了
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal PAUSED ");
                pauseAllBackgroundTasksAsync();//暂停后台其它任务
                if (listener != null) {
                    frontTask.addObserver(listener);
                }
                frontTask.resume();

            } else if (frontTask.getState() == 0) {//任务空闲未执行
                LOG.D("SERIALIZEDEPUB", "startFrontTaskInternal IDLE ");
                pauseAllBackgroundTasksAsync();//暂停其它后台任务
                if (listener != null) {
                    frontTask.addObserver(listener);
                }
                frontTask.setRunning();//开始下载
            } else if (frontTask.getState() == 3) {//任务已取消
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal CANCELED ");
                // frontTask is cleared directly here, not through the completion observer, so
                // resumeAllBackgroundTasksAsync is not called on this path.
                APP.hideProgressDialog();
                frontTask.deleteObservers();
                frontTask = null;
            } else if (frontTask.getState() == 1) {//任务正在执行
                // A running task is left alone and the listener is not attached, so that caller is
                // not told when it ends.
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal RUNNING:: " + frontTask.taskKey());
            }
        } else {
            LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal mfrontReadOrderTask == null ");
        }
    }

    /**
     * 取消前台任务
     */
    private void cancelFrontTaskInternal()
    {
        // A front task already in state 3 is not cancelled again; the call only logs.
        if (frontTask != null && frontTask.getState() != 3) {
            LOG.D("SERIALIZEDEPUB", "cancelFrontTaskInternal");
            frontTask.setFinished();
            // frontTask is checked again after setFinished, because the completion observer
            // registered in setFrontTaskInternal sets it to null whenever the task notifies.
            if (frontTask != null) {
                // notifySuccess runs the observers, among them the completion observer, which
                // clears frontTask and resumes background work. Listeners therefore receive this
                // cancel through the success notification.
                frontTask.setChanged();
                frontTask.notifySuccess();
            }
            APP.sendEmptyMessage(920004);
        } else {
            LOG.E("SERIALIZEDEPUB", "cancelFrontTaskInternal  fail");
        }
    }

    /**
     * 取消指定的任务
     */
    private void cancelTaskInternal(String key)
    {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        // A matching front key is handed to cancelFrontTask, which posts again instead of
        // cancelling here.
        if (frontTask != null && frontTask.taskKey().equals(key)) {
            LOG.D("SERIALIZEDEPUB", "cancelTaskInternal cancelFrontTask");

            //取消主线程任务
            cancelFrontTask();

        } else if (backgroundTasks != null && backgroundTasks.containsKey(key)) {
            // Only tasks not already canceled (state 3) are finished and removed. Observers are
            // removed first, so finishing notifies nobody.
            SerializedEpubTask task = backgroundTasks.get(key);
            if (task != null && task.getState() != 3) {
                LOG.D("SERIALIZEDEPUB", "cancelTaskInternal cancelBackgroundTask");
                task.deleteObservers();
                task.setFinished();
                backgroundTasks.remove(key);
                // Removing the key from runningBackgroundTasks lets startBackgroundTaskInternal
                // start it again if it is queued anew.
                runningBackgroundTasks.remove(key);
            }
        }
    }

    /**
     * 添加任务到后台
     *
     * @param task 后台任务
     */
    private void addBackgroundTaskInternal(final SerializedEpubTask task)
    {
        if (task == null || task.taskKey() == null) {
            return;
        }

        //如果即是前台任务，又是后台任务，暂停该任务
        if (frontTask != null
            && frontTask.taskKey().equals(task.taskKey())) {

            LOG.E("SERIALIZEDEPUB", "addBackgroundTaskInternal equals frontReadOrderTask");

            // Only the passed task is paused. If it is a different instance from frontTask, the
            // old front task is neither paused nor finished and keeps its observers. With
            // frontTask now null, the completion observer from setFrontTaskInternal ignores its
            // later notifications, and background work is not resumed here.
            task.setPaused();
            frontTask = null;
        }

        //如果后台任务不包含该任务，添加到队列中
        if (!backgroundTasks.containsKey(task.taskKey())) {
            // A key is queued only when neither map holds it, so a key still tracked as running is
            // not queued twice.
            if (!runningBackgroundTasks.containsKey(task.taskKey())) {
                LOG.D("SERIALIZEDEPUB", "addBackgroundTaskInternal");
                backgroundTasks.put(task.taskKey(), task);
            }
        }
    }

    /**
     * 启动后台任务(没有执行完毕)
     */
    private void startBackgroundTaskInternal(final String key)
    {
        // Background work is refused while the front task is running (state 1). The caller gets no
        // retry.
        if ((frontTask != null && frontTask.getState() == 1) || StringUtil.isEmpty(key)) {
            LOG.E("SERIALIZEDEPUB", "startBackgroundTaskInternal fail");
            return;
        }

        // A key already tracked as running is ignored without logging.
        if (!runningBackgroundTasks.containsKey(key)) {
            final SerializedEpubTask task = backgroundTasks.get(key);
            // The task is recorded as running before it starts, and its completion observer
            // removes it from both maps. A task with state 1 is never started twice.
            if (task != null && task.getState() != 1) {
                runningBackgroundTasks.put(key, task);
                task.addObserverLast(new Observer2() {
                    @Override
                    public void update(Observable2 observable, boolean data, Object newData)
                    {
                        if (task != null && task == observable) {
                            task.deleteObservers();
                            runningBackgroundTasks.remove(key);
                            backgroundTasks.remove(key);
                        }
                    }
                });
                LOG.D("SERIALIZEDEPUB", "startBackgroundTaskInternal");
                task.setRunning();
            } else {
                LOG.E("SERIALIZEDEPUB", "startBackgroundTaskInternal fail");
            }
        }
    }

    /**
     * 暂停所有后台任务
     */
    private void pauseAllBackgroundTasksInternal()
    {
        if (backgroundTasks != null) {
            LOG.D("SERIALIZEDEPUB", "pauseAllBackgroundTaskInternal");

            //Background queue is running,then pause
            ArrayList<SerializedEpubTask> stateRunningItems = null;
            // Running tasks are collected first and paused afterwards, so backgroundTasks is not
            // changed while its values are being iterated.
            for (SerializedEpubTask SerializedEpubTask : backgroundTasks.values()) {
                if (SerializedEpubTask != null && SerializedEpubTask.getState() == 1) {
                    if (stateRunningItems == null) {
                        stateRunningItems = new ArrayList<>();
                    }
                    stateRunningItems.add(SerializedEpubTask);
                }
            }
            if (stateRunningItems != null) {
                for (SerializedEpubTask task : stateRunningItems) {
                    // Paused tasks stay in both maps, and resumeAllBackgroundTasksInternal later
                    // finds them by state 2.
                    task.setPaused();
                }
            }
        }
    }

    /**
     * 恢复所有暂停后台任务
     */
    private void resumeAllBackgroundTasksInternal()
    {
        // Each queued task is handled by its state: paused ones are resumed, idle ones started,
        // and cancelled ones dropped. Running ones are left as they are.
        ArrayList<SerializedEpubTask> ccanceledArray = null;
        for (final SerializedEpubTask task : backgroundTasks.values()) {
            LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal");
            if (task != null) {
                int state = task.getState();
                if (state == 2) {
                    LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal PAUSED::" + task.taskKey());
                    // Each resume or start is posted to the main looper, so it runs only after
                    // this loop has finished iterating backgroundTasks. The observer attached
                    // there removes the task from both maps when it notifies.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run()
                        {
                            // A fresh observer is attached on every resume, alongside any left
                            // from startBackgroundTaskInternal. Each one removes the task from
                            // both maps when it notifies.
                            task.addObserverLast(new Observer2() {
                                @Override
                                public void update(Observable2 observable, boolean data, Object newData)
                                {
                                    // The observable is taken as the task without checking which
                                    // task it is. deleteObservers then detaches this observer and
                                    // any others on it.
                                    SerializedEpubTask task = (SerializedEpubTask) observable;
                                    task.deleteObservers();
                                    runningBackgroundTasks.remove(task.taskKey());
                                    backgroundTasks.remove(task.taskKey());
                                }
                            });
                            task.resume();//恢复后台任务

                        }
                    });
                } else if (state == 0) {
                    LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal IDLE::" + task.taskKey());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run()
                        {
                            task.addObserverLast(new Observer2() {
                                @Override
                                public void update(Observable2 observable, boolean data, Object newData)
                                {
                                    SerializedEpubTask task = (SerializedEpubTask) observable;
                                    task.deleteObservers();
                                    runningBackgroundTasks.remove(task.taskKey());
                                    backgroundTasks.remove(task.taskKey());
                                }
                            });
                            // This start does not put the key in runningBackgroundTasks, so a
                            // later startBackgroundTaskInternal call for it is stopped only by its
                            // state 1 check.
                            task.setRunning();
                        }
                    });
                } else if (state == 3) {
                    if (ccanceledArray == null) {
                        ccanceledArray = new ArrayList<>();
                    }
                    // Canceled tasks are only collected here. They are removed after the loop,
                    // because removing them inside it would modify the map being iterated.
                    ccanceledArray.add(task);//移除已取消的任务
                }
            }
        }

        if (ccanceledArray != null) {
            for (SerializedEpubTask canceledTask : ccanceledArray) {
                LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal CANCELED::" + canceledTask.taskKey());
                canceledTask.deleteObservers();
                runningBackgroundTasks.remove(canceledTask.taskKey());
                backgroundTasks.remove(canceledTask.taskKey());
            }
        }
    }

    /**
     * 设置最大下载任务个数
     */
    protected void setConcurrentLimit(int concurrentLimit)
    {
        // Zero or negative values leave the limit unchanged. Larger values are capped at
        // MAX_CONCURRENT: 8 gives 5, 3 stays 3.
        if (concurrentLimit <= 0) {
            return;
        }

        this.concurrentLimit = concurrentLimit;
        if (this.concurrentLimit > MAX_CONCURRENT) {
            this.concurrentLimit = MAX_CONCURRENT;
        }
    }

    /**
     * 获取最大下载任务个数
     */
    public int getConcurrentLimit()
    {
        return concurrentLimit;
    }

    public EpubCacheHelper getEpubCacheHelper()
    {
        // The helper is created on the first call and the same instance is reused afterwards.
        if (null == epubCacheHelper) {
            epubCacheHelper = new EpubCacheHelper();
        }
        return epubCacheHelper;
    }

    /**
     * 取消指定bookType的后台任务
     */
    public void cancelBackgroundTasksByType(final int bookType){
        // The front task is never touched here, even when its book id matches.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (backgroundTasks != null && backgroundTasks.size() > 0) {
                    ArrayList<SerializedEpubTask> ccanceledArray = null;
                    // Matches are collected before removal so the values view is not modified
                    // mid-iteration. Each match is detached, finished, and removed from both maps.
                    for (final SerializedEpubTask task : backgroundTasks.values()) {
                        // A task matches when getBookId() equals the bookType argument, whether it
                        // is idle, running or paused.
                        if (task.getBookId() == bookType) {
                            if (ccanceledArray == null) {
                                ccanceledArray = new ArrayList<>();
                            }
                            ccanceledArray.add(task);//收集待移除的任务
                        }
                    }
                    if (ccanceledArray != null) {
                        for (SerializedEpubTask canceledTask : ccanceledArray) {
                            LOG.D("SERIALIZEDEPUB", "cancelAllBackgroundTask CANCELED::" + canceledTask.taskKey());

                            canceledTask.deleteObservers();
                            canceledTask.setFinished();
                            runningBackgroundTasks.remove(canceledTask.taskKey());
                            backgroundTasks.remove(canceledTask.taskKey());
                        }
                    }
                }

            }
        });
    }


}
