/*
 * Holds one process-wide, unbounded LinkedBlockingQueue of LogRecord, shared by producers and the
 * writer thread. take waits until a record arrives, and put waits only once Integer.MAX_VALUE
 * records are held.
 */
package app.diagnostics;

import com.android.internal.util.Predicate;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Http通道错误记录队列
 * 
 */
public class LogQueue {

	private static LogQueue INSTANCE = new LogQueue();

	public static LogQueue getInstance() {
		return INSTANCE;
	}


	private BlockingQueue<LogRecord> queue;

	private LogQueue() {
		queue = new LinkedBlockingQueue<LogRecord>();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void enqueue(LogRecord record) throws Exception {
		queue.put(record);
	}

	public LogRecord take() throws Exception {
		return queue.take();
	}

	public int drainTo(Collection<LogRecord> col) {
		return queue.drainTo(col);
	}


	public int size() {
		return queue.size();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

}
