/*
 * Runs a settings backup by packing the reader config into a zip and uploading it, and a restore
 * by downloading a zip from a cloud URL to that same path. Each operation has its own running
 * flag, so a second start of the same kind is refused with a toast while the first is in flight.
 * Both tasks report to one shared listener. That listener clears the matching flag, shows a result
 * toast, deletes the zip and hides the progress dialog unless the user cancelled it. The single
 * instance is created on the first getInstance call and keeps this state for later calls.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupRestoreManager { 
	
	private BackupRestoreListener listener;
	private BackupUploader backupTask;
	private FileDownloadRestore restoreTask;
	/**
	 * One path serves as the backup source and the restore target, and the listener deletes it
	 * after either operation succeeds or fails.
	 */
	private String configZipPath;
	private boolean backupRunning;
	private boolean restoreRunning;
	/**
	 * Set to true once a progress dialog is shown and to false by its cancel callback, so the
	 * listener hides only a dialog that is still open.
	 */
	private boolean progressShowing;
	
	private static BackupRestoreManager instance;
	
	private BackupRestoreManager() {
		initListeners();
		configZipPath = PATH.getConfigZipFile_Baidu();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	private void initListeners() {
		listener = new BackupRestoreListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onSuccess(BackupRestoreAction action) {
				// Success and failure differ only in the toast text; both reset the flag for the
				// given action and remove the zip, so no stale file is left for the next run.
				switch (action) {
				case BACKUP:
					backupRunning = false;
					APP.showToast(AccountStrings.BACKUP_SUCCESS);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoreRunning = false;
					APP.showToast(AccountStrings.RESTORE_SUCCESS);
					FILE.delete(configZipPath);
					break;
				default:
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}
			
			@Override
			public void onFailure(BackupRestoreAction action) {
				switch (action) {
				case BACKUP:
					backupRunning = false;
					APP.showToast(AccountStrings.BACKUP_FAILED);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoreRunning = false;
					APP.showToast(AccountStrings.RESTORE_FAILED);
					FILE.delete(configZipPath);
					break;
				default:
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}
		};
	}
	
	public static BackupRestoreManager getInstance() {
		if (instance == null) {
			instance = new BackupRestoreManager();
		}
		return instance;
	}
	
	/**
	 * If packing the config fails, this returns before setting backupRunning, so a later call can
	 * try again.
	 */
	public void startBackup(String cloudURL) {
		if (backupRunning) {
			APP.showToast(AccountStrings.BACKUP_RUNNING);
			return;
		}
		
		if (!ConfigMgr.getInstance().saveToZipFile(configZipPath)) {
			APP.showToast(AccountStrings.BACKUP_PACK_FAILED);
			return;
		}
		
		backupRunning = true;
		backupTask = new BackupUploader();
		// The file is sent in the form field "localSet", and true asks the uploader to delete the
		// zip once the upload finishes.
		backupTask.initUpload(configZipPath, cloudURL, "localSet", true);
		backupTask.setBackupListener(listener);
		APP.showProgressDialog(AccountStrings.BACKUP_PROGRESS, new APP.ProgressCancelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onCancel(Object msg) {
				progressShowing = false;
			}
		}, backupTask.toString());
		// Set before the upload begins, so the listener sees a dialog to hide when the task
		// reports back.
		progressShowing = true;
		backupTask.uploadChunk();
	}
	
	/**
	 * Unlike backup, restore has no packing step; the download task writes its result to
	 * configZipPath.
	 */
	public void startRestore(String cloudURL) {
		if (restoreRunning) {
			APP.showToast(AccountStrings.RESTORE_RUNNING);
			return;
		}
		
		restoreRunning = true;
		restoreTask = new FileDownloadRestore();
		restoreTask.init(cloudURL, configZipPath, 0, true);
		restoreTask.setOnBackupRestoreEventListener(listener);
		APP.showProgressDialog(AccountStrings.RESTORE_PROGRESS, new APP.ProgressCancelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onCancel(Object msg) {
				progressShowing = false;
			}
		}, restoreTask.toString());
		progressShowing = true;
		restoreTask.start();
	}
	
}
