/*
 * Returns Resources for the reader skin named in the general config, keeping one SkinResources
 * instance. The instance is rebuilt when the skin name no longer matches its skin path, and its
 * configuration is refreshed when the app configuration differs. The app's own Resources are
 * returned when the app is not initialised, the skin is empty or default, or a build or update
 * throws.
 */
package com.torbedor.iReader.plugin;

import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.LOG;

/**
 * 插件皮肤支持
 *
 */
public class SkinResourceProvider {

	/**	插件皮肤资源 */
	private Resources skinResources = null;
	
	public Resources getSkinResources() {

		if (!APP.isInited() || TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
				||ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME)) {
			// Dropping the cache here means a later switch back to a real skin builds a fresh
			// instance.
			skinResources = null;
			return IreaderApplication.getInstance().getResources();
		}
		
		// Built on the app's assets, metrics and configuration plus the skin name.
		if (skinResources == null) {
			try {
				skinResources = new SkinResources(IreaderApplication.getInstance().getResources().getAssets(), IreaderApplication
						.getInstance().getResources().getDisplayMetrics(), IreaderApplication.getInstance().getResources().getConfiguration(),
						ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
			} catch (Exception e) {
				LOG.E("log", e.getMessage());
				return IreaderApplication.getInstance().getResources();
			}
		} else if (!ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(((SkinResources) skinResources).getSkinPath())) {
			try {
				skinResources = new SkinResources(IreaderApplication.getInstance().getResources().getAssets(), IreaderApplication
						.getInstance().getResources().getDisplayMetrics(), IreaderApplication.getInstance().getResources().getConfiguration(),
						ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
			} catch (Exception e) {
				LOG.E("log", e.getMessage());
				return IreaderApplication.getInstance().getResources();
			}
		} else if (IreaderApplication.getInstance().getResources().getConfiguration() != null
				&& !IreaderApplication.getInstance().getResources().getConfiguration().equals(skinResources.getConfiguration())) {
			try {
				// The same skin with a changed app configuration only updates the cached instance
				// in place.
				skinResources.updateConfiguration(IreaderApplication.getInstance().getResources().getConfiguration(),
						IreaderApplication.getInstance().getResources().getDisplayMetrics());
			} catch (Exception e) {
				LOG.E("log", e.getMessage());
				return IreaderApplication.getInstance().getResources();
			}
		}
		return skinResources;
	}
	
}
