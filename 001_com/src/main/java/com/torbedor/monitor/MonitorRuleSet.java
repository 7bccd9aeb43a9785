/*
 * Holds an ordered list of file-monitoring rules and looks them up by rule type and path. Each
 * lookup scans the list in insertion order and returns the first match, or null if nothing
 * matches.
 */
package com.torbedor.monitor;

import java.util.ArrayList;
import java.util.List;

public class MonitorRuleSet {

	public enum RuleType {
		FileIgnore,// 不做监控
		FileListCount,// limit 限制文件数量 value是文件类型 如："data" "sd"
		FileList,// 设置监控文件列表
		FileListLimitSize,// 设置监控文件列表，并设置一个文件大小限制
		FileListLimitExt,// 设置监控文件列表，并设置一个文件扩展名限制
		FileListLimitSizeExt,// 设置监控文件列表，并设置一个文件扩展名限制 并设置一个文件大小限制
		;

		/**
		 * Maps 0 to 5 onto the constants in declaration order; any other number gives null.
		 */
		public static RuleType valueOf(int curCount) {
			switch (curCount) {
			case 0:
				return FileIgnore;
			case 1:
				return FileListCount;
			case 2:
				return FileList;
			case 3:
				return FileListLimitSize;
			case 4:
				return FileListLimitExt;
			case 5:
				return FileListLimitSizeExt;
			}
			return null;
		}
	}

	public static class MonitorRule {
		// 监控的文件的路径
		public String path;
		// 规则
		public RuleType type;
		/**
		 * For FileListCount, the value names a storage kind such as "data" or "sd", and limit caps
		 * the file count.
		 */
		public String value;
		public int limit;
	}

	private List<MonitorRule> rules;

	public MonitorRuleSet() {
		rules = new ArrayList<MonitorRule>();
	}

	public void addRule(MonitorRule rule) {
		rules.add(rule);
	}

	/**
	 * Unlike the other lookups, this matches when the rule's path begins with the given path, so
	 * asking for /data finds a rule stored for /data/app. Every other finder requires an exact
	 * path match.
	 */
	public MonitorRule findFileCountRule(String path) {
		for (MonitorRule rule : rules) {
			if (rule.type == RuleType.FileListCount && rule.path.startsWith(path)) {
				return rule;
			}
		}
		return null;
	}

	public MonitorRule findFileListRule(String path) {
		for (MonitorRule rule : rules) {
			if (rule.type == RuleType.FileList && rule.path.equals(path)) {
				return rule;
			}
		}
		return null;
	}

	public MonitorRule findFileListLimitSizeRule(String path) {
		for (MonitorRule rule : rules) {
			if (rule.type == RuleType.FileListLimitSize && rule.path.equals(path)) {
				return rule;
			}
		}
		return null;
	}

	public MonitorRule findFileListLimitExtRule(String path) {
		for (MonitorRule rule : rules) {
			if (rule.type == RuleType.FileListLimitExt && rule.path.equals(path)) {
				return rule;
			}
		}
		return null;
	}

	public MonitorRule findFileListLimitSizeExtRule(String path) {
		for (MonitorRule rule : rules) {
			if (rule.type == RuleType.FileListLimitSizeExt && rule.path.equals(path)) {
				return rule;
			}
		}
		return null;
	}

}
