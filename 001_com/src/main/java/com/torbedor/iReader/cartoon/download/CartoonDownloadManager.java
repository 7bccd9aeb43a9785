/*
 * Keeps one download queue per cartoon id in an insertion-ordered map and turns each request into
 * a numbered TaskMessage, which dispatchAction hands to that cartoon's queue. The queue is created
 * on first use. Actions 2, 7 and 17 are gated on the network: unless allowMobileDownload is set or
 * the net type is 3, confirmWifiThen shows a dialog on the application handler. The message is
 * dispatched again only after the user confirms. Queries such as counts, pending lists, state and
 * download info read the same map. Download tasks report back through the protected send methods,
 * which post a result to APP under a fixed message code.
 */
package com.torbedor.iReader.cartoon.download;

import android.content.DialogInterface;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 漫画图库下载管理类
 * 
 */
public class CartoonDownloadManager {
    /**
     * Insertion order keeps queues in the order their cartoons were first dispatched to. Most
     * methods lock both this manager and this map, in that order.
     */
    private final LinkedHashMap<String, DownloadQueue> tasks = new LinkedHashMap<String, DownloadQueue>();
    private static CartoonDownloadManager instance = null;
    /**
     * Static, so it is shared by every caller. It is set to true only when the user confirms the
     * dialog, and nothing here sets it back to false.
     */
    public static boolean allowMobileDownload = false;
    
