package com.torbedor.iReader.core.download;

/**
 * 任务运行结果：成功、失败、未完成
 */
public enum TaskState {
	/** 成功 */
	SUCCEEDED,
	/** 失败 */
	FAILED,
	/** 未完成 */
	UNFINISHED
}
