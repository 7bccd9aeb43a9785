/*
 * Base installer for zip-packaged plugins. install wipes both plugin directories, unpacks the
 * downloaded zip under a new millisecond-time version, unpacks native code, saves the version and
 * confirms with isInstall. loadInBackground runs on a new thread: it aborts while a config
 * download is active, installs on demand when the platform is not ready, checks version
 * compatibility, and may ask the user before loadMainClass posts the result. isVersionCompatible
 * compares the manifest's dotted min/max versions part by part with the app version.
 */
package com.torbedor.iReader.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;

public class ZipPluginInstaller extends PluginBase {

	/**
	 * Marks a load that went through onLoadStart, so loadMainClass pairs it with onLoadEnd.
	 */
	private boolean reloading = false;
	
	public ZipPluginInstaller(String name) {
		super(name);
	}

	@Override
	protected boolean install() {
		// The parent install runs first and its result is ignored.
		super.install();
		try {
			
			// Both plugin paths are removed, whether each is a file or a directory. Errors are
			// only logged, and the plugin context is cleared either way.
			File dir = new File(PATH.getInsidePluginPath() + pluginId + "/");
			if (!dir.isDirectory())
				PluginUtil.deleteFile(dir);
			else
				PluginUtil.deleteDirectory(dir);
			
			dir = new File(PluginUtil.getPlugDir(pluginId));
			if (!dir.isDirectory())
				PluginUtil.deleteFile(dir);
			else
				PluginUtil.deleteDirectory(dir);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}finally{
			PlatForm.clearPluginContext(pluginId);
		}

		PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
		this.version = String.valueOf(System.currentTimeMillis());

		
		// A missing zip returns false after the old directories are already wiped.
		if (!FILE.isExist(PluginUtil.getZipPath(pluginId)))
			return false;
		
		if (!PluginUtil.unZipPlugin(pluginId, version))
			return false;
		
		if (!unzipPlugin(version, PluginUtil.getCpuArchitecture()))
			return false;
		
		// The pathInfo write result is ignored; success rests on isInstall with auto-unzip.
		PluginUtil.writePathInfo(pluginId, version);
		
		return isInstall(0, true);
	}
	
