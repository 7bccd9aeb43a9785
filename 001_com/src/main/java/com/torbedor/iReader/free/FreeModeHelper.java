/*
 * Static helpers that change app-wide state when the free mode changes. They repoint the DRM token
 * URLs, rewrite the device version and rebuild the device URLs, and delete cached DRM data on
 * disk. They also switch the reading layout and clear the cached sign button data. Mode values
 * follow the switch cases: 1 is free, while 0 and 2 share the market settings.
 */
package com.torbedor.iReader.free;

import com.torbedor.iReader.DB.RecBookPrefs;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowUtil;

import java.io.File;

public class FreeModeHelper {
    
    static void applyDrmUrls(int freeMode) {
        // Modes 0 and 2 both select the market token URLs. Any other value leaves all four URLs as
        // they were.
        switch (freeMode) {
            case 1: // 免费模式
                URL.URL_DRM_TOKEN_DOWNLOAD = URL.URL_DRM_FREE_TOKEN_DOWNLOAD;
                URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL.URL_DRM_FREE_TOKEN_CARTOON_DOWNLOAD;
                URL.URL_DRM_CHAP_TOKEN_DOWNLOAD = URL.URL_DRM_FREE_CHAP_TOKEN_DOWNLOAD;
                URL.URL_DRM_PACK_TOKEN_DOWNLOAD = URL.URL_DRM_FREE_PACK_TOKEN_DOWNLOAD;
                break;
            case 0:
            case 2:
                URL.URL_DRM_TOKEN_DOWNLOAD = URL.URL_DRM_MARKET_TOKEN_DOWNLOAD;
                URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL.URL_DRM_MARKET_TOKEN_CARTOON_DOWNLOAD;
                URL.URL_DRM_CHAP_TOKEN_DOWNLOAD = URL.URL_DRM_MARKET_CHAP_TOKEN_DOWNLOAD;
                URL.URL_DRM_PACK_TOKEN_DOWNLOAD = URL.URL_DRM_MARKET_PACK_TOKEN_DOWNLOAD;
                break;
            default:
                break;
        }
    }
    
    static void updateDeviceUrl(int freeMode) {
        // Only 1 and 2 change the version. For 0 or any other value the current version is kept,
        // but resetURL still runs, so the URLs are rebuilt from whatever version is in place.
        switch (freeMode) {
            case 1:
                Device.CURRENT_VERSION = getDeviceVersionWithSuffix();
                break;
            case 2:
                Device.CURRENT_VERSION = Device.DEFAULT_VERSION;
                break;
        }
        DeviceInfor.resetURL();
    }
    
    static String getUpdateVersionWithSuffix() {
        if (Device.APP_UPDATE_VERSION.endsWith(Device.FREE_VERSION_SUFFIX)) {
            return Device.APP_UPDATE_VERSION;
        }
        // Replaces the last two characters with FREE_VERSION_SUFFIX. Example: a 10-character
        // version becomes its first 8 characters plus the suffix.
        return Device.APP_UPDATE_VERSION.substring(0, Device.APP_UPDATE_VERSION.length() - 2) + Device.FREE_VERSION_SUFFIX;
    }
    
    static String getDeviceVersionWithSuffix() {
        // Same rule as getUpdateVersionWithSuffix, applied to CURRENT_VERSION. The endsWith check
        // keeps repeated calls from stacking suffixes.
        if (Device.CURRENT_VERSION.endsWith(Device.FREE_VERSION_SUFFIX)) {
            return Device.CURRENT_VERSION;
        }
        return Device.CURRENT_VERSION.substring(0, Device.CURRENT_VERSION.length() - 2) + Device.FREE_VERSION_SUFFIX;
    }
    
    static void clearDrmCache() {
        try {
            // Deletes the whole DRM directory first. It then walks two directory levels under the
            // serialized epub root and removes every directory named .zyesnext. Any error ends the
            // walk silently.
            FILE.deleteDirectory(new File(PATH.getDRMDir()));
            
            File iReaderSystemFiles = new File(PATH.getSerializedEpubRootDir());
            // With no root directory there is nothing more to clear, because the DRM directory is
            // already gone.
            if (!iReaderSystemFiles.exists() || !iReaderSystemFiles.isDirectory()) {
                return;
            }
            File[] files = iReaderSystemFiles.listFiles();
            for (File file : files) {
                File zippedFile = file;
                if (!zippedFile.exists() || !zippedFile.isDirectory()) {
                    continue;
                }
                File[] zippedSystemFiles = zippedFile.listFiles();
                for (File newFile : zippedSystemFiles) {
                    File drmFile = newFile;
                    if (!drmFile.exists() || !drmFile.isDirectory()) {
                        continue;
                    }
                    if (".zyesnext".equals(drmFile.getName())) {
                        FILE.deleteDirectory(drmFile);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }
    
    static void ensureFreeModeActive() {
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            return;
        }
    }
    
    static void applyFreeLayout(ConfigChanger configChanger) {
        // Does nothing outside free mode or when no changer is given. In free ad mode the layout
        // is also left alone.
        if (!FreeControl.getInstance().isCurrentFreeMode() || configChanger == null) {
            return;
        }
        // 免费广告模式下不切换布局
        if (FreeControl.getInstance().isFreeAd()) {
            return;
        }
        // changeHVLayout(false) is called only when the read config has mIsVLayout set; otherwise
        // the layout is unchanged.
        if (ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
            configChanger.changeHVLayout(false);
        }
    }
    
    public static void clearSignCache() {
        // Empties the five stored sign button keys, deletes the book city window cache for key
        // "20", and clears RecBookPrefs.
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_ICON_URL", "");
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_TXT", "");
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_URL", "");
        SPHelper.getInstance().setString("KEY_SIGN_TIP", "");
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON", "");
        
        String signDir = String.valueOf(20);
        BookCityWindowUtil.deleteCacheFile(signDir);
        
        RecBookPrefs.getInstance().clear();
    }
}
