/*
 * Keeps the download tasks for one cartoon in a TreeMap keyed by paint id and moves them between
 * statuses 1 downloading, 2 paused, 3 waiting and 4 finished. Callers post TaskMessage objects to
 * handleMessage, which dispatches under the tasks lock to add, delete, clear, toggle or schedule
 * tasks. Scheduling allows one download at a time: each starting path computes 1 minus
 * countDownloading before starting a task, and the other unfinished tasks are set waiting or
 * paused. Adding a task also records its download directory in PaintHeadCache under its paint id.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

// downloadStatus: 1 下载中, 2 暂停, 3 等待, 4 已完成
class DownloadQueue {

    protected boolean stopped;
    /**
     * Iterated in ascending paint id order; the map also serves as the lock for every mutation.
     */
    protected final TreeMap<Integer, CartoonDownloadTask> tasks = new TreeMap<Integer, CartoonDownloadTask>();
    private  String cartoonId;
    
    protected DownloadQueue(String cartoonId) {
        this.cartoonId=cartoonId;
    }
    
    
    public String getCartoonId() {
		return cartoonId;
	}

    /**
     * Sorts a snapshot copy by paintId; the map itself is untouched.
     */
    protected ArrayList<CartoonDownloadTask> getSortedTasks() {
        ArrayList<CartoonDownloadTask> list = new ArrayList<CartoonDownloadTask>(
                tasks.values());
        if (list.size() >= 2) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareTasks((CartoonDownloadTask) o1,
                            (CartoonDownloadTask) o2);
                }
	
                public int compareTasks(CartoonDownloadTask task1,
                        CartoonDownloadTask task2) {
                    if (task1.paintId > task2.paintId) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
        }
        return list;
    }

    /**
     * Collects tasks whose status is not 4 (finished), ordered by CartoonUtils.sortDownloadList
     * when there are two or more.
     */
    protected ArrayList<CartoonDownloadTask> getPendingTasks() {
        ArrayList<CartoonDownloadTask> list = new ArrayList<CartoonDownloadTask>();
        Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
        for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
            CartoonDownloadTask value = entry.getValue();
            if (value.getDownloadInfo().downloadStatus != 4) {
                list.add(value);
			}
		}
        if (list.size() >= 2) {
            CartoonUtils.sortDownloadList(list);
        }
        return list;
    }

    protected DOWNLOAD_INFO getTaskInfo(int taskId) {
        CartoonDownloadTask task = tasks.get(taskId);
        // Returns null for an unknown id.
        return task == null ? null : task.getDownloadInfo();
    }

    protected boolean hasTask(int taskId) {
        return tasks.containsKey(taskId);
    }

    /**
     * For the add actions, payload must be an ArrayList of CartoonDownloadTask; status is the
     * initial status used by ACTION_ADD_TASKS.
     */
    protected void handleMessage(TaskMessage msg) {
        synchronized (tasks) {
			switch (msg.action) {
			case TaskMessage.ACTION_ADD_TASKS:
				addTasks((ArrayList<CartoonDownloadTask>) msg.payload, msg.status);
				break;
			case TaskMessage.ACTION_SCHEDULE:
                startWaiting();
				break;
			case TaskMessage.ACTION_PAUSE_ALL:
                scheduleTasks();
				break;
			case TaskMessage.ACTION_START_ALL:
                pauseAll();
				break;
			case TaskMessage.ACTION_DELETE_TASK:
                deleteTask(msg.taskId);
				break;
			case TaskMessage.ACTION_CLEAR_ALL:
                clearAll();
				break;
			case TaskMessage.ACTION_ADD_AND_WAIT:
				ArrayList<CartoonDownloadTask> list = (ArrayList<CartoonDownloadTask>) msg.payload;
				// New tasks are queued as waiting (3), then startWaiting starts one if no download
				// is running.
				if (list != null && list.size() > 0) {
					addTasks(list, 3);
				}
				startWaiting();
				break;
			case TaskMessage.ACTION_REMOVE_TASK:
                // After removal, startWaiting promotes a waiting task so the download slot does
                // not sit idle.
                removeTask(msg.taskId);
				startWaiting();
				break;
			case TaskMessage.ACTION_TOGGLE_TASK:
				toggleTask(msg.taskId);
				break;
			default:
				break;
			}
		}
    }
    
    protected void stop(){
    	stopped=true;
    }

    /**
     * Counts every unfinished task, paused ones included.
     */
    protected int countActive() {
        int count = 0;
        Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
        for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
			CartoonDownloadTask value = entry.getValue();
				if (value.getDownloadInfo().downloadStatus != 4) {
                    count++;
				}
		}
        return count;
    }

    /**
     * The queue's state in task status terms: 1 while one downloads, else 3 while one waits, else
     * 2 while one is unfinished (paused), else 4 (all finished).
     */
    protected int getState() {
        if (countDownloading() > 0) {
            return 1;
        } else if (countWaiting() > 0) {
            return 3;
        }
        return countActive() > 0 ? 2 : 4;
    }

    protected int countDownloading() {
        int count = 0;
        Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
        for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
			CartoonDownloadTask value = entry.getValue();
			if (value.getDownloadInfo().downloadStatus == 1) {
                count += 1;
			}
		}
        return count;
    }

    protected int countWaiting() {
        int count = 0;
        Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
        for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
			CartoonDownloadTask value = entry.getValue();
			if (value.getDownloadInfo().downloadStatus == 3) {
                count += 1;
			}
		}
        return count;
    }

    private void scheduleTasks() {
        synchronized (tasks) {
            Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
			for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
				CartoonDownloadTask v = entry.getValue();
				DOWNLOAD_INFO info = v.getDownloadInfo();
				if (info.downloadStatus != 4
						&& info.downloadStatus != 1) {
					// Recomputed for each task, so once countDownloading reports one download the
					// remaining tasks are set waiting; this depends on startDownload putting the
					// task into status 1.
					int count = 1 - countDownloading();
					if (count <= 0) {
						v.waitDownload();
					} else {
						v.startDownload();
					}
				}
			}
        }
    }

    private void startWaiting() {

    	LOG.I("Tasker", "---startWaiting----");
        synchronized (tasks) {

            // Free slots, with at most one concurrent download; nothing is started when one is
            // already running.
            int activeCount = 1
                    - countDownloading();
            if (activeCount <= 0) {
                return;
            }

			Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
			for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
				if (activeCount <= 0) {
					break;
				}
				CartoonDownloadTask v = entry.getValue();
				// When getNetType returns -1, each unfinished task reached in the loop is paused
				// rather than started.
				int networkType = DeviceInfor
						.getNetType(APP.getAppContext());
				DOWNLOAD_INFO info = v.getDownloadInfo();

				// Tasks without download info are skipped.
				if (info == null) {
					continue;
				}

				if (networkType == -1
						&& info.downloadStatus != 4) {
					v.pauseDownload();
					continue;
				}

				if (info.downloadStatus == 3) {
					activeCount--;
					v.startDownload();
				}
			}
        }
    }

    private void addTasks(ArrayList<CartoonDownloadTask> newTasks, int status) {
        synchronized (tasks) {
            // A null list is treated as empty.
            int nTask = newTasks == null ? 0 : newTasks.size();
            for (int i = 0; i < nTask; i++) {
                CartoonDownloadTask taskInfo = newTasks.get(i);
				// Paints whose file already exists are skipped, and so are ids already queued; the
				// first task queued for an id is kept.
				if (FILE.isExist(PATH.getPaintPath(cartoonId, String.valueOf(taskInfo.paintId)))) {
                    continue;
                }
				if (tasks.containsKey(taskInfo.paintId)) {
                    continue;
                }
                // Status 3 sets the task waiting and 2 paused; any other value leaves the task's
                // own status as it is.
                switch (status) {
                case 3:
					taskInfo.waitDownload();
					break;
				case 2:
					taskInfo.pauseDownload();
					break;
				default:
					break;
				}
				// putPage ignores an empty directory and keeps an entry already present for this
				// paint.
				PaintHeadCache.getInstance().putPage(taskInfo.cartoonId, taskInfo.paintId, taskInfo.downloadDir);
				tasks.put(taskInfo.paintId, taskInfo);
			}
        }
    }

    private void pauseAll() {
        synchronized (tasks) {
			Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
			for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
				CartoonDownloadTask value = entry.getValue();
				DOWNLOAD_INFO info = value.getDownloadInfo();
				if (info != null) {
					if (info.downloadStatus != 4) {
						value.pauseDownload();
					}
				}
            }
        }
    }

    private void removeTask(int taskId) {
        synchronized (tasks) {
            // Drops the task without stopping its download, unlike deleteTask.
            if (tasks.containsKey(taskId)) {
				tasks.remove(taskId);
            }
        }
    }
    
    private void deleteTask(int taskId) {
        synchronized (tasks) {
        	// The head-fetch task for this paint is cancelled even when no download task exists
        	// for the id.
        	String path = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(taskId));
            CartoonHeadManager.getInstance().cancelTask(path);
            if (tasks.containsKey(taskId)) {
                CartoonDownloadTask remove = tasks.remove(taskId);
                if (remove != null) {
                	remove.stopDownload();
                }
            }
        }
    }

    private void clearAll() {
        synchronized (tasks) {
        	// Iterator.remove deletes while iterating without a ConcurrentModificationException.
        	Iterator<Entry<Integer, CartoonDownloadTask>> iterator = tasks.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Integer, CartoonDownloadTask> next = iterator.next();
				CartoonDownloadTask value = next.getValue();
				iterator.remove();
                CartoonHeadManager.getInstance().cancelTask(PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(value.paintId)));
				// Finished tasks are removed without a stop call.
				if (value.getDownloadInfo().downloadStatus != 4) {
					value.stopDownload();
                }
            }
        }
    }

    private void toggleTask(int taskId) {
        synchronized (tasks) {
            int activeCount = 1
                    - countDownloading();
            if (tasks.containsKey(taskId)) {
			    CartoonDownloadTask task = tasks.get(taskId);
			    if(task==null){
			    	return;
			    }
				DOWNLOAD_INFO info = task.getDownloadInfo();
				// With activeCount computed once above: waiting starts if a slot is free, else
				// pauses; paused starts if free, else waits; downloading pauses and promotes a
				// waiting task; finished does nothing; other statuses behave like waiting. For
				// example, toggling a paused task while another downloads sets it waiting.
				switch (info.downloadStatus) {
				case 3:
					
					if (activeCount > 0) {
						task.startDownload();
					}else{
						task.pauseDownload();
					}
					
					break;
				case 2:
					if (activeCount > 0) {
						task.startDownload();
					}else{
						task.waitDownload();
					}
					break;
				case 1:
					task.pauseDownload();
					// startWaiting can fill the freed slot once pauseDownload has taken this task
					// out of status 1.
					startWaiting();
					break;
				case 4:
					break;
				default:
					if (activeCount > 0) {
						task.startDownload();
					}else{
						task.pauseDownload();
					}
					break;
				}
            }
        }
    }

    /**
     * Only the first waiting task in ascending id order is considered; it starts if the slot is
     * free, and scanning stops there either way.
     */
    public void startNext() {
        synchronized (tasks) {
			Set<Entry<Integer, CartoonDownloadTask>> entrySet = tasks.entrySet();
			for (Entry<Integer, CartoonDownloadTask> entry : entrySet) {
				CartoonDownloadTask value = entry.getValue();
				DOWNLOAD_INFO info = value.getDownloadInfo();
				if (info.downloadStatus == 3) {
					int activeCount = 1
							- countDownloading();
					if (activeCount > 0) {
						value.startDownload();
					}
					break;
				}
			}
        }
    }

    /**
     * action selects the handler in handleMessage; taskId is used by delete, remove and toggle,
     * status by ACTION_ADD_TASKS, and payload carries the task list for both add actions.
     */
    protected static class TaskMessage {
        protected static final int ACTION_ADD_TASKS = 1;
        protected static final int ACTION_PAUSE_ALL = 2;
        protected static final int ACTION_START_ALL = 3;
        protected static final int ACTION_DELETE_TASK = 4;
        protected static final int ACTION_CLEAR_ALL = 5;
        protected static final int ACTION_TOGGLE_TASK = 7;
        protected static final int ACTION_REMOVE_TASK = 9;
        protected static final int ACTION_SCHEDULE = 17;
        protected static final int ACTION_ADD_AND_WAIT = 8;
	
        protected int action;
        protected int taskId;
        protected int status;
        public Object payload;
    }
    
}
