/*
 * Keeps one process-wide set of file download tasks in an insertion-ordered map keyed by file
 * path, filled from the database store when the singleton is first built. Callers add tasks, which
 * are saved at once, then start, pause, cancel or remove them by path. A start of a type-6 task is
 * put into a waiting state when three type-6 tasks already run, and startAPKWaitingTask later
 * starts waiting ones in map order. The notify, onChangeStatus and save methods look up a task by
 * path, write it to the store and pass numeric event codes to the current listener, which defaults
 * to a DownloadEventHandler.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
    功能:文件下载管理器
 */
public class FileDownloadManager {

	/**
	 * Extras key whose value insertBookRecord parses as the book id of a finished download.
	 */
	public static final String BOOK_ID = "bookId";

	/**
	 * Upper bound on type-6 tasks in the run state, checked by waitIfApkLimitReached and
	 * startAPKWaitingTask.
	 */
	private static final int MAX_APK_RUNNING = 3;

	/**
	 * Keyed by file path; insertion order decides the order of every listing and of which waiting
	 * tasks start first.
	 */
	private LinkedHashMap<String, FileDownload> tasks;

	private static FileDownloadManager instance;

	private FileDownloadDb taskStore;

	/**
	 * Receives event codes: 1 after a pause, 3 when waiting, 4 on a status change, and 5 followed
	 * by 4 on a cancel.
	 */
	private DownloadListener listener;

	private FileDownloadManager() {
		tasks = new LinkedHashMap<String, FileDownload>();
		taskStore = new FileDownloadDb();
		// The map is filled before any listener exists, so loading stored tasks sends no events.
		taskStore.loadAll(tasks);
		setDefaultDownloadListener();
	}

