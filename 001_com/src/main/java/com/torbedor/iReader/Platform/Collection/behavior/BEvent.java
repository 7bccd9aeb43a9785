/*
 * Collects app behaviour events and routes them through one background "MobAnalysis" handler
 * thread into event queues and uploaders. init must run first, in the main or ":nocket" process.
 * It sets up the handler, the log directory and the upload settings, and starts the periodic
 * upload timer; until it sets initialized, the event entry points drop events silently. Events
 * take one of three routes: real-time events become RealTimeUploader tasks, crash-marked events
 * are queued at once on the caller's thread, and all others are queued on the handler thread.
 * Upload scheduling uses handler messages whose what is an EventConfig scene; the scene-keyed
 * configs and queues live in shared concurrent maps, and the configs are written to a cache file
 * at exit.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.repair.ClientDataUploader;
import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceParams;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventRecord;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventUploader;
import com.torbedor.iReader.Platform.Collection.behavior.repair.KafkaEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RealTimeUploader;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairSettings;
import com.torbedor.iReader.Platform.Collection.behavior.repair.SessionEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.TsvEventRecord;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import sync.logupload.TopicNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @Description: 行为数据收集器 
 */
public final class BEvent {

	/**
	 * Thread whose looper runs uploadHandler; quitThread stops it.
	 */
	private static HandlerThread handlerThread;
	/**
	 * Volatile so threads that never enter the synchronized init still see the flag once init has
	 * finished its setup.
	 */
	private static volatile boolean initialized;
	/**
	 * Default queue for every record that has no scene-specific EventConfig; it is created in init
	 * before anything is posted that uses it.
	 */
	private static EventQueue eventSender;
	private static UcEventCollector ucManager;
	private static RealTimeRepairManager realtimeRepairManager;
	private static Context appContext;
	/**
	 * Serializes all queue writes and uploads on handlerThread. It is null before init, and then
	 * post, postDelayed and trigUploadTimer do nothing.
	 */
	private static Handler uploadHandler;
	private static Handler mainHandler;
	public final static String CRASH_MARK = "crash_mark";
	/**
	 * Log directory: ".mob_analysis" under the external cache dir, or under the internal cache dir
	 * when there is no external one.
	 */
	public static String sLogPath;
	/**
	 * Per-scene queues keyed by EventConfig.getScene(), created lazily by the config-based event
	 * path or addEventQueue.
	 */
	private static ConcurrentHashMap<Integer, EventQueue> eventQueues;
	/**
	 * Scene-to-config map. The upload handler reads it to pick a config for each message,
	 * loadConfigs restores it, and exit serializes it.
	 */
	private static ConcurrentHashMap<Integer, EventConfig> configMap;
	private static String configPath;

	/**
	 * Throwing here keeps the class static-only, even if the constructor is reached through
	 * reflection.
	 */
	private BEvent() {
		throw new AssertionError();
	}

