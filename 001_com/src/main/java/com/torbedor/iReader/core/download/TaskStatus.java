package com.torbedor.iReader.core.download;

/**
 * 任务状态：运行中、等待中、暂停、停止
 */
public enum TaskStatus {
	/** 运行中 */
	RUNNING,
	/** 等待中 */
	PENDING,
	/** 暂停 */
	PAUSED,
	/** 停止 */
	STOPPED
}
