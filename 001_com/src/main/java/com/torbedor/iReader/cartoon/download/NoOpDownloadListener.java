package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.AlbumStore;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * AlbumStore that ignores every callback and reports no page as ready. selectIds and getAlbumAsset
 * return null, so callers must accept null.
 */
public class NoOpDownloadListener implements AlbumStore {

	@Override
	public void onFinish() {

	}

	@Override
	public void onCartoonRemoved(String paintId) {

	}

	@Override
	public void onPageDone(String paintId, int pageIndex) {

	}

	@Override
	public void onStatusChanged(String paintId,
			BatchDownloaderManager.CompletionCallback status) {

	}

	@Override
	public void onAlbumAdded(AlbumAssetBean album) {

	}

	@Override
	public boolean isPageReady(int paintId, int pageIndex) throws Exception {
		return false;
	}

	@Override
	public List<Integer> selectIds(int paintId, List<Integer> found) {
		return null;
	}

	@Override
	public AlbumAssetBean getAlbumAsset(int paintId, int pageIndex) {
		return null;
	}

}
