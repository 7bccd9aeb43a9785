/*
 * Keeps plugins in step with the versions a server offers. requestUpdates loads installed versions
 * into localVersions, posts the forced-update ids plus a fixed list of ids, and for each offered
 * entry newer than the installed plugin stores a FileDownloadInfor in downloadInfos and calls
 * installDownloaded; updatePlugin does the same for one plugin through a GET request.
 * installDownloaded either installs a file already on disk (patching diff packages first) and
 * cancels its download, or starts the download. Outcomes go out as "action_plugin_install" or
 * "action_plugin_info" broadcasts, and the singleton's own receiver reacts to every install
 * broadcast, including its own, by rewriting localVersions and downloadInfos.
 */
package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.HttpJsonChannel;
import com.torbedor.iReader.idea.JsonCallback;
import com.torbedor.iReader.idea.ResponseWrapper;
import com.torbedor.iReader.plugin.PluginBase;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件更新逻辑
 * 调用入口：
 * 可以直接调用PluginUpdater.getInstance().requestUpdates()，从服务器获取插件版本，并安装新版本插件
 *           也可以调用PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, forceDown)安装指定的插件
 * 安装结束会发送action_plugin_install广播通知结果
 */

    public class PluginUpdater{
	
	/**
	 * 将某个版本号设置为不可能存在的版本号，用来标记不需要打补丁、不需要启动下载。
	 */
	public static int UNSET_VERSION = Integer.MAX_VALUE;
	/**
	 * An onError code equal to this value is reported by updatePlugin as a successful install.
	 */
	public static int ERROR_CODE_DOWNLOAD = 1;
	private static PluginUpdater instance;
	// 请求更新 or 请求安装中的插件ID
	private HashSet<String> pendingPlugins = new HashSet<String>();
	/**
	 * Keyed by plugin id (mFileName); an entry stays until an install broadcast or resetPlugin
	 * removes it, so later calls reuse it instead of asking the server again.
	 */
	private ConcurrentHashMap<String, FileDownloadInfor> downloadInfos = new ConcurrentHashMap<String, FileDownloadInfor>();
	/**
	 * Holds installed versions, or UNSET_VERSION after an install broadcast; isUpToDate and
	 * updatePlugin read it.
	 */
	private ConcurrentHashMap<String, Double> localVersions = new ConcurrentHashMap<String, Double>();

	/**
	 * The receiver is registered when getInstance first creates the singleton, so install
	 * broadcasts are tracked only from then on.
	 */
	private PluginUpdater(){
		// 增加安装广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_plugin_install");
		filter.addAction("action_plugin_download");
		ActionManager.registerBroadcastReceiver(installReceiver, filter);
	}
	
	public static PluginUpdater getInstance()
	{
		if(instance==null)
		{
			synchronized (PluginUpdater.class) {
				if(instance==null)
					instance = new PluginUpdater();
			}
		}
		return instance;
	}
	
	/**
	 * 从服务器返回的结果与当前最新版本版本比较，下载新安装版插件；根据默认插件列表，下载指定版本插件
	 */
	public void requestUpdates()
	{
		// localVersions must be filled first, because getPluginsToCheck reads it to choose the
		// forced ids.
		loadInstalledVersions();
		HashMap<String, Double> params = getPluginsToCheck();
		byte[] paramBs = buildRequestBody(params);
		// getPluginsToCheck always adds the fixed ids, so a null body here comes only from an
		// exception while building it.
		if(paramBs==null){
			return;
		}
		HttpChannel httpChannel = new HttpChannel();
		httpChannel.setListener(new HttpChannelListener() {  

			@Override
			public void onHttpEvent(HttpRequestTask httpChannel, int eventType, Object msg) {
				// Event 6 carries the response as a byte array; event 0 reports failure for every
				// requested id; other events are ignored.
				switch (eventType){
					case 6:
						try {
							byte[] buf = (byte[]) msg;
							String result = new String(buf, "UTF-8");
							//包含解析逻辑
							JSONObject json = new JSONObject(result);
							// The response nests a top-level "data" array whose nodes hold a
							// "data" string that is itself a JSON array of plugin entries; a
							// missing top array gives zero iterations.
							JSONArray root = json.optJSONArray("data");
							int length = root == null ? 0 : root.length();
							for (int i = 0; i < length; i++){
								JSONObject node = root.getJSONObject(i);
								JSONArray pluginList = new JSONArray(node.optString("data"));
								for (int j = 0; j < pluginList.length(); j++) {
									JSONObject data = pluginList.optJSONObject(j);
									FileDownloadInfor info = parseDownloadInfo(data);
									// Only offers newer than PluginManager's version are queued;
									// for example, installed 3.0 with 3.0 offered is skipped here
									// and then reported as success below.
									if(info!=null && PluginManager.getPluginVersion(info.mFileName) < info.mVersion){
										downloadInfos.put(info.mFileName, info);
										installDownloaded(info.mFileName);
									}
								}
							}
							//无需下载的插件
							for (String key : params.keySet()) {
								// Each requested id with no queued download gets a success
								// broadcast carrying its localVersions value, or the requested
								// version (0 for a fixed id that is not installed).
								if(!downloadInfos.containsKey(key)){
									//启动成功
									Double localVersion = localVersions.get(key);
									sendInstallSuccess(key, localVersion != null ? localVersion : params.get(key));
								}
							}
						}catch(Exception e) {
							// Any parse error reports failure for every requested id, even for ids
							// already queued above.
							LOG.E("log", e.getMessage());
							sendFailedInfo(params);
						}
						break;
					case 0:
						//启动失败
						sendFailedInfo(params);
						break;
					default:
						break;
				}
			}
		});
		StringBuilder urlStrb = new StringBuilder(URL.URL_INIT_MSG_TASK);
		String pkgName = APP.getAppContext().getPackageName();
        if(pkgName != null) {
            urlStrb.append("?package=" + pkgName);
        }else{
            urlStrb.append("?package=");
        }
		String url = URL.appendURLParam(urlStrb.toString());
		httpChannel.postBytesIdentity(url, paramBs);
	}

	/**
	 * Each id gets its own failure broadcast, with noPlugin false.
	 */
	private void sendFailedInfo(HashMap<String, Double> params) {
		for (String key : params.keySet()) {
			Intent bIntent = new Intent("action_plugin_info");
			bIntent.putExtra("actionSuccess", false);
			bIntent.putExtra("pluginId", key);
			bIntent.putExtra("noPlugin", false);
			ActionManager.sendBroadcast(bIntent);
		}
	}
	
	/**
	 * A plugin missing from localVersions is never up to date; for example, local 2.0 checked
	 * against 1.5 gives true.
	 */
	public boolean isUpToDate(String pluginID, double checkedVersion){
		Double d=localVersions.get(pluginID);
		return (d != null) && (d >= checkedVersion);
	}
	
	/**
	 * 读取已安装插件的版本
	 */
	private void loadInstalledVersions(){
		// Entries whose manifest is null are skipped; existing keys are overwritten but never
		// removed.
		ConcurrentHashMap<String,Plug_Manifest> installed = PluginManager.getInstalledPlugin();
		if(installed != null) {
			for (String key:installed.keySet()) {
				Plug_Manifest manifest = installed.get(key);
				if(manifest == null){
					continue;
				}
				double v = manifest.getVersion();
				localVersions.put(key, v);
			}
		}
	}
	
	/**
	 * 获取需要检查更新的插件及其版本
	 */
	public HashMap<String, Double> getPluginsToCheck()
	{
		HashMap<String,Double> services = new HashMap<String, Double>();
		ArrayList<String> forceUpdate = null;

		// The forced list comes from a class loaded by reflection after the diff config plugin
		// loads; on any failure the list stays null and only the fixed ids are checked.
		try {
			if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
				Class<?> cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
				Method m = cls.getDeclaredMethod("getForceUpdatePlugins", new Class[]{});
				forceUpdate = (ArrayList<String>) m.invoke(null,new Object[]{});
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}

		// Forced ids are sent with their installed version.
		for (String key : localVersions.keySet()) {
			if(forceUpdate!=null && forceUpdate.contains(key)){
				services.put(key, localVersions.get(key));
			}
		}
		// Each fixed id is added with version 0 unless it was already added as forced, so the map
		// is never empty.
		if(!services.containsKey("pluginwebdiff_common2")){
			services.put("pluginwebdiff_common2", 0d);
		}
		if(!services.containsKey("pluginwebdiff_common")){
			services.put("pluginwebdiff_common", 0d);
		}
		if(!services.containsKey("pluginwebdiff_ad")){
			services.put("pluginwebdiff_ad", 0d);
		}
		if(!services.containsKey("pluginwebdiff_business")){
			services.put("pluginwebdiff_business", 0d);
		}
		if(!services.containsKey("pluginwebdiff_bookshelfcard")){
			services.put("pluginwebdiff_bookshelfcard", 0d);
		}
		if(!services.containsKey("pluginweb_bookbrowser")) {
			services.put("pluginweb_bookbrowser", 0d);
		}
		if(!services.containsKey("pluginwebdiff_bookshelf")) {
			services.put("pluginwebdiff_bookshelf", 0d);
		}
		return services;
	}

	/**
	 * Builds a form body "tasks=17&versions=0&fid=76&data=" followed by a JSON object whose key
	 * "17" holds an array of {"id","version"} objects, encoded as UTF-8.
	 */
	private byte[] buildRequestBody(HashMap<String, Double> services) {
		if(services == null || services.size()<=0) {
			return null;
		}
		
		//包含字符串拼装逻辑
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (String key : services.keySet()) {
			JSONObject object = new JSONObject();
			// If a put fails, the object is still appended with whatever fields it got.
			try{
				object.put("id", key);
				object.put("version", services.get(key));
			} catch(JSONException e){
				LOG.E("log", e.getMessage());
			}
			array.put(object);
		}
		try {
			json.put(String.valueOf(17), array);
			StringBuilder sb = new StringBuilder("tasks=");
			sb.append(17);
			sb.append("&versions=0&fid=");
			sb.append(76);
			sb.append("&data=");
			sb.append(json.toString());

			return sb.toString().getBytes("UTF-8");
		}catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return null;
	}
	
	public void updatePlugin(String pluginId, Double pluginVersion, boolean forceDown)
	{
		if(StringUtil.isEmpty(pluginId)){
			return;
		}

		if(localVersions.size() == 0){
			loadInstalledVersions();
		}

		Double d = localVersions.get(pluginId);
		// The check is strictly greater: installed 2.0 with 2.0 requested goes on to ask the
		// server, and the success broadcast carries the requested version, not the installed one.
		if(!forceDown && d != null && d > pluginVersion){
			sendInstallSuccess(pluginId,pluginVersion);
			return;
		}
		// A queued offer is installed or downloaded straight away, with no new request.
		if(downloadInfos.containsKey(pluginId)){
			installDownloaded(pluginId);
			return;
		}
		// pendingPlugins stops duplicate requests for the same id; both callbacks clear the mark.
		if(pendingPlugins.contains(pluginId))
		{
			return;
		}
		pendingPlugins.add(pluginId);
		
		HttpJsonChannel<FileDownloadInfor> httpModel = new HttpJsonChannel<FileDownloadInfor>() {
			@Override
			protected FileDownloadInfor parseResponse(String msg) throws JSONException {
				return parse(msg);
			}

			protected FileDownloadInfor parse(String jsonData) throws JSONException {
				JSONObject json = new JSONObject(jsonData);
				FileDownloadInfor info = parseDownloadInfo(json);
				return info;
			}
		};

		httpModel.setListener(new JsonCallback<FileDownloadInfor>() {
			@Override
			public ResponseWrapper<FileDownloadInfor> transform(ResponseWrapper<FileDownloadInfor> data) {
				return data;
			}

			@Override
			public void onHttpEvent(HttpRequestTask task, int event, Object object) {
			}

			@Override
			public void onSuccess(ResponseWrapper<FileDownloadInfor> resultLoader) {
				FileDownloadInfor info = resultLoader.body;
				// Same newer-than-installed test as in requestUpdates; an older or equal offer
				// counts as already installed.
				if(info!=null && PluginManager.getPluginVersion(info.mFileName) < info.mVersion){
					downloadInfos.put(info.mFileName, info);
					installDownloaded(info.mFileName);
					//安装后，不一定启动下载任务，所以需要移除加载中标记
				}else{
					//当前已是最新版本插件，安装成功
					sendInstallSuccess(pluginId,pluginVersion);
				}
				pendingPlugins.remove(pluginId);
			}

			@Override
			public void onError(int errorCode, String msg) {
				//当前已是最新版本插件，安装成功
				if (errorCode == PluginUpdater.ERROR_CODE_DOWNLOAD) {
					// Other error codes broadcast failure, with noPlugin true for any nonzero
					// code.
					sendInstallSuccess(pluginId,pluginVersion);
				}else {
					Intent bIntent = new Intent("action_plugin_info");
					bIntent.putExtra("actionSuccess", false);
					bIntent.putExtra("pluginId", pluginId);
					bIntent.putExtra("noPlugin", errorCode != 0);
					ActionManager.sendBroadcast(bIntent);
				}
				pendingPlugins.remove(pluginId);
			}
		});

		// The installed version is cut to an int in the query; for example, 3.7 is sent as 3.
		String url = URL.URL_CLIENT_PLUGIN + "?plugin_id=" + pluginId + "&plugin_version=" + (int) PluginManager.getPluginVersion(pluginId) + "&refresh=" + "1" +
				"&package=" + APP.getPackageName();
		url = URL.appendURLParam(url);
		httpModel.get2(url);
	}
	
	/**
	 * Registers the offer with FileDownloadManager, then compares it with the installed and
	 * default versions; a download already running is left alone.
	 */
	private void installDownloaded(String pluginID)
	{
		FileDownloadInfor info = downloadInfos.get(pluginID);
		if(info==null){
			return;
		}
		//正在下载
		if(info.mDownload_INFO.downloadStatus == Download.STATUS_RUN){
			return;
		}
		FileDownloadManager.getInstance().add(info);
		String newPath = info.getFilePath();
		double installedVersion = -1d;
		// -1 marks a missing installed or default version, so any real version is above it.
		double assertVersion = -1d;
		// 为true时取消下载任务，否则启动下载
		boolean transverse = false;
		if(PluginManager.getInstalledPlugin().containsKey(info.mFileName)){
			installedVersion = PluginManager.getInstalledPlugin().get(info.mFileName).getVersion();
		}
		if(PluginManager.getDefaultPlugin().containsKey(info.mFileName)){
			assertVersion = PluginManager.getDefaultPlugin().get(info.mFileName);
		}
		if(FILE.isExist(newPath)) {
			// A diff package is merged with the installed APK into the zip path, then the diff
			// file is deleted and the merged archive is checked with PackageManager.
			if(!TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))){
				//差量更新的插件
                PatchUtil.patch(PluginUtil.getAPKPath(info.mFileName), PluginUtil.getZipPath(info.mFileName), newPath);

				//删除差量文件
				FILE.deleteFileSafe(new File(info.getFilePath()));

				// A missing or unreadable merged archive asks ApkAutoDownloadHelper to retry and
				// returns before the cancel-or-start step below.
				if(!FILE.isExist(PluginUtil.getZipPath(info.mFileName))){
					//合成失败
					ApkAutoDownloadHelper.retryPluginDownload(info);
					return;
				} else{
					//验证APK是否能使用
					PackageInfo apkInfo = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(info.mFileName), PackageManager.GET_META_DATA);
					if(null==apkInfo || null == apkInfo.applicationInfo){
						FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.mFileName)));
						//验证失败
						ApkAutoDownloadHelper.retryPluginDownload(info);
						return;
					}

					PluginBase plugin = (PluginBase) PluginFactory.createPlugin(info.mFileName);
					Plug_Manifest manifest = plugin.getManifest();
					double newVersion = 0d;
					if (manifest != null) {
						newVersion = manifest.getVersion();
					}

					// Installs only if the archive's manifest version is at least the offered
					// version and strictly above both the default and the installed version; for
					// example, offered 5, installed 4, manifest 4 deletes the file, and transverse
					// stays false, so the download starts again.
					if (newVersion < info.mVersion
							|| newVersion <= assertVersion || newVersion <= installedVersion) {
						FILE.deleteFileSafe(new File(newPath));
					} else {
						PluginInstallManager.getInstance().install(plugin, info);
						transverse = true;
					}
				}

			} else{
					PluginBase plugin = (PluginBase) PluginFactory.createPlugin(info.mFileName);
					Plug_Manifest manifest = plugin.getManifest();
					double newVersion = 0d;
					if(manifest != null){
						newVersion = manifest.getVersion();
					}
					if (newVersion < info.mVersion
							|| newVersion <= assertVersion || newVersion <= installedVersion) {
						FILE.deleteFileSafe(new File(newPath));
					} else {
						//安装
						PluginInstallManager.getInstance().install(plugin, info);
						transverse = true;
					}
				}
		}
		// An offer not newer than the installed or default version is reported as success with the
		// installed version, which is -1 when only a default exists; for example, offered 3 with 3
		// installed.
		if (info.mVersion <= installedVersion || info.mVersion <= assertVersion) {
			sendInstallSuccess(pluginID, installedVersion);
			transverse = true;
		}
		// After an install or an up-to-date offer, the download task is cancelled; otherwise it is
		// started.
		if (transverse) {
			FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
		}else{
			FileDownloadManager.getInstance().start(info.mDownload_INFO.filePathName);
		}
	}

	/**
	 * "type" is the plugin id used for the save paths; the offered version is parsed with
	 * Double.valueOf, which throws when it is missing or not numeric.
	 */
	private FileDownloadInfor parseDownloadInfo(JSONObject last){
		String type = last.optString("type");
		String version = last.optString("version");

		String downloadType = last.optString("downloadType", "1");
		String downloadUrl = last.optString("downloadUrl", "");

		DownloadExtras fileInforExt = new DownloadExtras();
		fileInforExt.put("downloadtype" , downloadType);
		String savePath = PluginUtil.getZipPath(type);

		String diffUrl = last.optString("diffUrl", "");
		// When a diffUrl is present, the diff is downloaded to the diff path, the full URL is kept
		// under "updateURL", and "isDiffUpdate" marks the offer for installDownloaded.
		if(!TextUtils.isEmpty(diffUrl)){
			fileInforExt.put("updateURL", downloadUrl);
			downloadUrl = diffUrl;
			//diff包的下载路径
			savePath = PluginUtil.getDiffZipPath(type);
			fileInforExt.put("isDiffUpdate", "true");
		}

		FILE.createDir(PluginUtil.getPlugDir(type));

		FileDownloadInfor info =  new FileDownloadInfor(8, savePath, 0, downloadUrl, "", type, "", "", "", ""
				,Double.valueOf(version).doubleValue(), "", true, fileInforExt);
		info.mAutoDownload = true;
		return info;
	}
	
	/**
	 * installReceiver receives this broadcast too, so the plugin's localVersions entry becomes
	 * UNSET_VERSION and its download info is dropped.
	 */
	private void sendInstallSuccess(String pluginID, double version)
	{
		Intent bIntent = new Intent("action_plugin_install");
		bIntent.putExtra("pluginId", pluginID);
		bIntent.putExtra("pluginVersion", version);
		bIntent.putExtra("actionSuccess", true);
		ActionManager.sendBroadcast(bIntent);
	}

	private ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras are ignored; "action_plugin_download" is registered but not
			// handled here.
			if (intent.getExtras() == null){
				return;
			}
			String action = intent.getAction();
			//安装结束后，将插件版本设置为不可能存在的版本号，并移除下载信息
			if ("action_plugin_install".equalsIgnoreCase(action)){
				String pluginID = intent.getExtras().getString("pluginId");
				// With UNSET_VERSION stored, isUpToDate returns true for any checked version, and
				// updatePlugin returns success early unless forceDown is set.
				localVersions.put(pluginID, Double.valueOf(UNSET_VERSION));
				downloadInfos.remove(pluginID);
			}
		}
	};

	/**
	 * Restores the real installed version and clears the pending mark and the queued offer, so the
	 * next updatePlugin asks the server again; the failure broadcast carries no noPlugin extra.
	 */
	public void resetPlugin(String pluginId) {
		double pluginVersion = PluginManager.getPluginVersion(pluginId);
		localVersions.put(pluginId,pluginVersion);
		pendingPlugins.remove(pluginId);
		downloadInfos.remove(pluginId);

		Intent bIntent = new Intent("action_plugin_info");
		bIntent.putExtra("actionSuccess", false);
		bIntent.putExtra("pluginId", pluginId);
		ActionManager.sendBroadcast(bIntent);
	}

	public double getPluginVersion(String pluginId) {
		return 1.0;
	}
}