    /**
     * Checks for null a second time under the class lock before creating the manager, so two
     * threads that both saw null do not each build one.
     */
    public static CartoonDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloadManager.class) {
                if (instance == null) {
                    instance = new CartoonDownloadManager();
                }
            }
        }
        return instance;
    }
    
    private CartoonDownloadManager() {
        
    }
    
    /**
     * Drops the queue from the map and stops it without sending it a message, so no network check
     * applies. A later dispatch for the same id creates a fresh queue.
     */
    public synchronized void removeTask(final String cartoonId) {
        synchronized (tasks) {
            DownloadQueue queue = tasks.remove(cartoonId);
            if (queue != null) {
                queue.stop();
            }
        }
    }
    
    /**
     * Only builds the task; nothing is queued until it is passed to addTasks. With a name and a
     * head URL the task fetches the chapter's head first, while createTaskWithUrl's task downloads
     * from its URL directly.
     */
    public synchronized CartoonDownloadTask createTask(final String cartoonId, final int paintId, final String name, final String url) {
        return new CartoonDownloadTask(cartoonId, paintId, name, url);
    }
    
    public synchronized CartoonDownloadTask createTaskWithUrl(final String cartoonId, final int paintId, final String url) {
        return new CartoonDownloadTask(cartoonId, paintId, url);
    }
    
    /**
     * Adds the tasks as waiting and starts the next waiting one.
     */
    public synchronized void addTasks(final String cartoonId, final ArrayList<CartoonDownloadTask> tasks) {
        // A null or empty id, or a null or empty list, is ignored, so no queue is created for it.
        if (cartoonId == null || cartoonId.equals("") || tasks == null || tasks.isEmpty()) {
            return;
        }
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = DownloadQueue.TaskMessage.ACTION_ADD_AND_WAIT;
        message.payload = tasks;
        dispatchAction(cartoonId, message);
    }

    /**
     * Unlike the two-argument form, this sends action 1 together with the given status, through
     * addPaints.
     */
    public synchronized void addTasks(final String cartoonId, final ArrayList<CartoonDownloadTask> tasks, final int status) {
        addPaints(cartoonId, tasks, status);
    }
    
    /**
     * Returns null, not an empty list, when the cartoon has no queue, so callers must check for
     * null.
     */
    public synchronized ArrayList<CartoonDownloadTask> getTasks(final String cartoonId) {
        synchronized (tasks) {
            // 拿到队列里的对象
            if(!tasks.containsKey(cartoonId)){
                return null;
            }
            DownloadQueue queue = tasks.get(cartoonId);
            return queue != null ? queue.getPendingTasks() : null;
        }
    }
    
    /**
     * Concatenates every queue's pending list in map order, then sorts the merged list with
     * CartoonUtils.sortDownloadList. With no queues it returns an empty list.
     */
    public synchronized ArrayList<CartoonDownloadTask> getAllTasks() {
        ArrayList<CartoonDownloadTask> result = new ArrayList<CartoonDownloadTask>();
        synchronized (tasks) {
            for (Map.Entry<String, DownloadQueue> entry : tasks.entrySet()) {
                DownloadQueue queue = entry.getValue();
                if (queue != null && queue.getPendingTasks() != null) {
                    result.addAll(queue.getPendingTasks());
                }
            }
        }
        CartoonUtils.sortDownloadList(result);
        return result;
    }
    
    /**
     * The badge count of one cartoon: its chapters downloading or waiting, as getTotalSize counts
     * them for all cartoons.
     */
    public synchronized int getDownloadedCount(final String cartoonId) {
        synchronized (tasks) {
            DownloadQueue queue = tasks.get(cartoonId);
            return queue == null ? 0 : queue.countDownloading() + queue.countWaiting();
        }
    }

    /**
     * Sums downloading plus waiting over queues whose pending list is non-null. For example, one
     * queue with 2 downloading and 3 waiting plus another with 0 and 1 gives 6.
     */
    public synchronized int getTotalSize() {
    	int count = 0;
        synchronized (tasks) {
            for (Map.Entry<String, DownloadQueue> entry : tasks.entrySet()) {
                DownloadQueue queue = entry.getValue();
                if (queue != null && queue.getPendingTasks() != null) {
                    count += queue.countDownloading() + queue.countWaiting();
                }
            }
        }
        return count;
    }
    
    public synchronized boolean hasPaint(final String cartoonId, final int paintId) {
        synchronized (tasks) {
            if(!tasks.containsKey(cartoonId)){
                return false;
            }
            DownloadQueue queue = tasks.get(cartoonId);
            return queue != null && queue.hasTask(paintId);
        }
    }
    
    /**
     * Action 8 carries the given list as its payload; the list is not checked for null here.
     */
    public synchronized void refreshTasks(final String cartoonId, ArrayList<CartoonDownloadTask> list) {
        // 拼消息，然后分发
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 8;
        message.payload = list;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Action 2 is network-gated. On a net type other than 3, with allowMobileDownload false, this
     * opens the confirm dialog instead of reaching the queue.
     */
    public synchronized void cancelTask(final String cartoonId) {
        // 拼消息，然后分发
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 2;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Action 3 is not gated and goes straight to the queue, creating a queue if the id has none.
     */
    public synchronized void pauseTask(final String cartoonId) {
        // 拼消息，然后分发
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 3;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Action 7 names one paint through taskId and is gated like action 2.
     */
    public synchronized void startPaint(final String cartoonId, final int paintId) {
        // 拼消息，然后分发
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 7;
        message.taskId = paintId;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Action 4 with the paint id is not gated.
     */
    public synchronized void deletePaint(final String cartoonId, final int paintId) {
        // 拼消息，然后分发
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 4;
        message.taskId = paintId;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Calls startNext on an existing queue directly, bypassing dispatchAction and its network
     * check. An unknown id is ignored rather than given a queue.
     */
    public synchronized void startTask(final String cartoonId) {
        synchronized (tasks) {
            // 拿到队列里的对象
            if(!tasks.containsKey(cartoonId)){
                return;
            }
            DownloadQueue queue = tasks.get(cartoonId);
            if (queue != null && queue.getPendingTasks() != null) {
                queue.startNext();
            }
        }
    }
    
    /**
     * Returns 0 for an unknown id; otherwise it returns whatever state the queue reports.
     */
    public synchronized int getTaskState(final String cartoonId) {
        synchronized (tasks) {
            if (tasks.containsKey(cartoonId)) {
                return tasks.get(cartoonId).getState();
            }
            return 0;
        }
    }
    
    /**
     * Returns null for an empty id or an unknown cartoon; otherwise it returns the queue's info
     * for that paint id.
     */
    public synchronized DOWNLOAD_INFO getDownloadInfo(String cartoonId,int paintId) {
    	if(cartoonId == null || cartoonId.equals("")){
    		return null;
    	}
        if(!tasks.containsKey(cartoonId)){
            return null;
        }
        DownloadQueue queue = tasks.get(cartoonId);
        return queue.getTaskInfo(paintId);
    }
    
    public synchronized void removeAll(final String cartoonId) {
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 5;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Action 9 marks the paint done, using the cartoon and paint ids that the result carries.
     */
    public synchronized void markPaintFinished(final CartoonDownloadResult result) {
        if (result == null) {
            return;
        }
        
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 9;
        message.taskId = result.mPaintId;
        dispatchAction(result.mCartoonId, message);
    }
    
    /**
     * Sends the same gated action 17 as retryCartoon, for the result's cartoon. The paint id is
     * not put in the message.
     */
    public synchronized void retryPaint(final CartoonDownloadResult result) {
        if (result == null) {
            return;
        }
        
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 17;
        dispatchAction(result.mCartoonId, message);
    }
    
    public synchronized void retryCartoon(final String cartoonId) {
        if (StringUtil.isEmpty(cartoonId)) {
            return;
        }
        
        DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
        message.action = 17;
        dispatchAction(cartoonId, message);
    }
    
    /**
     * Each send method posts a new CartoonDownloadResult holding the task's ids and its current
     * DOWNLOAD_INFO. CartoonDownloadTask calls these methods from its download callbacks.
     */
    protected void sendStartMessage(final CartoonDownloadTask task) {
        APP.sendMessage(910004, new CartoonDownloadResult(task.cartoonId, task.paintId, task.getDownloadInfo()));
    }
    
    protected void sendErrorMessage(final CartoonDownloadTask task) {
        APP.sendMessage(910006, new CartoonDownloadResult(task.cartoonId, task.paintId, task.getDownloadInfo()));
    }
    
    protected void sendProgressMessage(final CartoonDownloadTask task) {
        APP.sendMessage(910003, new CartoonDownloadResult(task.cartoonId, task.paintId, task.getDownloadInfo()));
    }
    
    protected void sendFinishMessage(final CartoonDownloadTask task) {
        APP.sendMessage(910005, new CartoonDownloadResult(task.cartoonId, task.paintId, task.getDownloadInfo()));
    }
    
    /**
     * This is the only path that sets message.status, so only the three-argument addTasks passes a
     * status to the queue.
     */
    private void addPaints(String cartoonId, ArrayList<CartoonDownloadTask> tasks, final int status) {
    	if(cartoonId == null || cartoonId.equals("")){
    		return ;
    	}
    	// 拼消息，然后分发
    	int len = tasks == null ? 0 : tasks.size();
    	if (len == 0) {
    	    return;
    	}
    	DownloadQueue.TaskMessage message = new DownloadQueue.TaskMessage();
    	message.action = 1;
    	message.payload = tasks;
    	message.status = status;
    	dispatchAction(cartoonId, message);
    }
    
    private void dispatchAction(final String cartoonId, final DownloadQueue.TaskMessage message) {
        if (message == null) {
            return;
        }
        // 流量过滤
        int op = message.action;
        // 在操作下载行为的时候检查网络
        if ((op == 2 || op == 7 || op == 17) && !allowMobileDownload) {
            // 检查网络环境，如果是WIFI则不需要拦截
            
            int netType = Device.getNetType();
            // A net type of -1 shows the failure toast but still falls through to the check below,
            // which then asks for confirmation.
            if (netType == -1) {
                APP.showToast(R.string.reminder_update_fail);
            }
            
            // The gated message is kept in the closure, and returning here means the queue sees it
            // only if the user confirms. By then allowMobileDownload is true, so the re-dispatch
            // passes this check instead of prompting again.
            if (netType != 3) {
                // 拦截操作，先请用户确认
                confirmWifiThen(new Runnable() {
                    
                    @Override
                    public void run() {
                        dispatchAction(cartoonId, message);
                    }
                });
                return;
            }
        }
        // The first message for an id creates its queue, whatever the action is. For example,
        // pauseTask for an unseen id leaves a new queue in the map.
        synchronized (tasks) {
            // 拿到队列里的对象
            if(!tasks.containsKey(cartoonId)){
                DownloadQueue queue = new DownloadQueue(cartoonId);
                tasks.put(cartoonId, queue);
            }
            DownloadQueue queue = tasks.get(cartoonId);
            if (queue != null) {
                queue.handleMessage(message);
            }
        }
    }
    
    /**
     * Runs startTasks behind the same network gate as dispatchAction. Unlike there, a net type of
     * -1 shows the toast and stops without running anything.
     */
    public void stopAll() {
        
        int netType = Device.getNetType();
        if (netType == -1) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType != 3) {
            if (!allowMobileDownload) {
                // 拦截操作，先请用户确认
                confirmWifiThen(new Runnable() {
                    
                    @Override
                    public void run() {
                        startTasks();
                    }
                });
            } else {
                startTasks();
            }
            return;
        } else {
            startTasks();
        }
        
    }
    
    /**
     * Sends action 2 to each queue that has a pending list. Every id is already in the map, so
     * dispatchAction adds no entry while the loop iterates. Monitors are reentrant, so cancelTask
     * does not block on the locks held here.
     */
    public synchronized void startTasks() {
        synchronized (tasks) {
            for (Map.Entry<String, DownloadQueue> entry : tasks.entrySet()) {
                DownloadQueue queue = entry.getValue();
                if (queue != null && queue.getPendingTasks() != null) {
                    // 拿到队列里的对象
                    cancelTask(queue.getCartoonId());
                }
            }
        }
    }
    
    /**
     * Sends the ungated action 3 to each queue that has a pending list. The map is not changed
     * during the loop.
     */
    public synchronized void pauseAll() {
        synchronized (tasks) {
            for (Map.Entry<String, DownloadQueue> entry : tasks.entrySet()) {
                DownloadQueue queue = entry.getValue();
                if (queue != null && queue.getPendingTasks() != null) {
                    // 拿到队列里的对象
                    pauseTask(queue.getCartoonId());
                }
            }
        }
    }
    
    /**
     * Each queue with a pending list gets action 5, is stopped, and has its head cache cleared on
     * the thread pool. Every entry, including those with a null list, is then removed through the
     * iterator, which leaves the map empty.
     */
    public synchronized void removeAllTasks() {
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> itr = tasks.entrySet().iterator();
            while (itr.hasNext()) {
                DownloadQueue queue = itr.next().getValue();
                if (queue != null && queue.getPendingTasks() != null) {
                    final String cartoonId = queue.getCartoonId();
                    // removeAll finds the key present, so dispatchAction does not modify the map
                    // mid-iteration. itr.remove is the only structural change made here.
                    removeAll(cartoonId);
                    queue.stop();
                    ThreadPool.submit(new Runnable() {
                        
                        @Override
                        public void run() {
                            PaintHeadCache.getInstance().clear(cartoonId);
                        }
                    });
                }
                itr.remove();
            }
        }
    }
    
    /**
     * Only the first queue in map order is looked at. The paint is deleted, and its head page
     * removed and flushed, only when that queue belongs to cartoonId.
     */
    public synchronized void deleteNextPaint(final String cartoonId, final int nextPaintId) {
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> itr = tasks.entrySet().iterator();
            if (itr.hasNext()) {
                DownloadQueue queue = itr.next().getValue();
                if (queue != null && queue.getCartoonId() != null && queue.getCartoonId().equals(cartoonId)) {
                    deletePaint(cartoonId, nextPaintId);
                    // The head cache work runs on the thread pool, off the caller's thread and
                    // outside both locks.
                    ThreadPool.submit(new Runnable() {
                        
                        @Override
                        public void run() {
                            PaintHeadCache.getInstance().removePage(cartoonId, nextPaintId);
                            PaintHeadCache.getInstance().flush(cartoonId);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * The dialog is built on the application handler's thread. If the current activity is not an
     * ActivityBase, nothing is shown and onConfirm never runs. The one-element array lets both
     * listeners share the confirmed flag.
     */
    public void confirmWifiThen(final Runnable onConfirm) {
        final boolean[] confirmed = { false };
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                            .setListenerResult(new IDefaultFooterListener() {
                                
                                @Override
                                public void onEvent(int event, Object obj) {
                                    // Event 12 pauses every queue and leaves allowMobileDownload
                                    // unchanged.
                                    if (event == 12) {
                                        pauseAll();
                                        return;
                                    }
                                    boolean bOK = event == 11;
                                    if (bOK) {
                                        // 用户确认，标记后需要允许下载
                                        confirmed[0] = true;
                                        // Set before onConfirm runs, so the re-dispatched gated
                                        // action passes the check in dispatchAction.
                                        allowMobileDownload = true;
                                        
                                        int netType = Device.getNetType();
                                        // On a net type of -1, allowMobileDownload stays true but
                                        // onConfirm is dropped.
                                        if (netType == -1) {
                                            APP.showToast(R.string.reminder_update_fail);
                                            return;
                                        }
                                        
                                        if (onConfirm != null) {
                                            onConfirm.run();
                                        }
                                    }
                                }
                            });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                            .setDismissListener(new IDismissListener() {
                                
                                @Override
                                public void onDismiss(DialogInterface dialog, Object data) {
                                    // 用户未确认时暂停所有任务
                                    if (!confirmed[0]) {
                                        pauseAll();
                                    }
                                }
                            });
                    
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(),
                            APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "取消",
                            "继续下载", true, true);
                }
            }
        });
    }
    
}