	/** 
	 * @Title: init 
	 * @Description: 初始化事件，只在主进程和:nocket进程中初始化，其他进程直接返回
	 * @param context void
	 */
	public synchronized static void init(Context context) {
		LOG.d("realtime2 bevent init context：" + context + " init: " + initialized);
		// Because init is synchronized, the initialized check makes every call after a successful
		// one a no-op. A null context also returns at once.
		if (context == null || initialized)
			return;

		// 过滤非UI进程和非:nocket进程
		try {
			// If the process lookup throws, the error is only logged and init goes on as if in an
			// allowed process. It also goes on when this pid is absent from the list.
			ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

			String pkg = IreaderApplication.getInstance().getPackageName();
			int uiPid = android.os.Process.myPid();

			// Only the entry for this pid decides the outcome: a matching name breaks out and
			// setup continues, and any other name returns before any state is touched.
			for (RunningAppProcessInfo appProcess : processInfos) {
				if (appProcess.pid == uiPid) {
					// 当前进程为ui进程或者为:nocket进程时，可进行数据采集
					if (appProcess.processName.equals(pkg) || appProcess.processName.equals(pkg + ":nocket")) {
						break;
					}
					LOG.d("not UI or nocket process...");
					return;
				}
			}
		} catch (Throwable e) {
			LOG.e(" get process info::",e);
		}

		LOG.d("init...");
		appContext = context.getApplicationContext();

		handlerThread = new HandlerThread("MobAnalysis", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		if (!RepairSettings.DEBUG) {
			// Outside debug mode the thread is registered with CrashHandler.wrapIgnoreThread
			// before it starts; DEBUG is read only here, so setDebugEnabled must precede init to
			// affect this.
			CrashHandler.getInstance().wrapIgnoreThread(handlerThread);
		}
		handlerThread.start();
		// Message what is 1 for the default timer or a config scene otherwise. arg1 == 1 asks the
		// handler to reschedule the same scene after uploading, which keeps a timer loop alive.
		uploadHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				EventConfig config = null;
				switch (msg.what) {
					case 1://默认定时上报
						LOG.d("upload timer...");
						// The sample-list check gates only the upload. The reschedule below still
						// runs, so the timer keeps looping even on devices outside the sample.
						if (DeviceParams.isInSampleList()) { // 采用采样事件
							post(new EventUploader());
						}

						boolean needLoop =  msg.arg1 ==1;
						if(needLoop) {

							// A stored zero would re-post the timer with no delay and spin, so it
							// is replaced by 15 minutes, which is 900000 ms.
							if(RepairSettings.uploadTimerMillis ==0){
								RepairSettings.uploadTimerMillis = 1000*60*15;// 15分钟间隔
							}

							// With no config, what goes back to 1, so this same case runs again
							// after the interval.
							BEvent.trigUploadTimer(RepairSettings.uploadTimerMillis,1);
						}
						break;

					case 2:
						// Scene 2 sends the "SHOW_BOOK_STORE" broadcast on every firing, before
						// the upload and whatever the sample check says.
						Intent intent = new Intent("SHOW_BOOK_STORE");
						ActionManager.sendBroadcast(intent);
						if (configMap != null) {
							config = configMap.get(msg.what);
						}

						if (DeviceParams.isInSampleList()) { // 采用采样事件
							post(new EventUploader(config));
						}
						boolean needLoop2 =  msg.arg1 ==1;
						if(needLoop2) {
							// With no stored config for scene 2, the loop falls back to 5 minutes,
							// which is 300000 ms.
							long delayTime = config != null ? config.getDelayTime() : 1000 * 60 * 5;// 5分钟间隔
							BEvent.trigUploadTimer(delayTime, 1, config);
						}
						break;

					// Scenes 3 and 5 upload once and never reschedule, even when arg1 is 1.
					case 3:
						if (configMap != null) {
							config = configMap.get(msg.what);
						}

						if (DeviceParams.isInSampleList()) { // 采用采样事件
							post(new EventUploader(config));
						}
						break;
					case 4: //uc event触发
						// ucManager exists only after init has reached its creation, so a message
						// that arrives earlier is ignored.
						if (DeviceParams.isInSampleList() && ucManager!=null) { // 采用采样事件
							ucManager.uploadCache();
						}
						break;
					case 5: //实时事件补传
						if (configMap != null) {
							config = configMap.get(msg.what);
						}
						LOG.d("realtime2 bevent SCENE_REALTIME_REPAIR realtimeConfig: " + config);
						if (DeviceParams.isInSampleList()) {// 采用采样事件
							post(new EventUploader(config));
						}
						break;

					case 6:
					case 7:
						if (configMap != null) {
							config = configMap.get(msg.what);
						}

						if (DeviceParams.isInSampleList()) { // 采用采样事件
							post(new EventUploader(config));
						}

						boolean needLoop3 =  msg.arg1 ==1;
						if(needLoop3){
							// A config delay is used only when it is positive. For example, a
							// delay of 0 with uploadTimerMillis at 900000 schedules the next run
							// in 900000 ms.
							long delayTime3 = config != null && config.getDelayTime() > 0 ? config.getDelayTime() : RepairSettings.uploadTimerMillis;
							BEvent.trigUploadTimer(delayTime3, 1, config);
						}
						break;
					default:
						break;
				}
			}
		};
		// Main-thread handler used by exit and quitThread.
		mainHandler = new Handler(Looper.getMainLooper());

		eventSender = new EventQueue();

		try {
			// Configs always live in the internal cache, while the logs prefer external storage.
			configPath = APP.getAppContext().getCacheDir().getAbsolutePath() + "/configs";
			File externalCacheDir = getAppContext().getExternalCacheDir();
			if (externalCacheDir == null) {
				// Throwing here sends a null external dir down the same fallback path as a failing
				// call.
				throw new IllegalStateException("External cache dir unavailable");
			}
			sLogPath = externalCacheDir + File.separator + ".mob_analysis";
		} catch (Throwable t) { // some phones have no external storage
			LOG.e("getExternalCacheDir fail",t);
			try {
				sLogPath = getAppContext().getCacheDir() + File.separator + ".mob_analysis";
			} catch (Exception e) {
				LOG.e("getCacheDir fail",t);
				// If the internal cache also fails, init returns with initialized still false,
				// even though handlerThread and the handlers already exist.
				return;
			}
		}

