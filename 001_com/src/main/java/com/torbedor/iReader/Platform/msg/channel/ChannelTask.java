/*
 * Holds one scheduled message task and decides whether it is due from its last run time, interval
 * and enabled flag. It either saves its data straight away or first downloads it from the URL held
 * in data. Each run saves the task as JSON through BackupStore under its id. When the task was
 * due, it then passes the saved file path and data to MsgChannelManager. run only does work once
 * setLock has supplied a lock, which serialises execute across tasks that share that lock.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.HttpChannelListener;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ChannelTask implements Runnable
{
	/**
	 * Milliseconds since the epoch, as from System.currentTimeMillis, while interval is counted in
	 * seconds.
	 */
	protected long lastRunTime;
	protected long interval;
	protected boolean enabled;
	protected String version;
	protected String data;
	protected int route;
	protected int taskId;
	private ReentrantLock lock;

	private static final int ROUTE_SEND = 0, ROUTE_FETCH = 1;

	public ChannelTask(int taskId)
	{
		this.taskId = taskId;
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	public void setParams(long preTime, long interval, boolean enabled, String version, String data, int route)
	{
		this.lastRunTime = preTime;
		this.interval = interval;
		this.enabled = enabled;
		this.version = version;
		this.data = data;
		this.route = route;
	}

	public int getTaskId()
	{
		return taskId;
	}

	public ReentrantLock getLock()
	{
		return lock;
	}

	public void setLock(ReentrantLock lock)
	{
		this.lock = lock;
	}

	@Override
	public void run()
	{
		if (lock != null)
		{
			lock.lock();
			execute();
			lock.unlock();
		}
	}

	protected String toJson()
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("task", taskId);
			o.put("interval", interval);
			o.put("version", version);
			o.put("preTime", lastRunTime);
			o.put("flag", enabled ? "Y" : "N");
			o.put("data", data);
			return o.toString();
		} catch (Exception e)
		{
			LOG.e(e);
		}
		// An empty string is what updateCache then stores when serialising fails.
		return "";
	}

	protected void updateCache()
	{
		// Marks the run as now, so the stored preTime is the time of this save.
		lastRunTime = System.currentTimeMillis();
		String content = toJson();
		BackupStore.getInstance().putData(String.valueOf(taskId), content);
	}

	protected boolean isDue()
	{
		long current = System.currentTimeMillis();
		// Seconds are scaled to milliseconds: with interval 60 and a last run at 1000 ms, the task
		// is due from 61001 ms on, and never while disabled.
		boolean due = current - lastRunTime > interval * 1000 && enabled;
		return due;
	}

	public void execute()
	{
		// Checked before updateCache, which resets lastRunTime to now and would make the task look
		// not due.
		boolean due = isDue();
		switch (route)
		{
		case ROUTE_SEND:
			updateCache();
			if (due)
			{
				MsgChannelManager.getInstance().notifyResult(taskId, (int) interval, version, BackupStore.getInstance().getFilePath(String.valueOf(taskId)), data);
			}
			break;
		case ROUTE_FETCH:
			fetchRemote();
			break;
		}
	}

	private void fetchRemote()
	{
		if (StringUtil.isNullOrEmpty(data))
		{
			return;
		}
		String url = data;
		HttpChannel ch = new HttpChannel();
		ch.setListener(new HttpChannelListener()
		{
			{
				if (Boolean.FALSE)
				{
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask t, int id, Object param)
			{
				// event 5 delivers the downloaded text
				if (id == 0 || id != 5 || param == null)
				{
					return;
				}
				// The downloaded text replaces the URL and the route switches to send, so a later
				// execute saves this text instead of fetching again.
				data = (String) param;
				route = ROUTE_SEND;
				boolean due = isDue();
				updateCache();
				if (due)
				{
					MsgChannelManager.getInstance().notifyResult(taskId, (int) interval, version, BackupStore.getInstance().getFilePath(String.valueOf(taskId)), data);
				}
			}
		});
		ch.get2(url);
	}

}
