package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.AlbumStore;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * AlbumStore that ignores every callback and reports no page as ready. filterDownloaded and loadAsset
 * return null, so callers must accept null.
 */
public class NoOpDownloadListener implements AlbumStore {

	@Override
	public void migrateLegacyData() {

	}

	@Override
	public void deleteAlbum(String paintId) {

	}

	@Override
	public void deleteAudio(String paintId, int pageIndex) {

	}

	@Override
	public void readAlbumInfoAsync(String paintId,
			BatchDownloaderManager.CompletionCallback status) {

	}

	@Override
	public void saveAsset(AlbumAssetBean album) {

	}

	@Override
	public boolean isAudioDownloaded(int paintId, int pageIndex) throws Exception {
		return false;
	}

	@Override
	public List<Integer> filterDownloaded(int paintId, List<Integer> found) {
		return null;
	}

	@Override
	public AlbumAssetBean loadAsset(int paintId, int pageIndex) {
		return null;
	}

}
