/*
 * Installs a plugin archive into its plugin directory under a new millisecond-time name called
 * pathInfo. The archive comes either from a downloaded zip, which is moved, or from a bundled
 * asset, which is copied. The code then checks the manifest, unpacks native code, saves the
 * pathInfo and registers the plugin with PluginManager. install and installFromAssets set the
 * installing and updating flags, and cleanOldVersions checks them before deleting every archive
 * except the saved one. setManifest keeps manifest2 and the inherited manifest in step, and
 * loadManifest returns manifest2 first. loadInBackground and ensureReady repeat the install checks
 * on a new thread and report through PluginCallback.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ManagedPluginInstaller extends ZipPluginInstaller {

	/**
	 * Set while install runs; cleanOldVersions returns early while it is true, so it never deletes
	 * an archive whose pathInfo is not yet saved.
	 */
	private boolean installing = false;
	
	/**
	 * Set while installFromAssets copies; cleanOldVersions also skips its work while this is true.
	 */
	private boolean updating = false;
	
	
	//是否正在preload
	private boolean preloading = false;
	/**
	 * 最终需要的Manifest
	 */
	protected volatile Plug_Manifest manifest2;
	
	public ManagedPluginInstaller(String name) {
		super(name);
	}

	@Override
	public int getType() {
		return 5;
	}
	
	/**
	 * Returns true only when the zip is moved, its manifest parsed and accepted, native code
	 * unpacked and pathInfo saved. Every failure clears installing, and a rejected manifest also
	 * deletes the moved archive.
	 */
	@Override
	protected synchronized boolean install() {
		installing = true;

		PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
		
		// Each install gets a fresh file name from the current time, so older archives stay beside
		// it until cleanOldVersions removes them.
		String pathInfo = String.valueOf(System.currentTimeMillis());
		
		// If the same value is already loaded as a diff plugin, appending "1" keeps the new file
		// from replacing the loaded one. The clash is reported through CrashHandler, but install
		// continues.
		if(pathInfo.equals(PluginManager.getLoadedDiffPluginPathinfo(pluginId))){
			pathInfo+="1";// pathInfo与已加载的插件相同时加1
			CrashHandler.throwCustomCrash(new Exception("pathInfo equals LoadedDiffPluginPathinfo"+pluginId));
		}
		
		// With no downloaded zip, any pending full or diff downloads are cancelled. Install then
		// falls back to the bundled asset, except for web plugins, which have no asset copy.
		if (!FILE.isExist(PluginUtil.getZipPath(pluginId))) {
			FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginId), true);
			FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginId), true);
			if(PluginUtil.isWebPlugin(pluginId)){//web插件不拷贝assets
				installing = false;
				return false;
			}
			else
				return installFromAssets();
		}
		
		// Downloads on both zip paths are cancelled after the move whether or not the rename
		// worked.
		boolean rename = moveZipToPluginDir(pathInfo);
		FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginId), true, false);
		FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginId), true, false);
		if(!rename) {
			installing = false;
			return false;
		}
		
		Plug_Manifest manifest = readManifest(pluginId, pathInfo);
		if (manifest == null){
			FILE.deleteFileSafe(new File(getPluginFile(pluginId, pathInfo)));
			installing = false;
			return false;
		}
		
		//插件配置里包名不属于本项目
		if (manifest.name.startsWith("pluginweb")) {
			if("com.oppo.reader com.huawei.hwireader".contains("com.vellelor.xincao.likan")) {
				if(!manifest.getPackageNames().contains("com.vellelor.xincao.likan")) {
				  FILE.deleteFileSafe(new File(getPluginFile(pluginId, pathInfo)));
				  installing = false;
	         	  CrashHandler.getInstance().throwCustomCrash(new Throwable("Plugin configuration error, the plugin does not belong to this project!!!"));
				  return false;
				}
			} else {
				// For pluginweb manifests, an empty package list is accepted; a non-empty list
				// must contain this app's own package, or the archive is deleted.
				if(!manifest.getPackageNames().isEmpty() && !manifest.getPackageNames().contains("com.vellelor.xincao.likan")) {
					FILE.deleteFileSafe(new File(getPluginFile(pluginId, pathInfo)));
					installing = false;
		         	CrashHandler.getInstance().throwCustomCrash(new Throwable("Plugin configuration error, the plugin does not belong to this project!!!"));
					return false;
				}
			}
		}

		
		// Rejects a manifest whose min/max range excludes the app version and deletes the archive.
		if (!isVersionCompatible(manifest)){
			FILE.deleteFileSafe(new File(getPluginFile(pluginId, pathInfo)));
			installing = false;
         	CrashHandler.getInstance().throwCustomCrash(new Throwable("Plugin configuration error, the plugin does not belong to this project!!!"));
			return false;
		}
		
		// Native libraries for the current CPU architecture are unpacked beside the archive; a
		// failure here leaves the archive on disk.
		if (!unzipPlugin(pathInfo, PluginUtil.getCpuArchitecture())) {
			installing = false;
			return false;
		}
		
		// Saving pathInfo makes this archive the current one, because cleanOldVersions keeps only
		// the file with this name.
		if (!savePathInfo(pathInfo)){
			installing = false;
			return false;
		}

		// version and registration follow the save, so PluginManager only ever gets a pathInfo
		// that has been written.
		version = pathInfo;
		
		PluginManager.addInstalledPlugin(pluginId, manifest, pathInfo, this.toString());
		installing = false;
		setManifest(manifest);
		
		return true;
	}
	
	/**
	 * 将zip包转移到私有目录
	 */
	protected boolean moveZipToPluginDir(String pathInfo) {
		
		// Renames rather than copies, so the zip is gone from its download path afterwards.
		return FILE.rename(PluginUtil.getZipPath(pluginId), getPluginFile(pluginId, pathInfo));
	}

	private synchronized boolean savePathInfo(String pathInfo) {
		// An empty pluginId or pathInfo fails without writing, which makes both install paths
		// fail.
		if (StringUtil.isEmpty(pluginId) || StringUtil.isEmpty(pathInfo))
			return false;
		
		return PluginUtil.writePathInfo(pluginId, pathInfo);
	}
	
	public synchronized void setManifest(Plug_Manifest manifest)
	{
		// Both fields are set together under the lock, so loadManifest and inherited code see the
		// same manifest; passing null on uninstall clears both.
		manifest2 = manifest;
		this.manifest = manifest;
	}
	
	public Plug_Manifest getManifest2(){
		return manifest2;
	}
	
	/**
	 * Copies <pluginId>.apk from the app assets under a new pathInfo. Only plugins with a version
	 * in PluginManager's default map qualify, and if that version is already installed it returns
	 * true without copying.
	 */
	public boolean installFromAssets()
	{
	 	if (PluginManager.getDefaultPlugin().get(pluginId) == null)
			return false;
			
		Plug_Manifest manifest;
		// The copy, unzip, manifest read and save run under the same instance lock as install and
		// cleanOldVersions, so they cannot interleave. Registration happens after the lock is
		// released.
		synchronized (this) {
			updating = true;
			if (isInstall(PluginManager.getDefaultPlugin().get(pluginId), false)) {
				installing = false;
				return true;
			}
	        
			PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
			String pathInfo = String.valueOf(System.currentTimeMillis());
			
			if(pathInfo.equals(PluginManager.getLoadedDiffPluginPathinfo(pluginId))){
				pathInfo+="1";// pathInfo与已加载的插件相同时加1
				CrashHandler.throwCustomCrash(new Exception("pathInfo equals LoadedDiffPluginPathinfo"+pluginId));
			}
			// 记录拷贝进行到的步骤
			StringBuilder steps = new StringBuilder();
			InputStream in = null;
	        FileOutputStream out = null;  
	        try  
	        {  
	        	steps.append(" getAssets ");
	        	AssetManager assets = IreaderApplication.getInstance().getAssets();
	        	
	        	steps.append(" am.open ");
	            in = assets.open(pluginId + ".apk");  
	            
	            steps.append(" createDirWithFile ");
	            FILE.createDirWithFile(getPluginFile(pluginId, pathInfo));
	            		
	            steps.append(" new FileOutputStream ");
	            out = new FileOutputStream(getPluginFile(pluginId, pathInfo), false);
	            
	            steps.append(" in.read ");
	            // Copies in 2048-byte chunks until read returns 0 or -1.
	            byte[] buffer = new byte[2048];  
	            int read;
	            
	            steps.append(" read ");
	            while ((read = in.read(buffer)) > 0) {  
	                out.write(buffer, 0, read);
	            }
	        } catch (Exception e)  
	        {  
	        	// Any failure in opening, creating or copying returns false. The finally block
	        	// closes both streams, and the partly written file is left in place.
	        	LOG.E("log", e.getMessage());
	            installing = false;
	            return false;  
	        }  
	        finally  
	        {  
	            Util.close(in);  
	            Util.close(out);  
	        }  

			//这些web插件不用拷贝so
	        if (!("pluginwebdiff_bookdetail".equals(pluginId) || "pluginwebdiff_movie".equals(pluginId) || "pluginweb_search".equals(pluginId) || "pluginwebdiff_zxing".equals(pluginId)
					|| "pluginwebdiff_config".equals(pluginId))) {
				// The listed web plugins skip native unpacking; every other plugin must unpack for
				// the current architecture.
				if (!unzipPlugin(pathInfo, PluginUtil.getCpuArchitecture())) {
					installing = false;
					return false;
				}
			}
			
			// A missing or empty meta entry in the copied file deletes that file and fails.
			manifest = readManifest(pluginId, pathInfo);
			if (manifest == null){
				FILE.deleteFileSafe(new File(getPluginFile(pluginId, pathInfo)));
				updating = false;
				return false;
			}
			
			if (!savePathInfo(pathInfo)){
				updating = false;
				return false;
			}
			
			updating = false;
			version = pathInfo;
		}
		
		// Uses the version set inside the lock, which equals this call's pathInfo.
		PluginManager.addInstalledPlugin(pluginId, manifest, version, this.toString());
		setManifest(manifest);
		
		return true;
	}

	
	/**
	 * 清除老版本插件文件
	 */
	public synchronized void cleanOldVersions()
	{
		// Without a saved pathInfo, or during an install, nothing is deleted. Otherwise every .jar
		// or .apk whose base name differs, ignoring case, from the saved pathInfo is removed,
		// along with its same-named folder and dex caches. Example: with pathInfo A and files
		// A.apk and B.apk, only B.apk, folder B and B's caches go.
		if (getPathInfo() == null || updating || installing)
			return;
		
		File dir = new File(PluginUtil.getPlugDir(pluginId));

		String pathInfo = getPathInfo();
		if(TextUtils.isEmpty(pathInfo)){
			return;
		}
		
		if (dir.exists() && dir.isDirectory()){
			File[] files = dir.listFiles();
			if (files == null)
				return;

            //只处理apk或者jar文件
			for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".jar") || name.endsWith(".apk")) {
                    // Strips only the last extension, e.g. "A.apk" gives "A".
                    String fileName = name.substring(0, name.lastIndexOf("."));

                    if (fileName.equalsIgnoreCase(pathInfo)) {
                        continue;
                    }

                    f.delete();
                    // The unpacked folder shares the archive's base name.
                    FILE.deleteDirectory(new File(f.getParent() + "/" + fileName));

                    File dexCache = new File(PluginUtil.getDexCacheFilePath(pluginId, fileName));
                    if (dexCache.exists()) {
                        dexCache.delete();
                    }

                    // Also removes the dex cache stored under an empty plugin id.
                    File sharedCache = new File(PluginUtil.getDexCacheFilePath("", fileName));
                    if(sharedCache.exists()) {
                        sharedCache.delete();
                    }
                }
            }
		}
	}
	
	public synchronized String getPathInfo() {
		return PluginUtil.getPathInfo(pluginId);
	}

	/**
	 * On a new thread: posts onLoadStart, ensures the plugin is installed, checks version
	 * compatibility, then loads the manifest's mainClass through the host class loader. All
	 * results are posted to the main handler.
	 */
	@Override
	public void loadInBackground(final PlatForm context, final PluginCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				IreaderApplication.getInstance().getHandler().post(new Runnable(){
					@Override
					public void run() {
						callback.onLoadStart();
					}
				});
				/*==================检查插件是否已经安装==================*/
				Double mVersion = PluginManager.getDefaultPlugin().get(pluginId);
				// For a bundled plugin, the result of installFromAssets is ignored; a null
				// manifest then fails isVersionCompatible and reports onUpdateRequired.
				if (mVersion != null) {
					if (!isInstall(mVersion, false))
						installFromAssets();
				} else {
					// A plugin that is not bundled passes version 0 and must already be in
					// PluginManager's installed map.
					if (!isInstall(0, false)) {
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
				/*==================加载入口类==================*/
				try {
					final Class<?> clientClass = context.getAPPContext().getClassLoader().loadClass(loadManifest().mainClass);
					if (callback != null)
						IreaderApplication.getInstance().getHandler().post(new Runnable(){
							@Override
							public void run() {
								callback.onLoadSuccess(clientClass);
							}
						});
					
					return;
				} catch (ClassNotFoundException e) {
					LOG.E("log", e.getMessage());
					if (callback != null)
						IreaderApplication.getInstance().getHandler().post(new Runnable(){
							@Override
							public void run() {
								callback.onLoadEnd();
								callback.onDownloadRequired();
							}
						});
					
					return;
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * 用于插件入口类预加载
	 */
	public void ensureReady(final PluginCallback callback) {
		//正在preload
		if(preloading) {
			// A second call while a preload runs returns at once, and its callback is never
			// called.
			return;
		} else {
			preloading = true;
		}
		// Unlike loadInBackground, callbacks run directly on this new thread, not through the main
		// handler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// If the platform is already ready, install checks are skipped and
				// onLoadSuccess(null) follows with no class.
				if (!PlatForm.isReadyLoad(pluginId)) {
					Double mVersion = PluginManager.getDefaultPlugin().get(pluginId);
					if (mVersion != null) {
						if (!isInstall(mVersion, false))
							installFromAssets();
					} else {
						if (!isInstall(0, false)) {
							if (callback != null)
								callback.onDownloadRequired();
							
							// preloading is cleared on every exit, so a later call runs again.
							preloading = false;
							return;
						}
					}
					if (!isCurrentManifestCompatible()) {
						if (callback != null){
							callback.onUpdateRequired();
						}
						preloading = false;
						return;
					}
				}
				if (callback != null) {
					callback.onLoadSuccess(null);
				}
				preloading = false;
			}
		});
		thread.start();
	}

	@Override
	public boolean uninstall() {
		// Unregisters the plugin, deletes its directory and clears both manifests. The plugin
		// context is cleared in finally even if deletion throws, which returns false.
		try {
			PluginManager.unInstalledPlugin(pluginId);
			
			PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginId)));
			setManifest(null);
		} catch (Exception ex) {
			LOG.E("log", ex.getMessage());
			return false;
		}finally{
			PlatForm.clearPluginContext(pluginId);
		}

		return true;
	}

	@Override
	protected String readMetaFile(String pathInfo) {		
		// Reads the meta through getPluginFileByName, while readManifest goes through
		// getPluginFile(pluginId, pathInfo).
		return ZipExtractor.readEntryString(getPluginFileByName(pathInfo), "assets/plugin.meta");
	}
	
	private Plug_Manifest readManifest(String pluginId, String pathInfo) {
		String json = ZipExtractor.readEntryString(getPluginFile(pluginId, pathInfo), "assets/plugin.meta");
		
		// An empty or missing meta entry yields null, which both install paths treat as failure.
		if (!TextUtils.isEmpty(json))
			return parseManifest(json);
		
		return null;
	}
	
	@Override
	public synchronized Plug_Manifest loadManifest() {
		// Returns the cached manifest2 when set and otherwise falls back to the inherited loader.
		if (manifest2 != null)
			return manifest2;
		
		return super.loadManifest();
	}
	
	@Override
	public boolean isInstall(double mVersion,boolean isAutoUnZip
			) {
		// Only plugins in PluginManager's installed map are checked further; any other returns
		// false.
		if (PluginManager.getInstalledPlugin().get(pluginId) != null)
			return super.isInstall(mVersion,isAutoUnZip);
		
		return false;
	}
}
