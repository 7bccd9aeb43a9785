/*
 * A queued error holding its text, its millisecond time and a network code.
 */
package app.diagnostics;

import com.android.internal.util.Predicate;

/**
 * Http通道错误记录
 * 
 */
public class LogRecord {

	public String data;
	// 时间(精度:毫秒)
	public long time;
	// 网络类型
	public int netType;

	public LogRecord() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * For example, times 0 and 119999 ms share bucket 0, and 120000 starts bucket 1.
	 */
	@Override
	public int hashCode() {
		// 避免内容重复，时间精度2分钟
		return (data + (time / (60 * 2 * 1000))).hashCode();
	}
}
