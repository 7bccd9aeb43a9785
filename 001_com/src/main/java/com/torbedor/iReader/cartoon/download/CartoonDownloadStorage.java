package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.DownloadPathProvider;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartoonDownloadStorage implements DownloadPathProvider {
	
	@Override
	public String getBaseDir() {
		// All paths below hang off this base, e.g. work dir "/w/" gives "/w/cartoon/".
		return PluginRely.getWorkDir() + "cartoon/";
	}
	
	@Override
	public String getChapterFilePath(String cartoonId, int paintId) {
		// Cartoon "123", paint 5 gives base + "123/123_5.epub".
		return getBaseDir() + cartoonId + "/" + cartoonId + "_" + paintId + ".epub";
	}
	
	@Override
	public List<Integer> getChapterListIds(String cartoonId) {
		List<Integer> chapterIds = new ArrayList<Integer>();
		String cartoonDir = getBaseDir() + cartoonId + "/";
		File fileDir = new File(cartoonDir);
		if (!fileDir.isDirectory()) {
			return chapterIds;
		}
		
		// "123_5.epub" gives "123_5", then ["123", "5"], then 5. Only the second segment is used,
		// and a non-numeric one throws NumberFormatException.
		for (File file : fileDir.listFiles()) {
			if (file.getName().endsWith(".epub")) {
				String name = file.getName().substring(0, file.getName().lastIndexOf("."));
				if (StringUtil.isEmpty(name)) {
					continue;
				}
				
				String[] names = name.split("_");
				if (names.length > 1) {
					String chapterName = names[1];
					if (!StringUtil.isEmpty(chapterName)) {
						chapterIds.add(Integer.parseInt(chapterName));
					}
				}
			}
		}
		return chapterIds;
	}
	
	@Override
	public String getTempDir() {
		return getBaseDir();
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
	 * This and the methods below always return null, so callers get null.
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
		return null;
	}

}
