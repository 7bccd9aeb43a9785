/*
 * Turns the uploader's numeric HTTP events into BACKUP success or failure calls on a
 * BackupRestoreListener. The listener is read when an event arrives, so it can be set before or
 * after initUpload.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;

public class BackupUploader extends MultipartUploader {
	
	private BackupRestoreListener backupListener;
	
	public BackupUploader() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	@Override
	public void initUpload(String sourceFile, String targetURL, String fieldName, boolean delete) {
		super.initUpload(sourceFile, targetURL, fieldName, delete);
		// The callback is installed here rather than in the constructor, so it is in place only
		// after initUpload has set up the channel.
		setListener(new DownloadCallback() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onEvent(int what, Object event) {
				// 0: error, 3: receiving, 5: finished
				switch (what) {
				case 0:
					if (backupListener != null) {
						backupListener.onFailure(BackupRestoreAction.BACKUP);
					}
					break;
				// Progress events are ignored, and any other code is dropped without notifying the
				// listener.
				case 3:
					break;
				case 5:
					if (backupListener != null) {
						backupListener.onSuccess(BackupRestoreAction.BACKUP);
					}
					break;
				}
				
			}
		});
	}
	
	public void setBackupListener(BackupRestoreListener backupListener) {
		this.backupListener = backupListener;
	}
}
