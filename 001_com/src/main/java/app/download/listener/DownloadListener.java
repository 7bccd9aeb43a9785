/*
 * Callbacks notified with the affected DownloadData when a download is added or deleted.
 */
package app.download.listener;

import com.torbedor.iReader.batch.model.DownloadData;

public interface DownloadListener {
	 public abstract void onDownloadAdded(DownloadData data);
	 public abstract void onDownloadDeleted(DownloadData data);
}
