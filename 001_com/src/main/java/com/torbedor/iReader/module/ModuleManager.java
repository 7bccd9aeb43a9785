/*
 * Resolves string module tags to IModule instances and caches each one for the life of the
 * process. On a cache miss, getModule derives a class name from the tag. For tags starting with
 * "pluginweb" it installs or loads a plugin first, then loads the class through the application
 * class loader and instantiates it. bindModule builds on getModule to attach the module and pass
 * its binder to a callback. The integration-flag queries all read getIntegrateMode, which returns
 * UN_INTEGRATE for every tag.
 */
package com.torbedor.iReader.module;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

/**
 * IDriver manager to bind all modules.
 */
public class ModuleManager {
    /**
     * This is the package prefix for generated class names; getModuleClzName appends the
     * lowercased joined name and then the CamelCase class name.
     */
    private static final String PKG_NAME = "com.torbedor.iReader.module.driver.";
    /**
     * These are bit flags that combine into one integration mode, and each query method tests a
     * single bit.
     */
    public static final int UN_INTEGRATE = 0x1;
    public static final int ENABLE_DYNC_DOWNLOAD = 0x2;
    public static final int DOWNLOAD_SILENT = 0x4;    // 非显示下载
    public static final int DOWNLOAD_LOADING = 0x8;    // 显示laoding下载模式
    public static final int DOWNLOAD_PAGING = 0x10;    // 界面下载
    /**
     * Created lazily by instance() with double-checked locking on the class object.
     */
    private static ModuleManager sInstance;
    /**
     * The cache maps a module tag to its instance. Only modules that were created successfully are
     * stored, so a failed load is tried again on the next call.
     */
    private ConcurrentHashMap<String, IModule> mModules;

    private ModuleManager() {
        mModules = new ConcurrentHashMap<>();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static ModuleManager instance() {
        if (sInstance == null) {
            synchronized (ModuleManager.class) {
                if (sInstance == null) {
                    sInstance = new ModuleManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * attach() runs on every bind, not only the first one. The callback fires only when a module
     * was found. The cast to T is unchecked, so a wrong type parameter fails where the caller uses
     * the binder.
     */
    public <T extends IBinder> void bindModule(String moduleTag, IModuleListener<T> callback) {
        IModule iModule = getModule(moduleTag);
        if (iModule != null) {
            iModule.attach();
        }

        if (callback != null && iModule != null) {
            callback.onBinded((T) iModule.getBinder());
        }
    }

    public IModule getModule(String moduleTag) {
        if (TextUtils.isEmpty(moduleTag)) {
            return null;
        }
        IModule iModule = mModules.get(moduleTag);
        if (iModule == null) {
            String className = getModuleClzName(moduleTag);
            try {
                // The plugin code must be available before the class load below, and the business
                // plugin additionally gets the ad plugin installed first.
                if (moduleTag.startsWith("pluginweb")) {
                    if ("pluginwebdiff_business".equals(moduleTag)) {
                        PluginManager.installAdPlugin(moduleTag);
                    }
                    PluginManager.loadDiffPlugin(moduleTag);
                }
                LOG.V("Chw", "getModule " + className);
                // The class needs a public no-argument constructor. Any failure here, including a
                // bad class name, is logged and leaves iModule null.
                Class clz = IreaderApplication.getInstance().getClassLoader().loadClass(className);
                iModule = (IModule) clz.newInstance();
            } catch (Exception e) {
                LOG.e(e);
            }

            if (iModule != null) {
                mModules.put(moduleTag, iModule);
            }
        }
        return iModule;
    }

    /**
     * Example: "pluginwebdiff_ad" becomes "com.torbedor.iReader.module.driver.ad.AdModule", and
     * "user_center" becomes "...usercenter.UserCenterModule". An empty segment, from "a__b" or a
     * leading "_", throws in substring; getModule catches that and returns null.
     */
    private String getModuleClzName(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return null;
        }
        // replace strips the prefix wherever it appears, not only at the start of the name.
        moduleName = moduleName.replace("pluginwebdiff_", "");
        String[] array = moduleName.split("_");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i].substring(0, 1).toUpperCase()).append(array[i].substring(1));
        }
        moduleName = builder.toString();
        return PKG_NAME + moduleName.toLowerCase() + "." + moduleName + "Module";
    }

    /**
     * With the fixed mode 0x1, 0x1 & UN_INTEGRATE is 1, not 0, so this returns false for every
     * tag.
     */
    public boolean isIntegrate(String tag) {
        return (getIntegrateMode(tag) & UN_INTEGRATE) == 0;
    }

    /**
     * 0x1 & 0x2 is 0, so this check, like the other download checks, returns false as long as
     * getIntegrateMode yields only UN_INTEGRATE.
     */
    public boolean enableDyncDownload(String tag) {
        return (getIntegrateMode(tag) & ENABLE_DYNC_DOWNLOAD) == ENABLE_DYNC_DOWNLOAD;
    }

    public boolean isDownloadSilent(String tag) {
        return (getIntegrateMode(tag) & DOWNLOAD_SILENT) == DOWNLOAD_SILENT;
    }

    public boolean isDownloadLoading(String tag) {
        return (getIntegrateMode(tag) & DOWNLOAD_LOADING) == DOWNLOAD_LOADING;
    }

    /*界面下载方式*/
    public boolean isDownloadPaging(String tag) {
        return (getIntegrateMode(tag) & DOWNLOAD_PAGING) == DOWNLOAD_PAGING;
    }

    /*是否是module*/
    public boolean isModule(String name) {
        // Only these three exact names count; any other tag returns false, even one that getModule
        // can load.
        return "pluginwebdiff_ad".equals(name) || "net".equals(name) || "main".equals(name);
    }

    /**
     * map to ModuleManager,default configure
     *
     * @return the module properties, such as dync download
     */
    int getIntegrateMode(String tag) {
        // The tag is ignored: every module is reported as not integrated, with no download bits
        // set.
        return ModuleManager.UN_INTEGRATE;
    }
}