		FILE.createDir(sLogPath);

		// Upload settings are read from SPHelperTemp with these defaults: 300 KB (307200 bytes)
		// per upload, 100 for the interval, 30 reserve days and a 15-minute timer. updateConfig
		// only writes these keys, so new values apply from the next init.
		RepairSettings.allowNetworkType = SPHelperTemp.getInstance().getString("allownetworktype", "-1");
		RepairSettings.singleUploadSize = SPHelperTemp.getInstance().getLong("singleuploadsize", 300 * 1024);
		RepairSettings.uploadIntervalTime = SPHelperTemp.getInstance().getInt("uploadintervaltime", 100);
		RepairSettings.reserveDays = SPHelperTemp.getInstance().getInt("reservedays", 30);
		RepairSettings.uploadTimerMillis = SPHelperTemp.getInstance().getLong("uploadtimermillis",1000*60*15);

		// From here on the event entry points accept events; the flag is set only after the paths
		// and settings are ready.
		initialized = true;

		ucManager= new UcEventCollector();
		ucManager.triggerUpload();

		LOG.d("realtime2 bevent init");
		realtimeRepairManager= new RealTimeRepairManager();
		realtimeRepairManager.triggerUpload();


		// Work is queued in order on the handler: the session event, then a timer message with no
		// delay (what 1, arg1 1) that uploads and starts the 15-minute loop, then loadConfigs.
		postSessionEvent();
		trigUploadTimer(0,1);
		// Reading and deserializing the config file happens on the handler thread rather than on
		// the caller's.
		uploadHandler.post(new Runnable() {
			@Override public void run() {
				loadConfigs();
			}
		});

	}

	/**
	 * Replaces configMap with the map that exit serialized to configPath; a missing file leaves it
	 * as it is. For each config flagged runOnAppStart, it creates the log directory and schedules
	 * an immediate message for that scene. Any read or cast failure is logged, and configMap then
	 * keeps its earlier value.
	 */
	private static  void loadConfigs(){
		try {

			//如果不存在 就直接返回
			if (!FILE.isExist(configPath)) {
				return;
			}

			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(configPath));
			configMap = (ConcurrentHashMap<Integer, EventConfig>)ois.readObject();
			ois.close();

			if (configMap != null) {
				Collection<EventConfig> eventConfigs = configMap.values();

				for (EventConfig config : eventConfigs) {
					if (config != null && config.runOnAppStart()) {

						FILE.createDir(config.getLogPath());
						if (configMap == null) {
							configMap = new ConcurrentHashMap<Integer, EventConfig>();
						}
						configMap.put(config.getScene(), config);

						// Delay 0 with arg1 1 makes scenes 2, 6 and 7 start looping, while scenes
						// 3 and 5 upload once.
						trigUploadTimer(0, 1, config);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e(e);
		}
	}

	/**
	 * @Description: 打开或者关闭debug模式
	 * @param enabled void
	 */
	public static void setDebugEnabled(boolean enabled) {
		// Takes effect for the CrashHandler wrapping only if called before init.
		RepairSettings.DEBUG = enabled;
	}

	/**
	 * @Description: 记录事件
	 * @param eventId void
	 */
	public static void event(String eventId) {
		// A null map with three arguments resolves to the ArrayMap overload, the most specific
		// match, which ends in the six-argument event with isTopic false.
		event(eventId, null, false);
	}

	/**
	 * 实时上报
	 * @param eventId
	 * @param realTime
	 */
	public static void event(String eventId, boolean realTime) {
		event(eventId, null, realTime);
	}

	/**
	 * Text that parses as a JSON object is sent, re-serialized, as an "event"-type string param.
	 * On any failure the raw text is wrapped as {"key": object} and sent as a map event.
	 */
	public static void event(String eventId,String object) {

		try {
			JSONObject jsonObject = new JSONObject(object);
			event("event", eventId, jsonObject.toString(), false);
		} catch (Throwable tr) {
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			map.put("key", object);
			BEvent.event(eventId, map);
		}
	}

	/**
	 * The number is sent as its decimal string under "key"; for example, 5 becomes {"key":"5"}.
	 */
	public static void event(String eventId,int object) {

		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("key", String.valueOf(object));
		BEvent.event(eventId, map);
	}

	public static void event(String eventId, HashMap<String, String> param) {
		event(eventId, param, false);
	}


	public static void event(String eventId, Map<String, String> param, boolean realTime) {

		// Before init the event is dropped with no report. An empty event id or any empty param
		// key is reported through CrashHandler.throwCustomCrash, and the event is then dropped.
		if (!initialized)
			return;

		if (TextUtils.isEmpty(eventId)) {
			CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
			return;
		}


		if (param != null) {//判断数据的合法性
			Set<String> keys = param.keySet();
			for (String key : keys) {
				if (TextUtils.isEmpty(key)) {
					CrashHandler.throwCustomCrash(new IllegalArgumentException("event params key not be null"));
					return;
				}
			}
		}

		// Route choice: real-time goes straight to an uploader task, a crash mark "true" goes to a
		// synchronous queue add, and everything else becomes a handler-thread queue add.
		if (realTime) {
			RealTimeUploader uploader = new RealTimeUploader(eventId, param);
			LOG.d("post realTime event... ");
			post(uploader);
		} else if(param != null && param.containsKey(CRASH_MARK) && param.get(CRASH_MARK).equals("true")){
			//崩溃标记的事件直接加入队列，不经过上报线程
			param.remove(CRASH_MARK);
			// CRASH_MARK is removed from the caller's own map, so the map must be mutable. The
			// record is added on the calling thread without waiting for the upload handler.
			EventRecord record = new EventRecord("eventInfo", eventId, param);
			eventSender.addEvent(record);
		} else {
			// The record is built later on the handler thread.
			postEvent("eventInfo", eventId, param);
		}
	}

	/**
	 * 值只支持String、JSONArray和JSONObject类型，key为topic的值用作上报主题
	 * @param eventId
	 * @param param
	 */
	@Deprecated
	public static void eventObject(String eventId, ArrayMap<String, Object> param) {

		// Always sent in real time. The "topic" entry becomes the upload topic, and only String,
		// JSONArray and JSONObject values are kept. For example, {"topic":"t","a":"1","b":2} sends
		// {"event_id":id,"params":{"a":"1"}} to topic "t".
		if (!initialized)
			return;

		if (TextUtils.isEmpty(eventId)) {
			CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
			return;
		}

		if (param != null) {//判断数据的合法性
			Set<String> keys = param.keySet();
			for (String key : keys) {
				if (TextUtils.isEmpty(key)) {
					CrashHandler.throwCustomCrash(new IllegalArgumentException("event params key not be null"));
					return;
				}
			}
		}

		JSONObject jsonParams = null;
		String topic = null;
		try {
			JSONObject jsonP = new JSONObject();
			if (null != param && !param.isEmpty()) {
				for (Map.Entry<String, Object> entry : param.entrySet()) {
					String keyItem = entry.getKey();
					Object valueItem = entry.getValue();
					if (!TextUtils.isEmpty(keyItem) && valueItem != null) {

						if (TextUtils.equals("topic", keyItem)) {
							// The topic value must be a String, since the cast sits outside the
							// JSONException handling.
							topic = (String) valueItem;
							continue;
						}

						// 只保留string，jsonarray和jsonobject类型的值
						if (valueItem instanceof String) {

							jsonP.put(entry.getKey(), valueItem);
						} else if (valueItem instanceof JSONArray || valueItem instanceof JSONObject) {

							jsonP.put(entry.getKey(), valueItem);
						}
					}
				}
			}

			JSONObject jsonPrarm = new JSONObject();
			String param_id = TextUtils.isEmpty(eventId) ? "" : eventId;
			jsonPrarm.put("event_id", param_id);
			jsonPrarm.put("params", jsonP);

			jsonParams = jsonPrarm;
		} catch (JSONException e) {
			// On a JSON failure jsonParams stays null, and the uploader is still posted with it.
			LOG.e("buildDataParams fail::",e);
		}

		RealTimeUploader uploader = new RealTimeUploader(topic, eventId, jsonParams);
		LOG.d("post realTime event... ");
		post(uploader);
	}

	/**
	 * 值只支持String、JSONArray和JSONObject类型，key为topic的值用作上报主题
	 * @param eventId
	 * @param param
	 */
	@VersionCode(720)
	public static void eventObjectNew(String eventId, HashMap<String, Object> param) {

		// Filters values and extracts the topic the same way as eventObject, but sends the flat
		// params object with no event_id wrapper and passes true as the last RealTimeUploader
		// argument.
		if (!initialized)
			return;

		if (TextUtils.isEmpty(eventId)) {
			CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
			return;
		}

		if (param != null) {//判断数据的合法性
			Set<String> keys = param.keySet();
			for (String key : keys) {
				if (TextUtils.isEmpty(key)) {
					CrashHandler.throwCustomCrash(new IllegalArgumentException("event params key not be null"));
					return;
				}
			}
		}

		JSONObject jsonParams = null;
		String topic = null;
		try {
			JSONObject jsonP = new JSONObject();
			if (null != param && !param.isEmpty()) {
				for (Map.Entry<String, Object> entry : param.entrySet()) {
					String keyItem = entry.getKey();
					Object valueItem = entry.getValue();


					if (!TextUtils.isEmpty(keyItem) && valueItem != null) {

						if (TextUtils.equals("topic", keyItem)) {
							topic = (String) valueItem;
							continue;
						}

						// 只保留string，jsonarray和jsonobject类型的值
						if (valueItem instanceof String) {

							jsonP.put(entry.getKey(), valueItem);
						} else if (valueItem instanceof JSONArray || valueItem instanceof JSONObject) {

							jsonP.put(entry.getKey(), valueItem);
						}
					}
				}
			}

			jsonParams = jsonP;
		} catch (JSONException e) {
			LOG.e("buildDataParams fail::",e);
		}

		// Posted even when jsonParams is null after a JSON failure.
		RealTimeUploader uploader = new RealTimeUploader(topic, eventId, jsonParams,true);
		LOG.d("post realTime event... ");
		post(uploader);
	}

	public static void event(String eventId, ArrayMap<String, String> param) {
		event(eventId, param, false);
	}

	/**
	 * Delegates with isTopic false and no config, so a non-empty eventId is required.
	 */
	public static void event(String eventId, ArrayMap<String, String> param, boolean realTime) {
		event(null, false,eventId, param, realTime, null);
	}


	/**
	 * Topic-based event with no event id; isTopic true is what lets the id be empty.
	 */
	public static void clickEvent(Map<String, String> param,boolean realTime, EventConfig config) {
		event(TopicNames.USER_CLICK,true,null, param, realTime,config);
	}

	/**
	 * realTime chooses between the USER_SHOWN_RT and USER_SHOWN topics.
	 */
	public static void showEvent(Map<String, String> param, boolean realTime,EventConfig config) {
		if (realTime) {
			event(TopicNames.USER_SHOWN_RT,true,null, param, realTime,config);
		}  else {
			event(TopicNames.USER_SHOWN,true,null, param, realTime,config);
		}
	}

	/**
	 * The given topic is used in both modes; realTime only chooses the route taken in the
	 * six-argument event.
	 */
	public static void showEvent(String topic,Map<String, String> param, boolean realTime,EventConfig config) {

		if (realTime) {
			event(topic,true,null, param, realTime,config);
		}  else {
			event(topic,true,null, param, realTime,config);
		}
	}

	public static void event(String topic,boolean isTopic,String eventId, Map<String, String> param, boolean realTime, EventConfig config) {

		if (!initialized)
			return;
		// An event id is required only for id-based events; topic-based ones skip this check.
		if (TextUtils.isEmpty(eventId) && !isTopic) {
			CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
			return;
		}

		if (param != null) {//判断数据的合法性
			Set<String> keys = param.keySet();
			for (String key : keys) {
				if (TextUtils.isEmpty(key)) {
					CrashHandler.throwCustomCrash(new IllegalArgumentException("event params key not be null"));
					return;
				}
			}
		}

		if (realTime) {
			RealTimeUploader uploader;
			// The uploader is keyed by event id or by topic, and the config is attached in both
			// cases.
			if (!isTopic) {
				uploader = new RealTimeUploader(eventId, param);
			} else {
				uploader = new RealTimeUploader(topic, param,true);
			}
			uploader.setConfig(config);
			LOG.d("post realTime event... ");
			post(uploader);
		} else if(param != null && param.containsKey(CRASH_MARK) && param.get(CRASH_MARK).equals("true")){
			//崩溃标记的事件直接加入队列，不经过上报线程
			param.remove(CRASH_MARK);
			EventRecord record = new EventRecord("eventInfo", eventId, param);
			eventSender.addEvent(record);
		} else {
			if (isTopic) {
				// Non-real-time topic events always go to the default eventSender as
				// TsvEventRecord type 2; the config is not used on this path.
				final Map<String, String> params = param;
				post(new Runnable() {
					@Override
					public void run() {
						TsvEventRecord record = new TsvEventRecord("", 2, topic, params);
						eventSender.addEvent(record);
					}
				});

			} else {
				postEvent("eventInfo", eventId, param);
			}

		}
	}

	/**
	 * Queues a preformatted string payload. With a config, the record goes to that scene's queue,
	 * which is created and registered on first use, and the config is stored in configMap. Without
	 * a config, the record goes to the default queue as data type 2.
	 */
	public static void event(final String topic, final String s, final EventConfig config) {
		post(new Runnable() {
			@Override
			public void run() {

				int type = config == null ? 2 : config.getDataType();
				TsvEventRecord record = new TsvEventRecord("",type, topic, s);
				if (config != null) {
					if (!TextUtils.isEmpty(config.getLogPath())) {
						FILE.createDir(config.getLogPath());
					}
					if (configMap == null) {
						configMap = new ConcurrentHashMap<Integer, EventConfig>();
					}
					if (eventQueues == null) {
						eventQueues = new ConcurrentHashMap<Integer, EventQueue>();
					}

					EventQueue evenSender = eventQueues.get(config.getScene());
					if (evenSender == null) {
						evenSender = new EventQueue(config);
						addEventQueue(config, evenSender);
					}
					BEvent.configMap.put(config.getScene(), config);

					evenSender.addEvent(record);

					// This check and the handler's rescheduling both run on the handler thread, so
					// a looping scene always has its next message pending here and only one loop
					// runs per scene. A scene that does not loop gets a fresh immediate upload.
					if (!uploadHandler.hasMessages(config.getScene())) {
						trigUploadTimer(0, 1, config);
					}

				} else {
					eventSender.addEvent(record);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread; ucManager is created during init right after initialized is
	 * set.
	 */
	public static void eventUc(Map<String, String> param) {
		if (!initialized)
			return;
		ucManager.postParams(param);
	}

	/**
	 * Replaces any queue already registered for the scene; config must be non-null.
	 */
	public static void addEventQueue(final EventConfig config, EventQueue eventSender) {
		if (eventQueues == null) {
			eventQueues = new ConcurrentHashMap<Integer, EventQueue>();
		}

		BEvent.eventQueues.put(config.getScene(), eventSender);

	}

	/**
	 * A null config is ignored, but the map is still created.
	 */
	public static void addConfigs(EventConfig config) {
		if (configMap == null) {
			BEvent.configMap = new ConcurrentHashMap<Integer, EventConfig>();
		}
		if( config != null){
			BEvent.configMap.put(config.getScene(), config);
		}

	}

	public static void pushEvent(Map<String, String> param,boolean realTime,  EventConfig config) {
		event(TopicNames.USER_RASH_PUSH,true,null, param, realTime,config);
	}

	/**
	 * A non-null string param is required. Off the real-time path, "event" maps to eventInfo and
	 * "page" maps to pageInfo; any other type is dropped silently.
	 */
	public static void event(String type, String eventId, String param, boolean realTime) {

		if (!initialized)
			return;

		if (TextUtils.isEmpty(eventId)) {
			CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
			return;
		}

		if (param == null) {//判断数据的合法性
			CrashHandler.throwCustomCrash(new IllegalArgumentException("param Could not be null"));
			return;
		}

		if (realTime) {
			RealTimeUploader uploader = new RealTimeUploader(eventId, param);
			LOG.d("post realTime event... ");
			post(uploader);
		} else {
			if (TextUtils.equals("event", type)) {
				postTypedEvent("eventInfo", eventId, param);
			} else if (TextUtils.equals("page", type)) {
				postTypedEvent("pageInfo", eventId, param);
			}
		}
	}


	/**
	 * Unlike the event methods, this does not check initialized; before init, post drops the task.
	 * The map reference is captured and read when the task runs on the handler thread.
	 */
	public static void postEvent(final String type, final String eventId, final Map<String, String> param) {
		post(new Runnable() {
			@Override
			public void run() {

				EventRecord record = new EventRecord(type, eventId, param);
				eventSender.addEvent(record);
			}
		});

	}

	/**
	 * enqueueParams runs on the handler thread, in order with the other queued work.
	 */
	public static void postUcEvent(final KafkaEvent event){
		post(new Runnable() {
			@Override
			public void run() {
				ucManager.enqueueParams(event);
			}
		});
	}


	protected static void postTypedEvent(final String type, final String eventId, final String param) {
		post(new Runnable() {
			@Override
			public void run() {

				EventRecord record = new EventRecord(type, eventId, param);
				eventSender.addEvent(record);
			}
		});

	}

	private static void postSessionEvent() {
		post(new Runnable() {

			@Override
			public void run() {
				LOG.d("postSessionEvent...");
				// Queued during init, ahead of the first timer message, so it lands in the queue
				// before the first upload.
				eventSender.addEvent(new SessionEvent());
			}

		});
	}

	public static void postClientData() {
		// Uploads when the stored sign differs from the current one, or when "imei_key" is still
		// false and the retry count is at most 3. For example, with equal signs and the flag
		// false, a count of 3 uploads and a count of 4 skips. This method updates none of these
		// preferences.
		String clientDataSign = SPHelperTemp.getInstance().getString("clientdatasign", "");
		String signStr = DeviceParams.getClientDataSign(appContext);
		boolean isSendedIMEI = SPHelperTemp.getInstance().getBoolean("imei_key", false);
		int retryCount = SPHelperTemp.getInstance().getInt("imei_count_key", 0);

		if (!TextUtils.equals(clientDataSign, signStr) || (!isSendedIMEI && retryCount <= 3)) {
			LOG.d("postClientData...");
			post(new ClientDataUploader());
		}
	}

	/** 
	 * @Title: trigUploadTimer 
	 * @Description: 触发上传操作 
	 * @param delayMillis void
	 */
	public static void trigUploadTimer(long delayMillis,int arg1) {
		// Without a config the message uses what 1, the default timer case.
		trigUploadTimer(delayMillis, arg1,null);
	}

	/**
	 * @Title: trigUploadTimer
	 * @Description: 触发上传操作
	 * @param delayMillis void
	 */
	public static void trigUploadTimer(long delayMillis,int arg1,EventConfig config) {
		// Does nothing before init. Using the scene as what is what lets the config-based event
		// path find a pending timer with hasMessages(scene).
		if(uploadHandler!=null) {
			Message message = Message.obtain();
			message.arg1 = arg1;
			if (config != null) {
				message.what = config.getScene();
			} else {
				message.what = 1;
			}
			uploadHandler.sendMessageDelayed(message, delayMillis);
		}
	}

	/**
	 * @Description: Activity or Fragment view create
	 */
	public static void onActivityCreate(Activity activity) {
		// Each lifecycle hook records a pageInfo event whose id is the runtime class name, with a
		// "lifeCycle" param naming the hook. Null targets are logged and ignored, and calls made
		// before init are dropped.
		if (activity == null) {
			LOG.d("activity Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("lifeCycle", "onActivityCreate");
		postEvent("pageInfo", activity.getClass().getName(), params);
	}

	public static void onActivityResume(Activity activity) {
		if (activity == null) {
			LOG.d("activity Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("lifeCycle", "onActivityResume");
		postEvent("pageInfo", activity.getClass().getName(), params);
	}

	public static void onActivityPause(Activity activity) {
		if (activity == null) {
			LOG.d("activity Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("lifeCycle", "onActivityPause");
		postEvent("pageInfo", activity.getClass().getName(), params);
	}

	public static void onFragmentCreate(Fragment fragment) {
		if (fragment == null) {
			LOG.d("fragment Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		// The fragment hooks swallow any exception, so a failure here never reaches the caller.
		try {
			Map<String, String> params = new ArrayMap<String, String>();
			params.put("lifeCycle", "onFragmentCreate");
			postEvent("pageInfo", fragment.getClass().getName(),params);
		} catch (Throwable e) {
		}
	}

	public static void onFragmentResume(Fragment fragment) {
		if (fragment == null) {
			LOG.d("fragment Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		try {
			Map<String, String> params = new ArrayMap<String, String>();
			params.put("lifeCycle", "onFragmentResume");
			postEvent("pageInfo", fragment.getClass().getName(),params);
		} catch (Exception e) {
		}
	}

	public static void onFragmentPause(Fragment fragment) {
		if (fragment == null) {
			LOG.d("fragment Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		try {
			Map<String, String> params = new ArrayMap<String, String>();
			params.put("lifeCycle", "onFragmentPause");
			postEvent("pageInfo", fragment.getClass().getName(),params);
		} catch (Throwable e) {
		}
	}

	/**
	 * @Description: 页面视图存活周期的开始，结束
	 * @param  view
	 * @return void 
	 */
	public static void onPageStart(View view) {
		// Page start and end use the view's class name, so views of the same class share an id.
		if (view == null) {
			LOG.d("view Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("lifeCycle", "onPageStart");
		postEvent("pageInfo", view.getClass().getName(),params);
	}

	public static void onPageEnd(View view) {
		if (view == null) {
			LOG.d("view Could not be null ");
			return;
		}
		if (!initialized) {
			return;
		}
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("lifeCycle", "onPageEnd");
		postEvent("pageInfo", view.getClass().getName(),params);
	}



	public static Context getAppContext() {
		// Falls back to APP.getAppContext when init has not yet stored a context.
		if(appContext==null){
			appContext= APP.getAppContext();
		}
		return appContext;
	}

	public static void post(Runnable r) {
		// Tasks posted before init are dropped; after quitThread the handler still exists, but its
		// looper no longer runs new tasks.
		if (uploadHandler != null) {
			uploadHandler.post(r);
		}
	}

	protected static void postDelayed(Runnable r, long delayMillis) {
		if (uploadHandler != null) {
			uploadHandler.postDelayed(r, delayMillis);
		}
	}

	/**
	 * @param singleUploadSize     每次上传的最大字节数
	 * @param reserveDays          日志保留天数
	 * @param uploadIntervalTime   上传频率
	 * @param allowNetworkType     允许上传网络类型
	 * @param uploadTimerMillis    定时上传间隔
	 */
	public static void updateConfig(long singleUploadSize, int reserveDays, int uploadIntervalTime, String allowNetworkType,long uploadTimerMillis) {
		// Only persists the values; RepairSettings stays unchanged until the next init reads them.
		SPHelperTemp.getInstance().setLong("singleuploadsize", singleUploadSize);
		SPHelperTemp.getInstance().setLong("uploadtimermillis", uploadTimerMillis);
		SPHelperTemp.getInstance().setInt("uploadintervaltime", uploadIntervalTime);
		SPHelperTemp.getInstance().setString("allownetworktype", allowNetworkType);
		SPHelperTemp.getInstance().setInt("reservedays", reserveDays);
	}

	public static void exit(final int type) {
		LOG.d("exit...");

		if (configMap != null) {
			try {
				// Scene 5 is removed before saving, so loadConfigs at the next start never
				// restores it.
				configMap.remove(Integer.valueOf(5));
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(configPath));
				oos.writeObject(configMap);
				oos.close();
			} catch (Exception e) {
				e.printStackTrace();
				LOG.e(e);
			}
		}

		// Type 1 writes the close event on the caller's thread. Other types run it at the front of
		// the main queue, ahead of the quit that quitThread posts next.
		if (type == 1) {
			postAppCloseEvent(type);
		} else {
			if(mainHandler!=null) {
				mainHandler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						postAppCloseEvent(type);
					}
				});
			}
		}

		quitThread();
	}

	private static void postAppCloseEvent(int type) {
		Map<String, String> params = new ArrayMap<String,String>();
		params.put("type", "" + type);

		EventRecord record = new EventRecord("eventInfo", "app_close", params);
		// Adds the record and flushes it at once on the current thread, not through the upload
		// handler.
		eventSender.addEventAndFlush(record,true);
	}

	/**
	 * Has no initialized check and relies on init having created eventSender; the record is added
	 * and flushed on the caller's thread.
	 */
	public static void onApplicationBackgroud() {

		ArrayMap<String,String> params = new ArrayMap<String,String>();
		EventRecord record = new EventRecord("eventInfo", "app_backgroud", params);
		eventSender.addEventAndFlush(record, true);
	}

	private static void quitThread() {
		LOG.d("Call destroy()");

		if(mainHandler!=null) {
			mainHandler.post(new Runnable() {
				@Override public void run() {
					if (handlerThread != null) {
						// quitSafely, available from API 18, lets messages that are already due
						// run before the looper stops; older versions use quit, which drops all
						// pending messages.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							try {
								handlerThread.quitSafely();
							} catch (Throwable e) {
								LOG.e("quitSafely：",e);
							}
						} else {
							handlerThread.quit();
						}
					}
				}
			});
		}
	}

	/**
	 * Failed real-time events are handed to the repair manager; before init creates it, they are
	 * dropped after logging.
	 */
	public static void addRealtimeFailedEvent(String eventId, Map<String, String> param) {
		LOG.d("realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
		if (realtimeRepairManager != null) {
			realtimeRepairManager.postMapEvent(eventId, param);
		}
	}

	public static void addRealtimeFailedEvent(String eventId, String param) {
		LOG.d("realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
		// The string-payload variant of the map version above, passed to the repair manager's
		// postEvent.
		if (realtimeRepairManager != null) {
			realtimeRepairManager.postEvent(eventId, param);
		}
	}
}
