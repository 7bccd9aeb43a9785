/*
 * Asks the server which message tasks to run and turns its reply into ChannelTask objects for
 * MsgChannelManager. execute builds a query of task ids and versions from the first available of
 * three sources: a forced refresh list in preferences, due backups plus uncached tasks, or
 * MsgChannel.buildTaskQuery. It appends the old user and posts the query as UTF-8 bytes. The
 * listener parses the reply's data array. A task whose version matches its backup only gets its
 * preTime refreshed and a notification, while any other task is dispatched as a new ChannelTask.
 * The listener also records the offset between the server clock, read from the date header, and
 * the device clock.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginUpdater;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.NetConfig;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteChannelTask extends ChannelTask
{
	private String oldUser;
	/**
	 * Replaced on each execute, and the listener set on it handles that request's reply.
	 */
	private HttpChannel channel;

	public RemoteChannelTask(int taskId, String oldUser)
	{
		super(taskId);
		this.oldUser = oldUser;
		this.enabled = true;
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void execute()
	{
		byte[] bf = null;
		try
		{
			String buildedTasks = buildRequestTasks();
			// No tasks to ask about means no request is sent at all.
			if (StringUtil.isEmpty(buildedTasks))
			{
				return;
			}

			String local = buildedTasks + buildExtraParams();
			LOG.I("LOG", "Execute:" + local);

			channel = new HttpChannel();
			channel.setListener(new HttpChannelListener()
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
					if (id == 6)
					{
						// response body received
						try
						{
							// A received body marks the manager enabled before parsing, so this
							// happens even if the JSON proves invalid.
							MsgChannelManager.getInstance().setEnabled(true);
							byte[] bf = (byte[]) param;
							String response = new String(bf, "UTF-8");
							JSONObject jsonObject = new JSONObject(response);
							LOG.I("LOG", "result:" + response);
							JSONArray jsonParams = jsonObject.optJSONArray("data");
							int len = jsonParams == null ? 0 : jsonParams.length();
							for (int i = 0; i < len; i++)
							{
								JSONObject jsonObj = jsonParams.getJSONObject(i);
								ChannelTask task = parseTask(jsonObj);
								if (task != null)
								{
									MsgChannelManager.getInstance().dispatch(task);
								}
							}
						} catch (Exception e)
						{
							LOG.e(e);
						}
					} else if (id == 10)
					{
						// response headers: keep the offset to the server clock
						Map<String, String> heads = (Map<String, String>) param;
						if (heads != null && !heads.isEmpty())
						{
							String dateStr = heads.get("date");
							if (!StringUtil.isEmpty(dateStr))
							{
								try
								{
									// The offset is server time minus device time, so a server
									// 2000 ms ahead stores 2000, saved in preferences under
									// ServerDateLen; an unparsable date is caught and logged.
									long time = new Date(dateStr).getTime();
									NetConfig.serverTimeOffset = time - System.currentTimeMillis();
									SPHelperTemp.getInstance().setLong("ServerDateLen", NetConfig.serverTimeOffset);
									LOG.I("LOG", "time:" + time);
								} catch (Throwable e)
								{
									LOG.e(e);
								}
							}
						}
					} else if (id == 0)
					{
						MsgChannelManager.getInstance().isEnabled();
					}
				}
			});
			bf = local.getBytes("UTF-8");
		} catch (Exception e)
		{
			LOG.e(e);
		}

		// bf stays null if anything above threw, so nothing is posted.
		if (bf != null && bf.length != 0)
		{
			StringBuilder sbUrl = new StringBuilder(URL.URL_INIT_MSG_TASK);
			String packageName = APP.getAppContext().getPackageName();
			if (packageName != null)
			{
				sbUrl.append("?package=" + packageName);
			} else
			{
				sbUrl.append("?package=");
			}

			channel.postBytesIdentity(URL.appendURLParam(sbUrl.toString()), bf);
		}
	}

	private ChannelTask parseTask(JSONObject jsonObj)
	{
		if (jsonObj == null)
			return null;

		try
		{
			int taskId = jsonObj.optInt("task", 0);
			// Missing fields default to 0, an empty string or N, so a task without flag Y is built
			// disabled.
			long interval = jsonObj.optInt("interval", 0);
			String version = jsonObj.optString("version", "");
			boolean enabled = jsonObj.optString("flag","N").equalsIgnoreCase("Y");
			long preTime = jsonObj.optLong("preTime", 0);
			String data = jsonObj.optString("data", "");
			int route = jsonObj.optInt("route", 0);

			String localConfig = BackupStore.getInstance().readFile(String.valueOf(taskId));
			if (!StringUtil.isNullOrEmpty(localConfig))
			{
				JSONObject localJson = new JSONObject(localConfig);
				String localVersion = localJson.optString("version", "");
				String localData = localJson.optString("data", "");
				LOG.I("LOG", "TaskId:" + taskId + " Version:" + localVersion + " equalsIgnoreCase:" + localVersion.equalsIgnoreCase(version));
				// Versions compare case-insensitively. On a match the stored backup is kept and
				// its preTime refreshed, both the local and the received data are reported, and no
				// new task is returned.
				if (localVersion.equalsIgnoreCase(version))
				{
					BackupStore.getInstance().updatePreTime(String.valueOf(taskId));
					MsgChannelManager.getInstance().notifyResult(taskId, version, BackupStore.getInstance().getFilePath(String.valueOf(taskId)), localData, data);
					return null;
				}
			}
			// A new or changed task keeps the server's route, so route 1 makes it download from
			// the URL in its data.
			ChannelTask task = new ChannelTask(taskId);
			task.setParams(preTime, interval, enabled, version, data, route);
			return task;
		} catch (Exception e)
		{
			LOG.e(e);
		}
		return null;
	}

	private String buildExtraParams()
	{
		return "&fid=76&oldUsr=" + oldUser;
	}

	/**
	 * Builds tasks=...&versions=... with one version per id in matching order. A forced refresh
	 * list wins over everything else, and an empty backup store falls back to
	 * MsgChannel.buildTaskQuery.
	 */
	private String buildRequestTasks()
	{
		int size, cachedLen, len;
		List<File> backups = BackupStore.getInstance().listBackupFiles();
		size = backups == null ? 0 : backups.size();
		LOG.I("LOG", "FileList:" + size);

		String force = localRefreshParams();
		if (!StringUtil.isEmpty(force))
		{
			LOG.I("LOG", "force:" + force);
			return force;
		}

		if (size == 0)
		{
			LOG.I("LOG", "initTaskIds");
			return MsgChannel.buildTaskQuery();
		}

		StringBuilder task_ids = new StringBuilder();
		StringBuilder task_vers = new StringBuilder();

		for (int i = 0; i < size; i++)
		{
			File f = backups.get(i);
			String fn = f.getName();
			// Backup names are split on underscores and the second part is used as the task key,
			// so a name like x_12 reads backup 12.
			String[] ar = fn.split("_");
			if (ar != null && ar.length >= 2)
			{
				String content = BackupStore.getInstance().readFile(ar[1]);
				String[] result = filterDueTask(content, ar[1]);
				if (result != null && result.length > 1)
				{
					task_ids.append(result[0]).append(",");
					task_vers.append(StringUtil.isEmpty(result[1])?"0":result[1]).append(",");
				}
			}
		}

		Integer[] cache = MsgChannel.getUncachedTasks();
		cachedLen = cache == null ? 0 : cache.length;
		// Uncached tasks are always asked for with version 0.
		for (int i = 0; i < cachedLen; i++)
		{
			task_ids.append(cache[i]).append(",");
			task_vers.append("0").append(",");
		}

		len = task_ids.length();
		cachedLen = task_vers.length();
		if (len == 0 || cachedLen == 0)
		{
			return "";
		}
		// Drops the trailing comma: backups for task 3 at version 2 and task 17 with no version,
		// plus uncached task 5, give tasks=3,17,5 and versions=2,0,0.
		task_ids.deleteCharAt(len - 1);
		task_vers.deleteCharAt(cachedLen - 1);

		String pluginData = null;
		try
		{
			// task 17 also sends the plugin versions
			if (task_ids.indexOf(String.valueOf(17)) >= 0)
			{
				HashMap<String, Double> pluginMap = new HashMap<String, Double>();
				// 取已安装的插件
				ConcurrentHashMap<String, Plug_Manifest> plugins = PluginManager.getInstalledPlugin();

				// 取默认插件
				HashMap<String, Double> plugins2 = PluginManager.getDefaultPlugin();
				if (plugins2 != null)
				{
					// Default plugin versions go in first, and an installed plugin replaces one
					// only with a higher version, so default 1.0 and installed 1.2 send 1.2.
					pluginMap.putAll(plugins2);
				}

				if (plugins != null)
				{
					Set<String> plugKey = plugins.keySet();
					for (String keyId : plugKey)
					{
						Plug_Manifest pm = plugins.get(keyId);
						Double version = pm.getVersion();
						if (pluginMap.containsKey(keyId))
						{
							Double tmpVer = pluginMap.get(keyId);
							if (tmpVer < version)
							{
								pluginMap.put(keyId, version);
							}

						} else
						{
							pluginMap.put(keyId, version);
						}
					}
				}

				HashMap<String, Double> checkPlugins = PluginUpdater.getInstance().getPluginsToCheck();
				if (checkPlugins != null)
				{
					for (String key : checkPlugins.keySet())
					{
						if (pluginMap.containsKey(key))
						{
							// Plugins returned by getPluginsToCheck are left out of the list.
							pluginMap.remove(key);
						}
					}
				}
				// {"17":[{"id":...,"version":...}, ...]}
				if (pluginMap != null)
				{
					JSONObject obj = new JSONObject();
					JSONArray array = new JSONArray();
					for (String key : pluginMap.keySet())
					{
						JSONObject pg = new JSONObject();
						try
						{
							pg.put("id", key);
							pg.put("version", pluginMap.get(key));
						} catch (JSONException e)
						{
							LOG.e(e);
						}
						array.put(pg);
					}
					obj.put(String.valueOf(17), array);
					pluginData = obj.toString();
				}
			}
		} catch (Exception e)
		{
			LOG.e(e);
		}

		// If building the plugin JSON throws, pluginData stays null and the query is sent without
		// a data part.
		String plugParam = pluginData;
		return buildQuery(task_ids.toString(), task_vers.toString(), plugParam);
	}

	private String[] filterDueTask(String content, String fileName)
	{
		String[] result = null;

		try
		{
			JSONObject localJson = new JSONObject(content);

			int taskId = localJson.getInt("task");
			String version = localJson.getString("version");
			long interval = localJson.getLong("interval");
			// A missing preTime counts as now, so such a task is never due by time alone.
			long preTime = localJson.optLong("preTime", System.currentTimeMillis());
			String flag = localJson.getString("flag");
			long current = System.currentTimeMillis();

			// The interval is in seconds and must be positive. A system task is also asked for
			// whenever the manager is not enabled, whatever its timing.
			boolean getIt = interval > 0 && current - preTime > interval * 1000 && flag.equalsIgnoreCase("y");
			if (getIt || (MsgChannel.isSystemTask(taskId) && !MsgChannelManager.getInstance().isEnabled()))
			{
				result = new String[] { String.valueOf(taskId), version };
			}
		} catch (Exception e)
		{
			// A backup that cannot be read as this JSON is deleted and skipped.
			BackupStore.getInstance().deleteFile(fileName);
		}

		return result;
	}

	private String localRefreshParams()
	{
		// Reads a preference shaped like {"refresh":[{"id":"3","ver":"2"}]}, where a missing id or
		// ver becomes "0". An empty or invalid value throws, is ignored, and yields an empty
		// string.
		String refreshData = SPHelperTemp.getInstance().getString("push_refresh_pull", "");
		try
		{
			JSONObject obj = new JSONObject(refreshData);
			JSONArray jsonParams = obj.optJSONArray("refresh");
			int len = jsonParams == null ? 0 : jsonParams.length();

			StringBuilder task_ids = new StringBuilder();
			StringBuilder task_vers = new StringBuilder();
			for (int i = 0; i < len; i++)
			{
				JSONObject jsonObj = jsonParams.getJSONObject(i);
				String taskId = jsonObj.optString("id", "0");
				String version = jsonObj.optString("ver", "0");
				task_ids.append(taskId + ",");
				task_vers.append(version + ",");
			}

			len = task_ids.length();
			if (len == 0 || task_vers.length() == 0)
			{
				return "";
			}
			task_ids.deleteCharAt(len - 1);
			task_vers.deleteCharAt(task_vers.length() - 1);
			// No plugin data is sent with a forced refresh.
			return buildQuery(task_ids.toString(), task_vers.toString(), null);
		} catch (Exception e)
		{
		}
		return "";
	}

	private String buildQuery(String ids, String vers, String data)
	{
		// Either list being empty gives an empty string, which makes execute send nothing.
		if (StringUtil.isEmpty(ids) || StringUtil.isEmpty(vers))
		{
			return "";
		}

		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append("tasks=" + ids);
		sbUrl.append("&versions=" + vers);
		if (!TextUtils.isEmpty(data))
		{
			sbUrl.append("&data=" + data);
		}
		return sbUrl.toString();
	}

}
