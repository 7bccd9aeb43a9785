/*
 * Names the two operations, backup and restore, that the listener callbacks report on.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;

enum BackupRestoreAction {
	BACKUP,
	RESTORE;

	BackupRestoreAction() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
}
