/*
 * Keeps named periodic tasks whose next due times are stored in the app's shared preferences, and
 * fires each due task by sending a broadcast whose action is the task name. init must run first:
 * it loads the registered tasks and their saved due times into mTaskInfo. checkAndTrigger and
 * updateInterval then change those entries in place, and each change to a due time is written back
 * through saveTaskTime.
 */
package com.torbedor.iReader.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务
 * 
 * 根据存储的轮询时间
 */
public class ScheduleTask {

	/**
	 * 任务注册信息
	 */
	private final static String JSON_KEY_TASKS = "tasks";
	private final static String JSON_KEY_NAME = "name";
	private final static String JSON_KEY_INTERVAL = "interval";

	/**
	 * 任务执行信息
	 */
	private final static String JSON_KEY_TIMES = "times";
	/**
	 * Stored JSON shapes: {"tasks":[{"name","interval"}]} with minutes, and
	 * {"times":[{"name","timestamp"}]} with epoch milliseconds.
	 */
	private final static String JSON_KEY_TIMESTAMP = "timestamp";

	/**
	 * Both strings live in one preferences file; this class writes only the times key.
	 */
	private final static String SP_TASK_INFO = "ScheduleTaskInfo";
	private final static String SP_TASK_TIME = "ScheduleTaskTime";

	private final static String TAG_TASK = "ScheduleTask";


	/**
	 * Stored intervals below this floor are raised to it on load, while updateInterval rejects
	 * smaller values.
	 */
	private final static int TASK_MIN_INTERVAL = 60; // 分钟

	// KEY - 去重
	private Map<String, TaskItem> mTaskInfo;

	/**
	 * 设置注册的定时任务
	 * 
	 * @param context
	 */
	public void init(Context context) {

		// mTaskInfo is assigned before preferences are read, so a second call returns here even if
		// the first one bailed out on an exception.
		if (mTaskInfo != null) {
			return;
		}

		// 初始化
		mTaskInfo = new ArrayMap<>();

		// 已存储的信息

		String infoTasks = "";
		String infoTimes = "";
		try {
			SharedPreferences sp = context.getSharedPreferences("com.torbedor.iReader.SharedPreferences", AdManager.getPreferenceMode());
			if (sp != null) {
				infoTasks = sp.getString(SP_TASK_INFO, "");
				infoTimes = sp.getString(SP_TASK_TIME, "");
			}
		} catch (Exception e) {
			return;
		}
		// A parse error ends loading quietly and keeps the tasks added so far; if the times string
		// is empty, every task keeps timestamp 0 and is scheduled below.
		try {
			JSONObject jObj = new JSONObject(infoTasks);
			JSONArray jArray = jObj.getJSONArray(JSON_KEY_TASKS);
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				TaskItem item = new TaskItem();
				JSONObject obj = jArray.getJSONObject(i);
				item.name = obj.getString(JSON_KEY_NAME);
				item.interval = obj.getInt(JSON_KEY_INTERVAL);
				// 最小间隔
				if (item.interval < TASK_MIN_INTERVAL) {
					item.interval = TASK_MIN_INTERVAL;
				}
				item.timestamp = 0;
				mTaskInfo.put(item.name, item);
			}
			JSONObject jObjT = new JSONObject(infoTimes);
			JSONArray jArrayT = jObjT.getJSONArray(JSON_KEY_TIMES);
			size = jArrayT.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = jArrayT.getJSONObject(i);
				String key = obj.getString(JSON_KEY_NAME);
				long value = obj.getLong(JSON_KEY_TIMESTAMP);
				TaskItem taskItem = mTaskInfo.get(key);
				if (taskItem != null) {
					taskItem.timestamp = value;
				}
			}
		} catch (JSONException e) {
		}
		// 时间校准
		long curTime = System.currentTimeMillis();
		Boolean isChanged = false;
		for (Map.Entry<String, TaskItem> entry : mTaskInfo.entrySet()) {
			TaskItem item = entry.getValue();
			// Timestamp 0 means no saved due time, so the first run is set one interval out:
			// interval 90 gives now + 5,400,000 ms.
			if (item.timestamp == 0) {
				item.timestamp = curTime + item.interval * 60 * 1000;
				isChanged = true;
			}
		}
		if (isChanged) {
			saveTaskTime(context);
		}
	}

	/**
	 * 是否有需要启动的任债
	 * 
	 * @param context
	 */
	public void checkAndTrigger(Context context) {
		LOG.D("schedule2", "checkAndTrigger mTaskInfo: " + mTaskInfo);
		if (mTaskInfo == null) {
			return;
		}
		long curTime = System.currentTimeMillis();
		Boolean isChanged = false;
		for (Map.Entry<String, TaskItem> entry : mTaskInfo.entrySet()) {
			TaskItem item = entry.getValue();
			if (item.timestamp != 0) {
				// Fires when the due time has passed, or when it lies more than one interval
				// ahead, as after the clock is moved back: interval 60 with a due time two hours
				// ahead fires because now + 3,600,000 is smaller.
				if (item.timestamp < curTime || curTime + item.interval * 60 * 1000 < item.timestamp) {
					isChanged = true;
					// Rescheduling from now means several missed periods fire only once.
					item.timestamp = curTime + item.interval * 60 * 1000;
					// trigger
					LOG.D("schedule2", "checkAndTrigger sendBroadcast " + "name: " + item.name);
					context.sendBroadcast(new Intent(item.name));
				}
			}
		}
		if (isChanged) {
			saveTaskTime(context);
		}
	}

	/**
	 * 修改轮询时间
	 * 
	 * @param context
	 * @param key
	 * @param interval (分钟)
	 */
	public void updateInterval(Context context, String key, int interval) {
		if (mTaskInfo == null || key == null || interval < TASK_MIN_INTERVAL) {
			return;
		}
		TaskItem item = mTaskInfo.get(key);
		if (item == null) {
			return;
		}
		// diff time
		int diff = (interval - item.interval) * 60 * 1000;
		item.timestamp = item.timestamp + diff;
		item.interval = interval;
		// Only due times are saved; the new interval stays in memory and init reloads the stored
		// one.
		saveTaskTime(context);
	}

	/**
	 * 保持执行时间
	 * 
	 * @param context
	 */
	@SuppressLint("ApplySharedPref")
	private void saveTaskTime(Context context) {
		if (mTaskInfo == null) {
			return;
		}
		JSONObject jObj = new JSONObject();
		JSONArray jArray = new JSONArray();
		String value = "";
		try {
			int i = 0;
			for (Map.Entry<String, TaskItem> entry : mTaskInfo.entrySet()) {
				TaskItem item = entry.getValue();
				JSONObject tmpObj = new JSONObject();
				tmpObj.put(JSON_KEY_NAME, item.name);
				tmpObj.put(JSON_KEY_TIMESTAMP, item.timestamp);
				jArray.put(i, tmpObj);
				i++;
			}
			jObj.put(JSON_KEY_TIMES, jArray);
			value = jObj.toString();
		} catch (JSONException e) {
		}
		// SP
		try {
			SharedPreferences sp = context.getSharedPreferences(
					"com.torbedor.iReader.SharedPreferences",
					AdManager.getPreferenceMode());
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(SP_TASK_TIME, value);
				editor.apply();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * name is both the map key and the broadcast action; timestamp 0 means unscheduled.
	 */
	private class TaskItem {
		public String name;
		public int interval; // min
		public long timestamp = 0;
	}

}