	/**
	 * Double-checked locking, so only the first call pays for loading all stored tasks.
	 */
	public static FileDownloadManager getInstance() {
		if (instance == null) {
			synchronized (FileDownloadManager.class) {
				if (instance == null) {
					instance = new FileDownloadManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Closes the store and stops the event service; any exception is swallowed, so a failure here
	 * never reaches the caller.
	 */
	public synchronized void onQuit(Context c){
		try{
			taskStore.close2();
			c.stopService(DownloadEventHandler.createServiceIntent(c));
		}catch(Exception e){}
	}
	
	/**
	 * Returns null when no tasks exist at all, but an empty list when tasks exist and none has
	 * this status.
	 */
	public synchronized ArrayList<FileDownload> getTasks(int downloadStatus) {
		return getTasksByStatus(downloadStatus);
	}
	
	/**
	 * Returns a new list in insertion order, or null rather than an empty list when there are no
	 * tasks, so callers must check for null.
	 */
	public synchronized ArrayList<FileDownload> getTasks() {
		if(tasks.isEmpty()){
			return null ;
		}
		ArrayList<FileDownload> taskArray = new ArrayList<FileDownload>();
		for (FileDownload value : tasks.values()) {
			taskArray.add(value);
		}
		return taskArray;
	}

	public synchronized ArrayList<FileDownloadInfor> getFilePropertys(int type) {

		if(tasks.isEmpty()){
			return null ;
		}
		Iterator<Map.Entry<String, FileDownload>> iterator = tasks.entrySet().iterator();

		ArrayList<FileDownloadInfor> taskArray = new ArrayList<FileDownloadInfor>();
		while (iterator.hasNext()) {

			Map.Entry<String, FileDownload> entry = iterator.next();

			FileDownload fileDownload = entry.getValue();
			if(fileDownload.mFileProperty.mType == type){
				taskArray.add(fileDownload.mFileProperty);
			}
		}
		
		return taskArray;
	}
	
	/**
	 * Unlike getTasks(int), matches both type and status and returns the property objects, not the
	 * tasks.
	 */
	public synchronized ArrayList<FileDownloadInfor> getTasks(int status,int type) {

		if(tasks.isEmpty()){
			return null ;
		}
		Iterator<Map.Entry<String, FileDownload>> iterator = tasks.entrySet().iterator();

		ArrayList<FileDownloadInfor> taskArray = new ArrayList<FileDownloadInfor>();
		while (iterator.hasNext()) {

			Map.Entry<String, FileDownload> entry = iterator.next();

			FileDownload fileDownload = entry.getValue();
			if(fileDownload.mFileProperty.mType == type
					&& fileDownload.mFileProperty.mDownload_INFO.downloadStatus == status){
				taskArray.add(fileDownload.mFileProperty);
			}
		}
		
		return taskArray;
	}
	
	public synchronized ArrayList<FileDownloadInfor> getFileNoneAutoDownloadPropertys(int type) {

		if(tasks.isEmpty()){
			return null ;
		}
		Iterator<Map.Entry<String, FileDownload>> iterator = tasks.entrySet().iterator();

		ArrayList<FileDownloadInfor> taskArray = new ArrayList<FileDownloadInfor>();
		while (iterator.hasNext()) {

			Map.Entry<String, FileDownload> entry = iterator.next();

			FileDownload fileDownload = entry.getValue();
			if(fileDownload.mFileProperty.mType == type
					&& !fileDownload.mFileProperty.mAutoDownload){
				taskArray.add(fileDownload.mFileProperty);
			}
		}
		
		return taskArray;
	}
	
	public synchronized ArrayList<FileDownloadInfor> getFileAutoDownloadPropertys(int type) {

		if(tasks.isEmpty()){
			return null ;
		}
		Iterator<Map.Entry<String, FileDownload>> iterator = tasks.entrySet().iterator();

		ArrayList<FileDownloadInfor> taskArray = new ArrayList<FileDownloadInfor>();
		while (iterator.hasNext()) {

			Map.Entry<String, FileDownload> entry = iterator.next();

			FileDownload fileDownload = entry.getValue();
			if(fileDownload.mFileProperty.mType == type
					&& fileDownload.mFileProperty.mAutoDownload){
				taskArray.add(fileDownload.mFileProperty);
			}
		}
		
		return taskArray;
	}
	
	/**
	 * Returns the first task of this type, in map order, whose show name equals the font family in
	 * the current read config, or null.
	 */
	public synchronized FileDownloadInfor getCurrentFontInfo(int type) {

		if(tasks.isEmpty()){
			return null ;
		}
		Iterator<Map.Entry<String, FileDownload>> iterator = tasks.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<String, FileDownload> entry = iterator.next();

			FileDownload fileDownload = entry.getValue();
			if(fileDownload.mFileProperty.mType == type
					&& fileDownload.mFileProperty.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily)){
				return fileDownload.mFileProperty;
			}
		}
		
		return null;
	}

	/**
	 * Null for an empty path, an empty map or an unknown path alike, so callers cannot tell these
	 * cases apart.
	 */
	public synchronized FileDownload getTask(final String filePath) {

		if (StringUtil.isEmpty(filePath)) {
			return null;
		}

		if(tasks.isEmpty()){
			return null ;
		}
		if (tasks.containsKey(filePath)) {
			return tasks.get(filePath);
		} else {
			return null;
		}
	}

	public synchronized FileDownloadInfor getProperty(final String filePath) {
		
		if (StringUtil.isEmpty(filePath)) {
			return null;
		}

		if(tasks.isEmpty()){
			return null ;
		}
		if (tasks.containsKey(filePath)) {
			FileDownload task = tasks.get(filePath);
			return task.mFileProperty;
		} else {
			return null;
		}
	}

	public synchronized void changeStatus(String filePath) {

		if (StringUtil.isEmpty(filePath)) {
			return;
		}

		if(tasks.isEmpty()){
			return ;
		}
		if (tasks.containsKey(filePath)) {
			FileDownload task = tasks.get(filePath);
			task.onChangeStatus();
		}
	}

	public synchronized void pause(String filePath) {

		if (StringUtil.isBlank(filePath)) {
			return;
		}

		if(tasks.isEmpty()){
			return ;
		}
		if (tasks.containsKey(filePath)) {
			FileDownload task = tasks.get(filePath);
			// Pausing only applies to a running task; any other status leaves the task untouched.
			if (task.mFileProperty.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
				task.pause();
			}
		}
	}

	/**
	 * 在开始前保存一次到Db。
	 * 如果已经有task了就更新已有task的属性。
	 */
	public synchronized FileDownload add(FileDownloadInfor property) {

		if (property == null) {
			return null;
		}

		FileDownload task;
		// An existing task keeps its object and copies the new values into its property, so
		// references held elsewhere stay valid.
		if (tasks.containsKey(property.getFilePath())) {
			task = tasks.get(property.getFilePath());
			task.mFileProperty.switchValue(property);
		} else {
			task = new FileDownload(property);// 新任务。
		}
		if (task == null) {
			return null;
		}
		tasks.put(property.mDownload_INFO.filePathName, task);

		// Saved on every add, new or updated, so the store holds the task before it is started.
		taskStore.saveDownload(task);

		return task;
	}
	
	/**
	 * 用来设定下载任务的默认状态，方便需要在加入下载队列就设定为等待中
	 * 如果已经有task了就更新已有task的属性。
	 */
	public synchronized FileDownload add(FileDownloadInfor property, int downloadStatus) {

		if (property == null) {
			return null;
		}

		FileDownload task;
		if (tasks.containsKey(property.getFilePath())) {
			task = tasks.get(property.getFilePath());
			task.mFileProperty.switchValue(property);
		} else {
			task = new FileDownload(property);// 新任务。
		}
		if (task == null) {
			return null;
		}
		// The status is set before saving, so the stored record already carries it, for example a
		// waiting state.
		task.setDownloadStatus(downloadStatus);
		tasks.put(property.mDownload_INFO.filePathName, task);

		taskStore.saveDownload(task);

		return task;
	}

	/**
	 * 要启动的任务是APK且运行中的APK任务已达上限时，置为等待状态
	 */
	public synchronized FileDownload start(final String filePath) {

		if (StringUtil.isEmpty(filePath)) {
			return null;
		}

		if(tasks.isEmpty()){
			return null ;
		}
		if (tasks.containsKey(filePath)) {
			FileDownload task = tasks.get(filePath);
			// When the limit holds, the task is switched to waiting and null is returned, so null
			// here can mean either an unknown path or a queued task.
			if (waitIfApkLimitReached(task)) {
				return null;
			}
			// A task already running is not restarted but is still returned.
			if (task.mDownloadInfo.downloadStatus != Download.STATUS_RUN) {
				task.start();
			}
			return task;
		} else {
			return null;
		}
	}

	/**
	 * Counts running type-6 tasks, stopping at the limit. With two running, the count is 2, below
	 * 3, so the task may start; with three running, the task is set to waiting and true is
	 * returned. Tasks of other types are never held back.
	 */
	private boolean waitIfApkLimitReached(FileDownload task) {
		if (task.mFileProperty == null
				|| task.mFileProperty.mType != 6) {
			return false;
		}
		int running = 0;
		for (Map.Entry<String, FileDownload> entry : tasks.entrySet()) {
			FileDownload currentTask = entry.getValue();
			if (currentTask.mFileProperty.mType != 6
					|| currentTask.mFileProperty.mDownload_INFO.downloadStatus != Download.STATUS_RUN) {
				continue;
			}
			if (++running >= MAX_APK_RUNNING) {
				break;
			}
		}
		if (running >= MAX_APK_RUNNING) {
			// 达上限置为等待状态
			task.waiting();
			return true;
		}
		return false;
	}

	
	/**
	 * 获取当前运行的APK 任务的数量
	 */
	public synchronized int getRunAPKTaskCount() {
		// Calls getTask for each key; the lock is reentrant, so re-entering from this synchronized
		// method is allowed.
		if(tasks == null){
			return 0 ;
		}
		int count = 0 ;
		Iterator<String> iterator = tasks.keySet().iterator();

		while(iterator.hasNext()){
			
			FileDownload task = getTask(iterator.next());
			
			if(task == null || task.mDownloadInfo == null || task.mFileProperty == null){
				continue;
			}
			
			if(task.mFileProperty.mType == 6
					&& task.mDownloadInfo.downloadStatus == Download.STATUS_RUN){
				count++;
			}
		}
		
		return count ;
	}
	
	/**
	 * 启动等待状态的APK 任务
	 */
	public synchronized void startAPKWaitingTask() {
		// Example: with one type-6 task running, up to two waiting type-6 tasks are started, taken
		// in map order.
		int running  = getRunAPKTaskCount() ;
		if(running >= MAX_APK_RUNNING){
			return ;
		}
		if(tasks == null){
			return ;
		}
		
		Iterator<String> iterator = tasks.keySet().iterator();

		while(iterator.hasNext()){
			
			FileDownload task = getTask(iterator.next());
			
			if(task == null || task.mDownloadInfo == null || task.mFileProperty == null){
				continue;
			}
			
			if(task.mFileProperty.mType == 6
					&& task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT){
				// Calls the task directly rather than start(path), so the limit check there is
				// skipped and the local count enforces the cap instead.
				task.start();
				running++ ;
				if(running >= MAX_APK_RUNNING){
					break ;
				}
			}
		}
	}
	
	public synchronized void startAutoApk() {

		if (tasks.isEmpty()) {
			return;
		}

		Iterator<Map.Entry<String, FileDownload>> iterator = tasks.entrySet()
				.iterator();

		while (iterator.hasNext()) {

			Map.Entry<String, FileDownload> entry = iterator.next();

			FileDownload fileDownload = entry.getValue();
			// Only auto-download type-6 tasks whose file is not on disk yet are started; start
			// applies the limit, so those beyond it become waiting.
			if (fileDownload.mFileProperty.mType == 6
					&&
					!FILE.isExist(fileDownload.mFileProperty.getFilePath()) &&
					fileDownload.mFileProperty.mAutoDownload) {
						start(fileDownload.mFileProperty.mDownload_INFO.filePathName);
			}
		}
	}

	public synchronized FileDownload cancel(final String filePath) {
		return cancel(true, filePath);
	}

	/**
	 * Stops the task and deletes its temp file but keeps it in the map and the store; with
	 * notifyFlag the listener gets code 5, then 4.
	 */
	public synchronized FileDownload cancel(boolean notifyFlag, final String filePath) {

		if (StringUtil.isEmpty(filePath)) {
			return null;
		}

		if(tasks.isEmpty()){
			return null ;
		}
		// 停止任务并删除临时文件
		if (tasks.containsKey(filePath)) {
			FileDownload task = tasks.get(filePath);
			task.cancel();
			FILE.delete(task.mFileProperty.mDownload_INFO.mTmpFilePath);
			
			if(notifyFlag){
				notifyStatusChanged(task.mFileProperty);
			}
			return task;
		} else {
			return null;
		}
	}
	public synchronized FileDownload cancel(final String filePath,
			final boolean removeTaskAndRecord) {
		return cancel(filePath, removeTaskAndRecord, true);
	}

	/**
	 * @param notifyFlag
	 *            false不通知外部，true为开启事件通知
	 */
	public synchronized FileDownload cancel(final String filePath,
			final boolean removeTaskAndRecord, boolean notifyFlag) {
		if (StringUtil.isEmpty(filePath)) {
			return null;
		}

		try {
			// Cancel runs first, then the map entry and store are handled, so a path unknown to
			// the map just falls through both steps.
			FileDownload task = cancel(notifyFlag, filePath);
			// 从数据库和任务列表中移除
			if (removeTaskAndRecord) {
				taskStore.hasRecord(filePath);
				tasks.remove(filePath);
			}
			return task;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * With a null listener, events stop, and onChangeStatus then also skips saving the task.
	 */
	public synchronized void setDownloadListener(DownloadListener l) {
		this.listener = l;
	}

	public synchronized void setDefaultDownloadListener() {
		this.listener = new DownloadEventHandler();
	}

	public synchronized boolean hasRunTask() {
		// Treats status value 1 as running.
		ArrayList<FileDownload> tasks = this.getTasks(1);
		return tasks != null && !tasks.isEmpty();
	}

	/**
	 * Broadcasts the task's file name and progress as "action_plugin_download" on every call, even
	 * with no listener; the save and event 4 happen only when a listener is set.
	 */
	public void onChangeStatus(final String filePath) {
		FileDownload task = tasks.get(filePath);
		if (task == null)
			return;

		if (task.mDownloadInfo != null && task.mFileProperty != null) {
			Intent intent = new Intent("action_plugin_download");
			intent.putExtra("pluginId", task.mFileProperty.mFileName);
			if (task.mDownloadInfo != null) {
				intent.putExtra("downloadProgress",
						task.mDownloadInfo.mPercentage);
				intent.putExtra("downloadSize", task.mDownloadInfo.downloadSize);
				intent.putExtra("totalSize", task.mDownloadInfo.fileTotalSize);
				intent.putExtra("status", task.mDownloadInfo.downloadStatus);
			}
			ActionManager.sendBroadcast(intent);
		}

		if (listener == null) {
			return;
		}

		taskStore.saveIfChanged(task);
		listener.onEvent(task.mFileProperty, 4);
	}

	protected void notifyPaused(final String filePath) {
		FileDownload task = tasks.get(filePath);
		if (task == null) {
			return;
		}

		// Unlike onChangeStatus, the pause is saved before the listener check, so it is stored
		// even with no listener.
		taskStore.saveIfChanged(task);

		if (listener == null) {
			return;
		}

		listener.onEvent(task.mFileProperty, 1);
	}

	/*
	 * 通知任务已经等待
	 */
	protected void notifyWaiting(final String filePath) {

		if (null == listener) {
			return;
		}

		// Waiting is reported only, never saved here.
		FileDownload task = tasks.get(filePath);
		if (task == null) {
			return;
		}
		listener.onEvent(task.mFileProperty, 3);
	}

	protected void persistTask(final String filePath) {
		FileDownload task = tasks.get(filePath);
		if (task == null) {
			return;
		}
		if (taskStore != null) {
			// Saves without comparing, unlike the saveIfChanged calls in the notify methods.
			taskStore.saveDownload(task);
		}
	}
	
	/*
	 * 保存下载信息的数据库
	 */
	public void saveTask(final String filePath) {
		FileDownload task = tasks.get(filePath);
		if (task == null) {
			return;
		}
		if (taskStore != null) {
			taskStore.saveDownload(task);
		}
	}

	/**
	 * 通知任务状态改变。
	 */
	private void notifyStatusChanged(FileDownloadInfor fileProperty) {
		if (listener == null || fileProperty == null) {
			return;
		}
		// Code 5 is always sent before code 4 for the same property.
		listener.onEvent(fileProperty, 5);

		listener.onEvent(fileProperty, 4);

		return;
	}

	private ArrayList<FileDownload> getTasksByStatus(final int status) {

		if(tasks.isEmpty()){
			return null ;
		}
		ArrayList<FileDownload> taskArray = new ArrayList<FileDownload>();
		for (FileDownload value : tasks.values()) {
			// Reads mDownloadInfo, while the public filters read mFileProperty.mDownload_INFO.
			if (value.mDownloadInfo.downloadStatus == status) {
				taskArray.add(value);
			}
		}
		return taskArray;
	}
	
	public synchronized void checkBookAndDeleteRecord(){
		
		ArrayList<FileDownloadInfor> fileAutoPropertys = new ArrayList<FileDownloadInfor>();
		ArrayList<FileDownloadInfor> noneFileAutoPropertys = new ArrayList<FileDownloadInfor>();
		// Collects type-9 tasks, auto-download ones first, then the others, so insertions follow
		// that order.
		ArrayList<FileDownloadInfor> autoPropertys = getFileAutoDownloadPropertys(9);
		ArrayList<FileDownloadInfor> noneAutoPropertys = getFileNoneAutoDownloadPropertys(9);
		if(!(autoPropertys == null || autoPropertys.isEmpty())){
			fileAutoPropertys.addAll(autoPropertys);
		}
		if (!(noneAutoPropertys == null || noneAutoPropertys.isEmpty())) {
			noneFileAutoPropertys.addAll(noneAutoPropertys);
		}
		ArrayList<FileDownloadInfor> allPropertys = new ArrayList<FileDownloadInfor>();

		int firstCount = fileAutoPropertys == null ? 0 : fileAutoPropertys.size();
		int secondCount = noneFileAutoPropertys == null ? 0 : noneFileAutoPropertys.size();
		
		if(firstCount > 0){
			allPropertys.addAll(fileAutoPropertys);
		}
		if (secondCount > 0) {
			allPropertys.addAll(noneFileAutoPropertys);
		}
		int count = allPropertys == null ? 0 : allPropertys.size();
		Context context = APP.getAppContext();
		if(context == null){
			return ;
		}
		for(int i = 0 ; i < count ;i++){
			
			FileDownloadInfor fileInfor = allPropertys.get(i);
			String filePath = fileInfor.getFilePath();
			// Only downloads whose file exists on disk become shelf records.
			if(FILE.isExist(filePath)){
				insertBookRecord(fileInfor);
			}
		}
	}
	
	/**
	 * The store is touched only when the map actually held the path; the return value tells
	 * callers whether anything was removed.
	 */
	private boolean removeTaskRecord(String filePath){
		 if(tasks.remove(filePath) != null){
			 taskStore.hasRecord(filePath);
			 return true ;
		 }
		 return false ;
	}
	
	public synchronized void removeTask(String filePath){
		removeTaskRecord(filePath);
	}
	
	public synchronized void removeRecommedData(BookItem2 item){
		if(item != null){
			// The map key used here is the item's uuid, not a file path.
			removeTaskRecord(item.uuid);
			TmpBookPrefs.getInstance().remove(getRecommendSpKey(item.bookType, item.bookId));
		}
	}
	
	 /*
	  * 删除下载任务记录，并添加删除标识
	  */
	 public synchronized void removeRecommedDb(String key,int type, int bookId){
		 if(removeTaskRecord(key)){
			 // The current time is written only when a task was really removed, marking this book
			 // as deleted.
			 TmpBookPrefs.getInstance().putLong(getRecommendSpKey(type, bookId),System.currentTimeMillis());
		 }
	 }
	 
	 public static String getRecommendSpKey(int bookType , int bookId ){
		 
		 // Example: type 9, id 100 gives "sp_bkshelf_recommend_bk100"; type 26, id 100 gives
		 // "sp_bkshelf_recommend_bk_26_100".
		 return (26 != bookType
				 && 27 != bookType ? "sp_bkshelf_recommend_bk" + bookId
				 : "sp_bkshelf_recommend_bk_" + bookType + "_" + bookId);
	 }
	 
	 public static String getFilePath(int bookType, String bookName){
		 
		 // Returns an empty string unless the type is 26 or 27 and the name is non-empty;
		 // otherwise the path is the type's base dir plus "fils/" plus the name.
		 if(26 != bookType
				 && 27 != bookType
				  || StringUtil.isEmpty(bookName)){
			 return "" ;
		 }
		 
		 return DownloadTaskMigrator.getInstance().getPathProvider(bookType).getBaseDir() + "fils/" + bookName;
		
	 }
	
	/**
	 * Reads the map without the lock; any exception is turned into false.
	 */
	public boolean isContainBook(String filePath){
		
		if(TextUtils.isEmpty(filePath)){
			return false ;
		}
		
		try{
			return tasks.containsKey(filePath);
		}catch(Exception e){
			return false ;
		}
	}
	
	/**
	 * 插入本地书籍记录
	 * */
	private void insertBookRecord(FileDownloadInfor info) {
		// 同步现有已经下载的书籍.
		if (info == null) {
			return;
		}
		try {

			String filePath  = info.mDownload_INFO.filePathName;
			String coverPath = PATH.getCoverPathName(filePath);

			BookItem item = null;
			// Defaults to 9, so only a "zyepub" extension changes it to 24; any other extension
			// stays 9.
			int bookType = 9;
			if ("ebk3".equalsIgnoreCase(FILE.getExt(filePath))) {
				bookType = 9;
			} else if ("zyepub".equalsIgnoreCase(FILE.getExt(filePath))) {// zy
																			// epub
				bookType = 24;
			}
			item = new BookItem(filePath);
			
			File sourceFile = new File(PATH.getCoverPathByOld(filePath));
			File toFile = new File(coverPath);
			// Moves a cover from the old location to the new cover path when one exists.
			if (sourceFile.exists()) {
				sourceFile.renameTo(toFile);
			}

			item.mCoverPath = coverPath;
			if (item != null) {
				item.mType = bookType;
				DownloadExtras extra = info.mFileInforExt;
				if(extra != null){
					try {
                        // A missing or non-numeric id leaves the item's book id at whatever
                        // BookItem set.
                        item.mBookID = Integer.parseInt(extra.get(BOOK_ID));
                    } catch (Exception e) { /* nothing */}
				}
				item.mReadTime = System.currentTimeMillis();
				item.mClass = "书架";
				// The only caller passes type-9 entries, so the source is 2 on that path.
				item.mBookSrc = (info.mType == 9 ? 2 : 0);
				DBAdapter.getInstance().insertBook(item);
			}
		} catch (Exception e) {
			// Failures are logged, so one bad record does not stop the caller's loop over the
			// remaining downloads.
			LOG.e(e);
		}
	}
	

}