	public void loadInBackground(final PlatForm context, final PluginCallback callback) {
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				reloading = false;

				Plug_Manifest manifest =loadManifest();
								
				// If the manifest names a config file whose download task is in any status other
				// than finish, stop or wait, the load ends with onNotInstalled.
				if (manifest != null && manifest.cfgName != null) {
					FileDownload mFileDownload = FileDownloadManager.getInstance().getTask(FileDownloadConfig.getDownloadFullPath(manifest.cfgName));
					if (mFileDownload != null && mFileDownload.mFileProperty.mDownload_INFO != null) {
						if (mFileDownload.mFileProperty.mDownload_INFO.downloadStatus != Download.STATUS_FINISH && mFileDownload.mFileProperty.mDownload_INFO.downloadStatus != Download.STATUS_STOP && mFileDownload.mFileProperty.mDownload_INFO.downloadStatus != Download.STATUS_WAIT){
							if (callback != null)
								IreaderApplication.getInstance().getHandler().post(new Runnable(){
									@Override
									public void run() {
										callback.onNotInstalled();
									}
								});
							return;
						}
					}
				}
				
				// Only a platform that is not ready goes through install and compatibility checks.
				if (!context.isReadyLoad()){
					reloading = true;
					
					if (callback != null)
					IreaderApplication.getInstance().getHandler().post(new Runnable(){
						@Override
						public void run() {
							callback.onLoadStart();
						}
					});
					
					if (!isInstall(0, true)) {
						if (callback != null)
							IreaderApplication.getInstance().getHandler().post(new Runnable(){
								@Override
								public void run() {
									callback.onLoadEnd();
									callback.onNotInstalled();
								}
							});
							
						return;
					}
					
					if (!isCurrentManifestCompatible()) {
						if (callback != null){
							IreaderApplication.getInstance().getHandler().post(new Runnable(){
								@Override
								public void run() {
									callback.onLoadEnd();
									callback.onUpdateRequired();
								}
							});
							
						}
						return;
					}
				}
				
				// For these network types, unless APP.mIsWifiPlay is already set, a dialog asks
				// first. Event 11 sets the flag and loads; events 1 or 12 call onLoadEnd without
				// loading.
				if(Device.getNetType() != -1 && Device.getNetType() != 3 && !APP.mIsWifiPlay){
	        		IreaderApplication.getInstance().getHandler().post(new Runnable(){
						@Override
						public void run() {
							APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tts_tip), new IDefaultFooterListener() {
								
								@Override
								public void onEvent(int what, Object msg) {
									if (what == 11) 
									{
										APP.mIsWifiPlay = true;
										if (!loadMainClass(context, callback))
											return;
										
									} else if(what == 1 || what == 12) {
										if (callback != null){
											callback.onLoadEnd();
										}
									}
								}
							}, null);
						}
	        		});
	        	}
	        	else{
	        		if (!loadMainClass(context, callback))
	        			return;
	        		
	        	}
	        		
			}
		});
		thread.start();		
	}

	/**
	 * 加载入口类
	 * @param context 插件载体
	 * @param callback 回调方法
	 * @return 加载是否成功
	 */
	private boolean loadMainClass(final PlatForm context, final PluginCallback callback)
	{
		try {
    		// Any Throwable, including one from a null manifest, is reported as
    		// onDownloadRequired.
    		final Class<?> clientClass = context.getAPPContext().getClassLoader().loadClass(loadManifest().mainClass);
			if (callback != null){
				IreaderApplication.getInstance().getHandler().post(new Runnable(){
					@Override
					public void run() {
						if (reloading)
							callback.onLoadEnd();
						
						callback.onLoadSuccess(clientClass);
					}
				});
			}
			return true;
		} catch (Throwable e) {
			LOG.E("log", e.getMessage());
			if (callback != null){
				IreaderApplication.getInstance().getHandler().post(new Runnable(){
					@Override
					public void run() {
						if (reloading)
							callback.onLoadEnd();
						
						callback.onDownloadRequired();
					}
				});
			}
			
			return false;
		}
	}
	
	/**
	 * 提供给子类判断插件是否适应当前版本
	 */
	protected boolean isVersionCompatible(Plug_Manifest manifest)
	{
		if (manifest == null)
			return false;
		
		try {
			String[] mins = manifest.minVersion.split("\\.");
			String[] maxs = manifest.maxVersion.split("\\.");
	
			// The app version the manifest bounds are compared against.
			String currentVersion = "7.26.2";
			String[] currents = currentVersion.split("\\.");
			
			if (!isVersionEmpty(mins)) {
				boolean flag = true;
				int length = mins.length < currents.length ? mins.length : currents.length;
				for (int i = 0; i < length; i++) {
					if (Integer.valueOf(mins[i]) > Integer.valueOf(currents[i]))
						return false;
						
					if (Integer.valueOf(mins[i]) < Integer.valueOf(currents[i])) {
						flag = false;
						break;
					}
				}
				
				if (flag && mins.length > currents.length)
					return false;
			}
			
			// Max check example: max 7.26 matches both parts but is shorter than 7.26.2, so it
			// fails; a max bound excludes its own sub-versions.
			if (!isVersionEmpty(maxs)) {
				boolean flag = true;
				int length = maxs.length < currents.length ? maxs.length : currents.length;
				for (int i = 0; i < length; i++) {
					if (Integer.valueOf(maxs[i]) < Integer.valueOf(currents[i]))
						return false;
						
					if (Integer.valueOf(maxs[i]) > Integer.valueOf(currents[i])) {
						flag = false;
						break;
					}
				}
				
				if (flag && maxs.length < currents.length)
					return false;
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
			return false;
		}
		
		return true;
	}
	
	protected boolean isCurrentManifestCompatible()
	{
		return isVersionCompatible(loadManifest());
	}
	
	/**
	 * 判断是否为空的版本号格式，例如(0.0)
	 */
	private boolean isVersionEmpty(String[] s) {
		// A bound made only of zeros or empty parts, such as 0.0, counts as no bound.
		if (s == null || s.length == 0)
			return true;
		
		for (String ss : s)
			if (!TextUtils.isEmpty(ss) && Integer.valueOf(ss) != 0)
				return false;
			
		return true;
	}
	
	private String getAppVersionName()
	{
		 PackageManager packageManager = APP.getAppContext().getPackageManager();

		 PackageInfo packageInfo;
		 String version = "";
		 try
		 {
			packageInfo = packageManager.getPackageInfo(APP.getPackageName(), 0);
			version = packageInfo.versionName;
		 }
		 catch (Exception e)
		 {
			 LOG.E("log", e.getMessage());
			 return null;
		 }
		 
		 return version;
	}
}
