package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.logic.DownloadPathProvider;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartoonDownloadStorage implements DownloadPathProvider {
	
	@Override
	public String getBaseDir() {
		// Media and cover paths hang off this base, e.g. work dir "/w/" gives "/w/cartoon/"; the chapters
		// and their list are where the queue keeps them (PATH).
		return PluginRely.getWorkDir() + "cartoon/";
	}
	
	@Override
	public String getChapterFilePath(String cartoonId, int paintId) {
		// Cartoon "123", paint 5 gives the book dir's "cartoon_123/5.zyp", where the queue keeps it.
		return PATH.getPaintPath(cartoonId, String.valueOf(paintId));
	}
	
	@Override
	public List<Integer> getChapterListIds(String cartoonId) {
		List<Integer> chapterIds = new ArrayList<Integer>();
		String cartoonDir = PATH.getCartoonDir(cartoonId);
		File fileDir = new File(cartoonDir);
		if (!fileDir.isDirectory()) {
			return chapterIds;
		}
		
		// "5.zyp" gives 5; a non-numeric name throws NumberFormatException.
		for (File file : fileDir.listFiles()) {
			if (file.getName().endsWith(".zyp")) {
				String name = file.getName().substring(0, file.getName().lastIndexOf("."));
				if (StringUtil.isEmpty(name)) {
					continue;
				}
				
				chapterIds.add(Integer.parseInt(name));
			}
		}
		return chapterIds;
	}
	
	@Override
	public String getTempDir() {
		// the dir of each cartoon's chapter dir (PATH.getCartoonDir)
		return PATH.getBookDir();
	}

	@Override
	public String getMediaPath(String key) {
		return getBaseDir() +  ".zycl/" + key + ".cps";
	}

	@Override
	public String getMediaPathByType(int type) {
		// mkdir creates only the last level, so the base directory must already exist. Type 2
		// gives base + "cover/2.jpg".
		File dir = new File(getBaseDir() + "cover");
		if(!dir.exists()){
			dir.mkdir();
		}
		return getBaseDir() + "cover/" + type + ".jpg";
	}

	/**
	 * This and the methods below, all but getChapterListPath, return null, so callers get null.
	 */
	@Override
	public String getBaseDirByType(int type) {
		return null;
	}

	@Override
	public String getAlbumDir(String key) {
		return null;
	}

	@Override
	public String getAlbumDirByType(String key, int type) {
		return null;
	}

	@Override
	public String getTempDirByType(int type) {
		return null;
	}

	@Override
	public String getTempFilePath(String key, int type) {
		return null;
	}
	@Override
	public String getMediaFilePath(String key, int type) {
		return null;
	}

	@Override
	public String getChapterListPathByType(int type) {
		return null;
	}

	@Override
	public List<String> getAllAlbumIds() {
		return null;
	}

	@Override
	public List<String> getLegacyAlbumIds() {
		return null;
	}

	@Override
	public String getLegacyDir() {
		return null;
	}

	@Override
	public String getChapterListPath(String bookId) {
		// the chapter list as CartoonPaintListThread keeps it
		return PATH.getPaintListPath(bookId);
	}

}
