package app.diagnostics;

import com.torbedor.monitor.MonitorRuleSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks a root directory and gathers, per directory, the files that the monitor rules added for
 * that directory ask for: file counts, full file lists, and lists limited by size and/or extension.
 */
public class FileCollector {

	private final String mRootDir;
	private final MonitorRuleSet mRules = new MonitorRuleSet();
	private final Map<String, Integer> mDirFileCounts = new HashMap<String, Integer>();
	private final Map<String, List<File>> mFileListMap = new HashMap<String, List<File>>();
	private final Map<String, List<File>> mSizeLimitedMap = new HashMap<String, List<File>>();
	private final Map<String, List<File>> mExtLimitedMap = new HashMap<String, List<File>>();
	private final Map<String, List<File>> mSizeExtLimitedMap = new HashMap<String, List<File>>();

	public FileCollector(String rootDir) {
		mRootDir = rootDir;
	}

	public void addRule(MonitorRuleSet.MonitorRule rule) {
		mRules.addRule(rule);
	}

	public void scan() {
		scanDir(new File(mRootDir));
	}

	private void scanDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		String path = dir.getAbsolutePath();
		MonitorRuleSet.MonitorRule countRule = mRules.findFileCountRule(path);
		if (countRule != null && files.length >= countRule.limit) {
			mDirFileCounts.put(path, files.length);
		}
		MonitorRuleSet.MonitorRule listRule = mRules.findFileListRule(path);
		MonitorRuleSet.MonitorRule sizeRule = mRules.findFileListLimitSizeRule(path);
		MonitorRuleSet.MonitorRule extRule = mRules.findFileListLimitExtRule(path);
		MonitorRuleSet.MonitorRule sizeExtRule = mRules.findFileListLimitSizeExtRule(path);
		for (File file : files) {
			if (file.isDirectory()) {
				scanDir(file);
				continue;
			}
			if (listRule != null) {
				add(mFileListMap, path, file);
			}
			if (sizeRule != null && file.length() >= sizeRule.limit) {
				add(mSizeLimitedMap, path, file);
			}
			if (extRule != null && hasExt(file, extRule.value)) {
				add(mExtLimitedMap, path, file);
			}
			if (sizeExtRule != null && file.length() >= sizeExtRule.limit && hasExt(file, sizeExtRule.value)) {
				add(mSizeExtLimitedMap, path, file);
			}
		}
	}

	private static boolean hasExt(File file, String ext) {
		return ext != null && file.getName().toLowerCase().endsWith(ext.toLowerCase());
	}

	private static void add(Map<String, List<File>> map, String path, File file) {
		List<File> list = map.get(path);
		if (list == null) {
			list = new ArrayList<File>();
			map.put(path, list);
		}
		list.add(file);
	}

	public Map<String, Integer> getDirFileCounts() {
		return mDirFileCounts;
	}

	public Map<String, List<File>> getFileListMap() {
		return mFileListMap;
	}

	public Map<String, List<File>> getSizeLimitedMap() {
		return mSizeLimitedMap;
	}

	public Map<String, List<File>> getExtLimitedMap() {
		return mExtLimitedMap;
	}

	public Map<String, List<File>> getSizeExtLimitedMap() {
		return mSizeExtLimitedMap;
	}
}
