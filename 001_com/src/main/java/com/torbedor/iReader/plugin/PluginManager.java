/*
 * Installs, tracks and loads plugin APKs. The installed list is read once from stored manifests,
 * filtered by compatibility and by the bundled default versions, and saved as a JSON file. Bundled
 * versions are installed from assets when they are newer than the installed ones. Web "diff"
 * plugins are loaded by adding their dex elements to a PluginClassLoader that replaces the app
 * class loader, then rebuilding a Resources object over an AssetManager that holds the original
 * host paths, WebView paths and each loaded plugin APK. init must run first, because it captures
 * the package info object, the base context and the base class loader that every later swap writes
 * to or restores. Hot-fix plugins are handled apart: a PluginDexClassLoader is inserted as the
 * base loader's parent, and a crash hook removes the hot-fix plugin after two crashes within two
 * minutes.
 */
package com.torbedor.iReader.plugin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashCollectConstants;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.hotfix.HotFixPaths;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.hotfix.PluginManager2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.FragmentRecord;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {

    /**
     * Held by loadDiffPlugin, unloadDiffPlugin and loadInstalledPlugins, so class-loader swaps and
     * resource rebuilds from different threads run one at a time.
     */
    private static final Object diffLoadLock = new Object();
    /**
     * Guards puts and removes on installedPlugins and the whole of saveInstalledList, so the file
     * is written from a map that no other thread is changing mid-save.
     */
    private static final Object installedLock = new Object();
    /**
     * Taken only in putLoadedDiffPlugin, for lazy creation of the two loaded maps and for writing
     * both; reads elsewhere do not take it.
     */
    private static Object loadedLock = new Object();
    /**
     * Null until the first getInstalledPlugin call fills it from readInstalledPlugins; afterwards
     * the same map is shared and changed in place.
     */
    private static ConcurrentHashMap<String, Plug_Manifest> installedPlugins;
    /**
     * Key to manifest for each plugin whose code has been added to the active class loader; null
     * until the first putLoadedDiffPlugin. reloadInstalledPluginResources adds the APK of each key
     * here to the rebuilt AssetManager.
     */
    private static HashMap<String, Plug_Manifest> loadedDiffPlugins;
    /**
     * Key to path info for each loaded plugin, written together with loadedDiffPlugins; the path
     * info picks which installed APK copy is used for resources.
     */
    private static HashMap<String, String> loadedDiffPathInfos;
    /**
     * Versions bundled in assets. An installed manifest with a lower version is dropped on read
     * and replaced by installFromAssets.
     */
    private static HashMap<String, Double> defaultPlugins = new HashMap<>();
    
    public static final String PLUGIN_ID = "id";
    public static final String PLUGIN_VERSION = "version";
    @SuppressLint("StaticFieldLeak")
    public static Context mBaseContext;
    /**
     * The base context's mPackageInfo object, read by reflection in init. Its mClassLoader and
     * mResources fields are overwritten when plugins load, so init must have run before any load.
     */
    public static Object mPackageInfo;
    /**
     * Class loader from before any plugin swap. It is restored when the last diff plugin unloads,
     * and used as host and parent source for the hot-fix loader.
     */
    public static ClassLoader mBaseClassLoader;
    /**
     * Asset paths of the original AssetManager, gathered once in init. Each rebuilt AssetManager
     * starts from these so host resources stay reachable.
     */
    private static ArrayList<String> orgAssetPaths = new ArrayList<>();

    /**
     * Set under the class monitor before the work starts, so initHotFixPlugins does its install
     * pass at most once per process, even if that pass fails partway.
     */
    private static boolean hotFixInitialized = false;
    /**
     * Set only after loadInstalledPlugins has swapped the loader. An empty installed list or one
     * with no web plugin leaves it false, so a later call tries again.
     */
    private static boolean installedPluginsLoaded = false;

    static {
        /**
         * 预下载的插件
         */
        defaultPlugins.put("pluginweb_search", 92.4401);
        // Versions are compared as doubles with manifest versions; for example, an installed
        // bookdetail manifest at 100.0 is below 103.4401, so it is dropped on read and reinstalled
        // from assets.
        defaultPlugins.put("pluginwebdiff_bookdetail", 103.4401);
        defaultPlugins.put("pluginwebdiff_config", 69d);
        defaultPlugins.put("pluginwebdiff_bookstore", 228.4401);
        defaultPlugins.put("pluginwebdiff_mine", 59.4401);
        defaultPlugins.put("pluginwebdiff_video", 8d);
    }

    public PluginManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Runs the bundled-install pass for hot-fix keys only. Non-hot-fix keys are handled by
     * installInitPlugins and installAdPlugin.
     */
    public static void initHotFixPlugins() {
        synchronized (PluginManager.class) {
            if (hotFixInitialized) {
                return;
            }
            hotFixInitialized = true;
        }
        ConcurrentHashMap<String, Plug_Manifest> installedlist = getInstalledPlugin();
        HashMap<String, Double> defaultplugins = getDefaultPlugin();
        Iterator<String> pluginsItera = defaultplugins.keySet().iterator();
        while (pluginsItera.hasNext()) {
            String pluginkey = pluginsItera.next();
            if (!PluginUtil.isHotFix(pluginkey)) {
                continue;
            }
            Double localversion = -1d;
            Double defaultversion = defaultplugins.get(pluginkey);
            // A key missing from the installed list keeps -1, so any bundled version beats it; for
            // example, 8.0 > -1 installs the plugin.
            localversion = installedlist.containsKey(pluginkey) ? installedlist.get(pluginkey).getVersion() : localversion;
            ManagedPluginInstaller plugininstaller = (ManagedPluginInstaller) PluginFactory.createPlugin(pluginkey);
            if (defaultversion > localversion) {
                plugininstaller.installFromAssets();
            }
        }
    }

    /**
     * Acts only once the app class loader has been swapped to a PluginClassLoader. It walks the
     * first getCount() slots of the element array, skips null slots, and calls loadDex on each.
     */
    public static void preLoadDexFile() {
        if (IreaderApplication.getInstance().mClassLoader == null || !(IreaderApplication.getInstance().mClassLoader instanceof PluginClassLoader)) {
            return;
        }
        PluginClassLoader pluginClassLoader = (PluginClassLoader) IreaderApplication.getInstance().mClassLoader;
        DexElement[] dexElements = pluginClassLoader.getElements();
        if (dexElements != null) {
            for (int i = 0; i < pluginClassLoader.getCount(); i++) {
                DexElement element = dexElements[i];
                if (element != null) {
                    element.loadDex();
                }
            }
        }
    }

    /**
     * 安装广告依赖插件
     *
     * @param pluginkey
     */
    public static void installAdPlugin(String pluginkey) {
        // Installs a single bundled plugin from assets when its bundled version beats the
        // installed one, or when it is not installed at all.
        ConcurrentHashMap<String, Plug_Manifest> installedlist = getInstalledPlugin();
        HashMap<String, Double> defaultplugins = getDefaultPlugin();
        Double defaultversion = defaultplugins.get(pluginkey);
        // Keys with no bundled version return early, since there is nothing in assets to install
        // for them.
        if (defaultversion == null) {
            return;
        }
        Double localversion = -1d;
        if (installedlist.get(pluginkey) != null) {
            localversion = installedlist.get(pluginkey).getVersion();
        }
        ManagedPluginInstaller plugininstaller = (ManagedPluginInstaller) PluginFactory.createPlugin(pluginkey);
        // An unknown key gives no installer, and the call then ends without installing.
        if (plugininstaller == null) {
            return;
        }
        if (defaultversion > localversion) {
            plugininstaller.installFromAssets();
        }
    }

    /**
     * Installs from assets every bundled plugin that is neither a hot-fix plugin nor the ad plugin
     * and whose bundled version beats the installed one. The excluded keys have their own entry
     * points above.
     */
    public static void installInitPlugins() {
        ConcurrentHashMap<String, Plug_Manifest> installedlist = getInstalledPlugin();
        HashMap<String, Double> defaultplugins = getDefaultPlugin();
        Iterator<String> pluginsItera = defaultplugins.keySet().iterator();
        while (pluginsItera.hasNext()) {
            String pluginkey = pluginsItera.next();
            if (PluginUtil.isHotFix(pluginkey)) continue;
            if ("pluginwebdiff_ad".equals(pluginkey)) continue;
            Double localversion = -1d;
            Double defaultversion = defaultplugins.get(pluginkey);
            // A missing installed entry falls back to -1, so the bundled copy is installed; for
            // example, installed mine at 59.0 is below 59.4401 and is reinstalled.
            localversion = installedlist.get(pluginkey) != null ? installedlist.get(pluginkey).getVersion() : localversion;
            ManagedPluginInstaller plugininstaller = (ManagedPluginInstaller) PluginFactory.createPlugin(pluginkey);

            if (plugininstaller == null) {
                continue;
            }
            if (defaultversion > localversion) {
                boolean res = plugininstaller.installFromAssets();
                if (res) {
                    try {
                        // After a successful bookdetail install, a DexClassLoader is built over
                        // the new APK and its dex cache directory, with the app loader's parent as
                        // its parent. Any Throwable is logged, so the loop goes on to the next
                        // key.
                        if ("pluginwebdiff_bookdetail".equals(pluginkey)) {
                            DexClassLoader mDexClassLoader = new DexClassLoader(PluginUtil.getAPKPath(pluginkey),
                                    PluginUtil.getDexCacheParentDirectPath(pluginkey),
                                    null, IreaderApplication.getInstance().getClassLoader().getParent());
                        }
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Returns the shared static map itself rather than a copy, so a change made through it alters
     * every later version comparison.
     */
    public static HashMap<String, Double> getDefaultPlugin() {
        return defaultPlugins;
    }

    /**
     * Builds {"17": [{"id": key, "version": bundled}, ...]} from the bundled map, leaving out the
     * config plugin. The "17" key is added only when at least one entry remains; otherwise an
     * empty object is returned.
     */
    public static JSONObject getDefaultPluginJson() {
        JSONObject defaultPlugins = null;
        HashMap<String, Double> plugins = PluginManager.defaultPlugins;
        if (plugins != null) {
            defaultPlugins = new JSONObject();

            JSONArray pluginarray = new JSONArray();
            Iterator<String> pluginsItera = plugins.keySet().iterator();
            while (pluginsItera.hasNext()) {
                String id = pluginsItera.next();
                if ("pluginwebdiff_config".equals(id)) continue;
                JSONObject object = new JSONObject();
                // A put failure is logged and the object is still added, possibly with fewer
                // fields.
                try {
                    object.put(PLUGIN_ID, id);
                    object.put(PLUGIN_VERSION, plugins.get(id));
                } catch (JSONException e) {
                    LOG.E("log", e.getMessage());
                }
                pluginarray.add(object);
            }
            try {
                if (pluginarray.size() > 0)
                    defaultPlugins.put(String.valueOf(17), pluginarray);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());

            }
        } else {
            defaultPlugins = null;
        }
        return defaultPlugins;
    }

    /**
     * The first call reads and filters the manifests; later calls return the same instance, so
     * entries added or removed afterwards are seen by every caller.
     */
    public static ConcurrentHashMap<String, Plug_Manifest> getInstalledPlugin() {
        if (installedPlugins != null) {
            return installedPlugins;
        }
        installedPlugins = readInstalledPlugins();

        return installedPlugins;
    }

    /**
     * 插件是否已经安装
     *
     * @param pluginkey
     * @return
     */
    public static boolean isInstall(String pluginkey) {
        // Makes sure the installed map has been read before the lookup.
        getInstalledPlugin();
        return installedPlugins != null && installedPlugins.containsKey(pluginkey);
    }

    public static HashMap<String, Plug_Manifest> getLoadedDiffPlugin() {
        return loadedDiffPlugins;
    }

    public static String getLoadedDiffPluginPathinfo(String pluginkey) {
        // Returns null before any plugin has been recorded as loaded.
        if (loadedDiffPathInfos == null) {
            return null;
        }
        return loadedDiffPathInfos.get(pluginkey);
    }

    /**
     * 插件是否已经加载
     *
     * @param pluginkey
     * @return
     */
    public static boolean isLoaded(String pluginkey) {
        // Checks presence only; the two-argument overload also compares the version.
        return loadedDiffPlugins != null && loadedDiffPlugins.containsKey(pluginkey);
    }

    /**
     * True only when the loaded version is at least installVersion; for example, loaded 59.4401
     * with a request for 60 gives false.
     */
    public static boolean isLoaded(String key, Double installVersion) {
        return loadedDiffPlugins != null && loadedDiffPlugins.get(key) != null
                && loadedDiffPlugins.get(key).getVersion() >= installVersion;
    }

    /**
     * Creates both maps lazily and writes both under one lock, so a key recorded here has both a
     * manifest and a path info.
     */
    private static void putLoadedDiffPlugin(String key, Plug_Manifest plugin, String pathinfo) {
        synchronized (loadedLock) {
            if (loadedDiffPlugins == null) {
                loadedDiffPlugins = new HashMap<>();
            }
            if (loadedDiffPathInfos == null) {
                loadedDiffPathInfos = new HashMap<>();
            }
            loadedDiffPlugins.put(key, plugin);
            loadedDiffPathInfos.put(key, pathinfo);
        }
    }

    /**
     * 读取已安装插件列表
     */
    private static ConcurrentHashMap<String, Plug_Manifest> readInstalledPlugins() {
        // The manifests are copied into a ConcurrentHashMap so entries can be removed and re-put
        // during iteration; its iterator is weakly consistent and does not throw
        // ConcurrentModificationException.
        long ns = System.currentTimeMillis();
        ConcurrentHashMap<String, Plug_Manifest> plugins =
                new ConcurrentHashMap<>(PluginManager2.getManifests(IreaderApplication.getInstance()));
        try {
            Iterator<Map.Entry<String, Plug_Manifest>> iterator =
                    plugins.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Plug_Manifest> entry =
                        iterator.next();
                String key = entry.getKey();
                Plug_Manifest plugin = entry.getValue();
                ManagedPluginInstaller plugininstaller =
                        (ManagedPluginInstaller) PluginFactory.createPlugin(key);
                // A stored null manifest is loaded through the installer. Otherwise the stored one
                // is pushed into the installer, so the compatibility check below judges that
                // manifest.
                if (entry.getValue() == null) {
                    plugin = plugininstaller.loadManifest();
                } else {
                    plugininstaller.setManifest(entry.getValue());
                }
                // Empty keys are skipped after the installer call, and their entries stay in the
                // map unchanged.
                if (TextUtils.isEmpty(key)) continue;
                // For example, a search plugin at version 20 is removed here; the bundled 92.4401
                // check below then also holds, so it is removed again and skipped.
                if (key.equals("pluginweb_search") && plugin.getVersion() < 25)
                    plugins.remove(key);
                if (!plugininstaller.isCurrentManifestCompatible()) {
                    plugins.remove(key);
                } else {
                    // 对比预埋的较高版本的apk
                    if (getDefaultPlugin().get(key) != null && getDefaultPlugin().get(key)
                            > plugin.getVersion()) {
                        plugins.remove(key);
                        continue;
                    }
                    // Survivors are re-put so the map holds the manifest from loadManifest when
                    // the stored value was null.
                    plugins.put(key, plugin);
                }
            }
        } catch (Exception e) {
            // Any exception stops filtering and returns the map as filtered so far, including
            // entries not yet checked.
            LOG.E("log", e.getMessage());
            return plugins;
        }

        // Elapsed milliseconds of the read are logged under the splash tag.
        LOG.E("splash", "readinstall " + (System.currentTimeMillis() - ns));

        return plugins;
    }

    /**
     * 增加已安装的下载插件
     *
     * @param key
     * @param plugin
     * @param from
     */
    public static boolean addInstalledPlugin(String key, Plug_Manifest plugin, String newPathInfo, String from) {
        // For one specific package name, it records the new version, the old installed and loaded
        // versions and the path infos in the crash log before the list changes.
        if ("com.vellelor.iReaderFree".equals(IreaderApplication.getInstance().getPackageName())) {
            String info = ", newInstallVersion: " + plugin.version;
            if (installedPlugins != null) {
                Plug_Manifest manifest = installedPlugins.get(key);
                if (manifest != null) {
                    info += ", oldVersion: " + manifest.version;
                }
            }
            if (loadedDiffPlugins != null) {
                Plug_Manifest manifest = loadedDiffPlugins.get(key);
                if (manifest != null) {
                    info += ", loadVersion: " + manifest.version;
                }
            }
            if (loadedDiffPathInfos != null) {
                String pathInfo = loadedDiffPathInfos.get(key);
                info += ", loadPathInfo: " + pathInfo;
            }
            info += ", from: " + from;
            info += ", newPathInfo: " + newPathInfo;
            CrashCollectConstants.recordLog("addInstalledPlugin--> " + key + info, key);
        }
        // The map is updated under installedLock, then the whole list is rewritten. The boolean
        // save result is not passed back, so true means only that the map was updated.
        if (getInstalledPlugin() != null) {
            synchronized (installedLock) {
                installedPlugins.put(key, plugin);
            }
            saveInstalledList();
            return true;
        }
        return false;
    }

    /**
     * Writes the installed map as a JSON array of {"id": key, "meta": manifest.toString()}. A null
     * map counts as success with nothing written.
     */
    private static boolean saveInstalledList() {
        synchronized (installedLock) {
            if (installedPlugins == null) {
                return true;
            }
            FileOutputStream outputStream = null;
            Exception e = null;
            try {
                JSONArray jsonArray = new JSONArray();
                Iterator<String> keyIterator =
                        installedPlugins.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Plug_Manifest plugin =
                            installedPlugins.get(key);
                    JSONObject obj = new JSONObject();
                    obj.put(PLUGIN_ID, key);
                    obj.put("meta", plugin.toString());
                    jsonArray.add(obj);
                }
                String s = jsonArray.toString();
                String path = getInstalledListPath();
                File file = new File(path);
                // FileOutputStream truncates an existing file, so the list is fully replaced on
                // each save.
                if (!file.exists()) {
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                outputStream.write(s.getBytes());
                // The return value is decided before finally runs, and the stream is closed in
                // every case in which it was opened.
                return true;
            } catch (Exception ex) {
                e = ex;
                LOG.E("log", e.getMessage());
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        LOG.E("log", ex.getMessage());
                    }
                }
            }
        }
    }

    private static String getInstalledListPath() {
        // The file name is appended without a separator, so the result depends on getBaseDir
        // ending with one.
        return HotFixPaths.getBaseDir() + "installedlist.plugin";
    }

    public static boolean loadDiffPlugin(String pluginKey) {
        // A limit of 0 lets any loaded version count as loaded.
        return loadDiffPlugin(pluginKey, 0d);
    }

    /**
     * 加载赋值版本插件
     *
     * @param pluginKey
     * @return
     */
    public static boolean loadLastVersionDiffPlugin(String pluginKey) {
        // Loads a plugin with the limit set to the higher of its stored manifest version (or -1)
        // and its bundled version. For example, stored 220 and bundled 228.4401 give a limit of
        // 228.4401, which makes loadDiffPlugin reinstall from assets before loading.
        ManagedPluginInstaller pluginInstaller = (ManagedPluginInstaller) PluginFactory.createPlugin(pluginKey);
        Plug_Manifest plugin = pluginInstaller.loadManifest();
        double lastVersion;
        // 如果查找不到，从预下载数组里加载
        if (plugin != null) {
            lastVersion = plugin.getVersion();
        } else {
            lastVersion = -1d;
        }
        Double preInstallVersion = getDefaultPlugin().get(pluginKey);
        // A plugin that is not bundled and has no manifest gets -1, so any version it then loads
        // passes the limit.
        lastVersion = preInstallVersion != null ? Math.max(lastVersion, preInstallVersion) : lastVersion;
        return loadDiffPlugin(pluginKey, lastVersion);
    }

    /**
     * 加载不低于指定版本的插件
     *
     * @param versionLimit
     * @return
     */
    public static boolean loadDiffPlugin(String pluginKey, double versionLimit) {
        // All steps run under diffLoadLock, so loaded-map checks, class-loader edits and resource
        // rebuilds don't interleave with another load or unload.
        synchronized (diffLoadLock) {
            // 已经加载对应版本，无额外操作
            if (getLoadedDiffPlugin() != null && getLoadedDiffPlugin().containsKey(pluginKey)) {
                Plug_Manifest loaded = getLoadedDiffPlugin().get(pluginKey);
                // Already loaded at or above the limit returns true at once, with no cache
                // clearing or resource rebuild.
                if (loaded.getVersion() >= versionLimit) {
                    return true;
                }
            }
            // 初始化
            ManagedPluginInstaller pluginInstaller = (ManagedPluginInstaller) PluginFactory.createPlugin(pluginKey);
            // 尝试预加载本地assets插件
            if (!FILE.isExist(PluginUtil.getAPKPath(pluginKey))) {
                // With no APK on disk, only a bundled plugin can go on, and only if its install
                // from assets succeeds.
                if (!getDefaultPlugin().containsKey(pluginKey)) {
                    return false;
                }
                if (!pluginInstaller.installFromAssets()) {
                    return false;
                }
            }
            // 执行加载操作
            Plug_Manifest curPlug = pluginInstaller.loadManifest();
            // 没有清单或预埋版本较新时重新安装
            if (curPlug == null || getDefaultPlugin().get(pluginKey) != null
                    && getDefaultPlugin().get(pluginKey) > curPlug.getVersion()
                    && getDefaultPlugin().get(pluginKey) >= versionLimit) {
                pluginInstaller.installFromAssets();
                curPlug = pluginInstaller.loadManifest();
            }
            // Path info is read after any reinstall, so the APK and library paths point at the
            // copy that was just installed.
            String pathInfo = PluginUtil.getPathInfo(pluginKey);
            String apkPath = PluginUtil.getAPKPath(pluginKey, pathInfo);
            String libFile = PluginUtil.getLibFileInside(pluginKey, pathInfo);
            // Returns false when still no manifest exists or it is below the limit; nothing has
            // been added to the class loader at that point.
            if (curPlug == null || curPlug.getVersion() < versionLimit) {
                return false;
            }
            ClassLoader pluginClassLoader = IreaderApplication.getInstance().mClassLoader;
            if (getLoadedDiffPlugin() != null && getLoadedDiffPlugin().containsKey(pluginKey)) {
                // A plugin that is already loaded has its old dex element removed and the new
                // version added in its place.
                if (pluginClassLoader instanceof PluginClassLoader) {
                    ((PluginClassLoader) pluginClassLoader).removeDexElement(pluginKey);
                    ((PluginClassLoader) pluginClassLoader).addDexElement(pluginKey, apkPath, libFile, pathInfo);
                }
            } else {
                if (pluginClassLoader instanceof PluginClassLoader) {
                    ((PluginClassLoader) pluginClassLoader).addDexElement(pluginKey, apkPath, libFile, pathInfo);
                } else {
                    // When the app loader is not yet a PluginClassLoader, a new one is created
                    // from it. It is then installed in the package info, the current thread's
                    // context loader and the app field, so all three resolve plugin classes.
                    PluginClassLoader classLoader = new PluginClassLoader(pluginClassLoader);
                    classLoader.addDexElement(pluginKey, apkPath, libFile, pathInfo);
                    Util.setField(mPackageInfo, "mClassLoader", classLoader);
                    Thread.currentThread().setContextClassLoader(classLoader);
                    IreaderApplication.getInstance().mClassLoader = classLoader;
                }
            }
            // Records the key, path info and version that were loaded.
            CrashCollectConstants.recordLog("loadDiffPlugin-->pluginId: " + pluginKey + ", pathinfo: " + pathInfo + ", version: " + curPlug.version, pluginKey);
            // 清除缓存
            clearResourceCaches();
            // Caches are cleared before the plugin is recorded and resources are rebuilt, so
            // inflated views and tints don't keep classes or resources from the previous state.
            putLoadedDiffPlugin(pluginKey, curPlug, pathInfo);
            // 对于全局Res资源需要重新load
            reloadInstalledPluginResources("loadDiffPlugin:" + pluginKey);
            return true;
        }
    }

    /**
     * Empties the LayoutInflater static constructor cache, which is keyed by class name, so views
     * are resolved again through the current class loader instead of reusing constructors cached
     * from the old one.
     */
    private static void clearResourceCaches() {
        // 清除LayoutInflater的构造器缓存
        try {
            java.lang.reflect.Field f =
                    LayoutInflater.class.getDeclaredField("sConstructorMap");
            f.setAccessible(true);
            Map<?, ?> sConstructorMap = (Map<?, ?>) f.get(null);
            sConstructorMap.clear();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        FragmentRecord.clearClasses();

        // 清除Tint缓存
        try {
            Class<?> cls = IreaderApplication.getInstance().getClassLoader().loadClass("android.support.v7.widget.TintContextWrapper");
            java.lang.reflect.Field fieldCache = cls.getDeclaredField("sCache");
            java.lang.reflect.Field fieldCacheLock = cls.getDeclaredField("CACHE_LOCK");
            if (fieldCacheLock != null) {
                fieldCacheLock.setAccessible(true);
                synchronized (fieldCacheLock.get(null)) {
                    fieldCache.setAccessible(true);
                    Object object = fieldCache.get(null);
                    List<?> cache = (List<?>) object;
                    cache.clear();
                }
            } else {
                fieldCache.setAccessible(true);
                Object object = fieldCache.get(null);
                List<?> cache = (List<?>) object;
                cache.clear();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Calls clear() on the cache object and on its mThemedEntries field when those exist. A null
     * cache is skipped and reflection failures are ignored.
     */
    private static void clearCache(Object drawableCache) {
        if (drawableCache == null) {
            return;
        }
        Method method = Util.getMethod(drawableCache.getClass(), "clear");
        if (method != null) {
            try {
                method.invoke(drawableCache);
            } catch (Exception e) {
            }
        }
        Object mThemedEntries = Util.getField(drawableCache, "mThemedEntries");
        if (mThemedEntries != null) {
            Method methodThemed = Util.getMethod(mThemedEntries.getClass(), "clear");
            if (methodThemed != null) {
                try {
                    methodThemed.invoke(mThemedEntries);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Flushes a Resources object's internal caches by reflection: the layout cache, then each
     * named drawable, color, animator and state-list cache.
     */
    public static void clearResoucesDrawableCache(Object res) {
        if (res == null) {
            return;
        }
        Method method = Util.getMethod(res.getClass(), "flushLayoutCache");
        if (method != null) {
            try {
                method.invoke(res);
            } catch (Throwable ex) {
                LOG.E("log", ex.getMessage());
            }
        }
        Object mDrawableCache = Util.getField(res, "mDrawableCache");
        clearCache(mDrawableCache);
        Object mColorDrawableCache = Util.getField(res, "mColorDrawableCache");
        clearCache(mColorDrawableCache);
        Object mColorStateListCache = Util.getField(res, "mColorStateListCache");
        clearCache(mColorStateListCache);
        Object mAnimatorCache = Util.getField(res, "mAnimatorCache");
        clearCache(mAnimatorCache);
        Object mStateListAnimatorCache = Util.getField(res, "mStateListAnimatorCache");
        clearCache(mStateListAnimatorCache);
        // The typed-array pool is drained by calling acquire until it returns null; for example, a
        // pool holding three arrays gives three arrays and then null, which ends the loop.
        Object mTypedArrayCache = Util.getField(res, "mTypedArrayPool");
        if (mTypedArrayCache != null) {
            Method methodcache = Util.getMethod(mTypedArrayCache.getClass(), "acquire");
            Object o = null;
            try {
                do {
                    o = methodcache.invoke(mTypedArrayCache);
                } while (o != null);
            } catch (IllegalAccessException e) {
                LOG.E("log", e.getMessage());
            } catch (InvocationTargetException e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    /**
     * 重新设置全局Resource和当前页面的Resource
     */
    private static void reloadInstalledPluginResources(String from) {
        // Builds a fresh AssetManager and Resources and installs them wherever the app reads
        // resources. Any Throwable is passed to throwCustomCrash instead of leaving the app
        // half-switched silently.
        try {
            StringBuilder builder = new StringBuilder();
            AssetManager assetManager =
                    AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            // Host paths come first: the collected original paths, or, when none were collected,
            // the package resource path alone.
            if (orgAssetPaths.size() != 0) {
                builder.append("mOrgAssetPaths: " + CrashCollectConstants.SEPARATOR);
                for (String path : orgAssetPaths) {
                    addAssetPath.invoke(assetManager, path);
                    builder.append(path + CrashCollectConstants.SEPARATOR);
                }
            } else {
                addAssetPath.invoke(assetManager,
                        IreaderApplication.getInstance().getPackageResourcePath());
                builder.append("getPackageResourcePath: " + IreaderApplication.getInstance().getPackageResourcePath() + CrashCollectConstants.SEPARATOR);
            }
            // WebView asset paths are added next; the returned strings are used only in the log
            // text.
            ArrayList<String> otherPaths = collectWebViewAssetPaths(IreaderApplication.getInstance().getResources(), assetManager);
            builder.append("webViewPaths: " + CrashCollectConstants.SEPARATOR);
            for (String path : otherPaths) {
                builder.append(path + CrashCollectConstants.SEPARATOR);
            }
            // 所有需要使用到的插件都要加载
            if (loadedDiffPlugins != null && loadedDiffPlugins.size() != 0) {
                builder.append("LoadedDiffPlugin" + CrashCollectConstants.SEPARATOR);
                Iterator<String> iterator = loadedDiffPlugins.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // The config plugin's code is loaded, but its APK is not added as a resource
                    // path.
                    if (key.equalsIgnoreCase("pluginwebdiff_config")) continue;
                    String pathInfo = loadedDiffPathInfos.get(key);
                    String apkPath = PluginUtil.getAPKPath(key, pathInfo);
                    addAssetPath.invoke(assetManager, apkPath);
                    builder.append(apkPath + CrashCollectConstants.SEPARATOR);
                }
            }
            PluginResources pluginRes = new PluginResources(assetManager,
                    IreaderApplication.getInstance().getResources().getDisplayMetrics(),
                    IreaderApplication.getInstance().getResources().getConfiguration());
            // The new Resources is set in the base context's mResources field, searched across its
            // class hierarchy. It is also set in the package info and as the app's current
            // resources, so every holder sees the same object.
            Util.setFieldAllClass(IreaderApplication.getInstance().getBaseContext(), "mResources",
                    pluginRes);
            // 设置全局变量
            Util.setField(mPackageInfo, "mResources", pluginRes);
            IreaderApplication.getInstance().setNowResources(pluginRes);
            // The cached theme is cleared so the next theme is built from the new Resources.
            Util.setField(IreaderApplication.getInstance().getBaseContext(), "mTheme", null);
            // For the same specific package name as above, the full list of asset paths and the
            // states of three plugins are written to the crash log.
            if ("com.vellelor.iReaderFree".equals(IreaderApplication.getInstance().getPackageName())) {
                String sb = from +
                        " --> " + describeLoadedPlugin("pluginwebdiff_bookstore") +
                        describeLoadedPlugin("pluginwebdiff_mine") +
                        describeLoadedPlugin("pluginwebdiff_ad") +
                        ", Res: " + pluginRes + CrashCollectConstants.SEPARATOR +
                        builder.toString();
                CrashCollectConstants.recordLog("reloadInstalledPluginResources from: " + sb, "reloadInstalledPluginResources");
            }

        } catch (Throwable ex) {
            CrashHandler.throwCustomCrash(ex);
        }
    }

    private static String describeLoadedPlugin(String key) {
        // Callers in this file reach it only after putLoadedDiffPlugin has created both maps. It
        // returns "key --> version, pathinfo///" or "key --> noInstall///".
        Plug_Manifest manifest = loadedDiffPlugins.get(key);
        if (manifest != null) {
            String pathInfo = loadedDiffPathInfos.get(key);
            return key + " --> version: " + manifest.version + ", pathinfo: " + pathInfo + "///";
        } else {
            return key + " --> noInstall///";
        }
    }

    /**
     * 卸载已加载的插件并重新设置Resource
     */
    private static void unloadDiffPlugin(String key) {
        // Does nothing for a plugin that is not loaded. Otherwise it removes the plugin from the
        // loaded map, clears caches and drops its code before resources are rebuilt.
        synchronized (diffLoadLock) {
            if (!isLoaded(key)) {
                return;
            }
            if (loadedDiffPlugins == null) {
                return;
            }
            loadedDiffPlugins.remove(key);
            // 清理缓存
            clearResourceCaches();
            // With no diff plugin left, the base class loader from init is put back in the package
            // info, the thread context and the app field.
            if (loadedDiffPlugins.size() == 0) {// 全部插件按照最早的方式加载
                Util.setField(
                        mPackageInfo,
                        "mClassLoader",
                        mBaseClassLoader);
                Thread.currentThread()
                        .setContextClassLoader(mBaseClassLoader);
                IreaderApplication.getInstance().mClassLoader =
                        mBaseClassLoader;
                Thread.currentThread()
                        .setContextClassLoader(mBaseClassLoader);
            } else {
                ClassLoader pluginClassLoader = IreaderApplication.getInstance().mClassLoader;
                // When the current loader is not a PluginClassLoader, it returns here without
                // rebuilding resources.
                if (!(pluginClassLoader instanceof PluginClassLoader)) {
                    return;
                }
                // 删除Elements
                ((PluginClassLoader) pluginClassLoader).removeDexElement(key);
            }
            // Resources are rebuilt from the remaining loaded plugins, so the removed APK leaves
            // the AssetManager.
            reloadInstalledPluginResources("removeLoadedPlugin:" + key);
        }
    }

    /**
     * 卸载插件
     *
     * @param key
     */
    public static boolean unInstalledPlugin(String key) {
        // Unloads first so the plugin's code and resources are dropped before it leaves the
        // installed list, then rewrites the list file. The result is true once the map is updated.
        unloadDiffPlugin(key);
        if (getInstalledPlugin() != null) {
            synchronized (installedLock) {
                installedPlugins.remove(key);
            }
            saveInstalledList();
            return true;
        }
        return false;
    }

    public static void init(Application app) {
        // Captures the package info, base context, base class loader and original resources. Later
        // swaps write into these and the unload path restores from them, so this must run before
        // any plugin load.
        mPackageInfo = Util.getField(app.getBaseContext(), "mPackageInfo");
        mBaseContext = app.getBaseContext();
        IreaderApplication.getInstance().mClassLoader = mBaseContext.getClassLoader();
        mBaseClassLoader = mBaseContext.getClassLoader();
        IreaderApplication.getInstance().setNowResources(mBaseContext.getResources());
        IreaderApplication.getInstance().mOrgResources = mBaseContext.getResources();
        // Original paths are gathered before any plugin load, so each rebuilt AssetManager starts
        // with the host's own paths.
        collectOrgAssetPaths(mBaseContext);
        // Installed web plugins are loaded at startup only when the feature switch is enabled.
        if (FeatureSwitch.isEnabled()) {
            loadInstalledPlugins();
        }
    }

    /*
     * 收集原始设置进去的ResourcePaths
     */
    private static void collectOrgAssetPaths(Context context) {
        try {
            // Clearing first keeps a repeated init from stacking paths. Asset cookies start at 1,
            // so the loop runs from 1 to the count inclusive and skips duplicate names. A failure
            // is logged and keeps the paths found so far.
            orgAssetPaths.clear();
            AssetManager assetManager = context.getAssets();
            Method getStringBlockCount =
                    Util.getMethod(assetManager.getClass(), "getStringBlockCount");
            Method getCookieName =
                    Util.getMethod(assetManager.getClass(), "getCookieName", int.class);
            int count = (int) getStringBlockCount.invoke(assetManager);
            for (int i = 1; i <= count; i++) {
                String res = (String) getCookieName.invoke(assetManager, i);
                if (!orgAssetPaths.contains(res)) {
                    orgAssetPaths.add(res);
                }
            }
        } catch (Throwable th) {
            LOG.e(th);
        }
    }

    private static ArrayList<String> collectWebViewAssetPaths(Resources orgResources, AssetManager assetManager) {
        // Returns log strings describing what was added, not the paths alone. On API 28 and above
        // the list stays empty, and below API 21 nothing is added at all.
        ArrayList<String> collect = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                ArrayList<String> otherPaths = new ArrayList<>();
                AssetManager orgAssetManager = orgResources.getAssets();
                Method getStringBlockCount =
                        Util.getMethod(orgAssetManager.getClass(), "getStringBlockCount");
                Method getCookieName =
                        Util.getMethod(orgAssetManager.getClass(), "getCookieName", int.class);
                Method addAssetPathAsSharedLibrary =
                        Util.getMethod(orgAssetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);
                int count = (int) getStringBlockCount.invoke(orgAssetManager);
                // 把其他结构的Assets加入
                for (int i = 1; i <= count; i++) {
                    String res = (String) getCookieName.invoke(orgAssetManager, i);
                    // Keeps paths present in the current assets but not in the original set, and
                    // skips plugin and hot-fix APKs by name. These are extra packages such as a
                    // WebView APK added at runtime.
                    if (!TextUtils.isEmpty(res) && !orgAssetPaths.contains(res) && !res.contains("pluginweb") && !res.contains("hotfix")) {
                        otherPaths.add(res);
                    }
                }
                collect.add("orgShareLibPaths.size: " + otherPaths.size());
                if (otherPaths.size() > 0) {
                    // 加入其他AssetPath
                    if (addAssetPathAsSharedLibrary != null) {
                        Iterator<String> itera = otherPaths.iterator();
                        while (itera.hasNext()) {
                            String add = itera.next();
                            addAssetPathAsSharedLibrary.invoke(assetManager, add);
                            collect.add("addAssetPathAsSharedLibrary: " + add);
                        }
                    } else {
                        Method addAssetPath =
                                Util.getMethod(orgAssetManager.getClass(), "addAssetPath", String.class);
                        Iterator<String> itera = otherPaths.iterator();
                        while (itera.hasNext()) {
                            String add = itera.next();
                            addAssetPath.invoke(assetManager, add);
                            collect.add("addAssetPath: " + add);
                        }
                    }
                }
            } catch (Throwable th) {
                // For the specific package name, a failure becomes a custom crash report about
                // once in 15 calls, when currentTimeMillis % 15 is 0; every other failure is only
                // logged.
                if ("com.vellelor.iReaderFree".equals(IreaderApplication.getInstance().getPackageName()) && (System.currentTimeMillis() % 15) < 1) {
                    CrashHandler.throwCustomCrash(new Exception("setWebViewAssetPath", th));
                } else {
                    LOG.e(th);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                PackageInfo webviewPackage = null;
                // On API 28 and above, it asks WebViewFactory by reflection for the loaded WebView
                // package. A null package or application info returns with nothing added.
                Class WebViewFactoryClass = mBaseClassLoader.loadClass("android.webkit.WebViewFactory");
                Method getLoadedPackageInfoMethod = WebViewFactoryClass.getDeclaredMethod("getLoadedPackageInfo");
                Object obj = getLoadedPackageInfoMethod.invoke(null);
                if(obj != null) {
                    webviewPackage = (PackageInfo)obj;
                }
                if(webviewPackage == null || webviewPackage.applicationInfo == null) {
                    return collect;
                }
                String sourceDir = webviewPackage.applicationInfo.sourceDir;
                // 加入WebView的AssetPath
                AssetManager orgAssetManager = orgResources.getAssets();
                Method addAssetPathAsSharedLibrary =
                        Util.getMethod(orgAssetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);
                if (addAssetPathAsSharedLibrary != null) {
                    addAssetPathAsSharedLibrary.invoke(assetManager, sourceDir);
                } else {
                    Method addAssetPath =
                            Util.getMethod(orgAssetManager.getClass(), "addAssetPath", String.class);
                    addAssetPath.invoke(assetManager, sourceDir);
                }

            } catch (Throwable e) {
                // Fallback when that reflection fails. It reads the original AssetManager's
                // assigned package identifiers and, for entries matching either of two fixed
                // WebView package names whose fixed APK path exists on disk, adds that APK.
                try {
                    AssetManager orgAssetManager = orgResources.getAssets();
                    Method addAssetPathAsSharedLibrary = Util.getMethod(orgAssetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);
                    Method getAssignedPackageIdentifiers = Util.getMethod(orgAssetManager.getClass(),"getAssignedPackageIdentifiers");
                    if (getAssignedPackageIdentifiers != null) {
                        SparseArray packages = (SparseArray) getAssignedPackageIdentifiers.invoke(orgAssetManager);
                        if (packages != null) {
                            Map<String, String> mPackageNamePaths = new HashMap<String, String>();
                            mPackageNamePaths.put("com.google.android.webview", "/system/app/WebViewGoogle/WebViewGoogle.apk");
                            mPackageNamePaths.put("com.android.webview", "/system/app/webview/webview.apk");
                            if(mPackageNamePaths.size() > 0) {
                                for (int ii = 0; ii < packages.size(); ii++) {
                                    if (mPackageNamePaths.containsKey(packages.valueAt(ii))){
                                        String sourceDir = mPackageNamePaths.get(packages.valueAt(ii));
                                        if (FILE.isExist(sourceDir)) {
                                            if (addAssetPathAsSharedLibrary != null) {
                                                addAssetPathAsSharedLibrary.invoke(assetManager, sourceDir);
                                            } else {
                                                Method addAssetPath =
                                                        Util.getMethod(orgAssetManager.getClass(), "addAssetPath", String.class);
                                                addAssetPath.invoke(assetManager, sourceDir);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } catch (Throwable ex) {
                    LOG.e(ex);
                }

            }

        }
        return collect;
    }


    /**
     * Applies only to hot-fix keys. When the base loader's parent is already a
     * PluginDexClassLoader, the new APK path is added to it. Otherwise a new one is made over the
     * base loader's old parent and written into the base loader's "parent" field. With
     * parent-first lookup, classes in the hot-fix APK are then found before the base loader's own.
     */
    private synchronized static void loadHotFixClassLoader(String pluginkey) {
        if (!PluginUtil.isHotFix(pluginkey)) {
            return;
        }
        ConcurrentHashMap<String, Plug_Manifest> plugins = getInstalledPlugin();
        // 已有热修复ClassLoader时直接追加路径，否则新建并设为父ClassLoader
        ClassLoader oldParentClassLoader = IreaderApplication.getInstance().getBaseContext().getClassLoader().getParent();
        if (oldParentClassLoader instanceof PluginDexClassLoader) {
            ((PluginDexClassLoader) oldParentClassLoader).addPluginPath(PluginUtil.getAPKPath(pluginkey),
                    PluginUtil.getLibFileInside(pluginkey),
                    PluginUtil.getPathInfo(pluginkey));
        } else {
            ArrayList<String> pathinfos = new ArrayList<>();
            pathinfos.add(PluginUtil.getPathInfo(pluginkey));
            PluginDexClassLoader dexClassLoader = new PluginDexClassLoader(PluginUtil.getAPKPath(pluginkey),
                    PluginUtil.getDexCacheParentDirectPath(pluginkey),
                    PluginUtil.getLibFileInside(pluginkey),
                    pathinfos,
                    mBaseClassLoader.getParent());
            dexClassLoader.setHostClassLoader(mBaseClassLoader);
            Util.setField(mBaseClassLoader, "parent", dexClassLoader);
        }
        // Records the installed manifest as loaded; it is null when the key is missing from the
        // installed list.
        Plug_Manifest plugininstaller = plugins.get(pluginkey);
        putLoadedDiffPlugin(pluginkey, plugininstaller, PluginUtil.getPathInfo(pluginkey));
    }

    /**
     * Runs once per successful pass. Each installed web plugin is added to one new
     * PluginClassLoader built over the base context's loader and recorded as loaded; other plugin
     * kinds are skipped.
     */
    public static void loadInstalledPlugins() {
        synchronized (diffLoadLock) {
            if (installedPluginsLoaded) {
                return;
            }
            ConcurrentHashMap<String, Plug_Manifest> plugins = getInstalledPlugin();
            // An empty installed list returns before any cache clearing and leaves the done flag
            // unset.
            if(plugins.isEmpty()) {
                return;
            }
            PluginClassLoader classLoader = null;
            boolean hasdiff = false;
            Iterator<String> iterator = plugins.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // 非web插件不在此加载
                if (!PluginUtil.isWebPlugin(key)) {
                    continue;
                }
                hasdiff = true;
                if (classLoader == null) {
                    classLoader = new PluginClassLoader(
                            IreaderApplication.getInstance().getBaseContext().getClassLoader());
                }
                String pathInfo = PluginUtil.getPathInfo(key);
                String libFileInside = PluginUtil.getLibFileInside(key, pathInfo);
                classLoader.addDexElement(key, PluginUtil.getAPKPath(key), libFileInside, pathInfo);
                Plug_Manifest plugininstaller = plugins.get(key);
                putLoadedDiffPlugin(key, plugininstaller, pathInfo);
            }
            // 清除缓存
            clearResourceCaches();
            if (!hasdiff) {
                return;
            }
            if (classLoader != null) {
                // The shared loader goes into the package info, the thread context and the app
                // field before resources are rebuilt from the loaded plugins.
                Util.setField(mPackageInfo, "mClassLoader", classLoader);
                Thread.currentThread().setContextClassLoader(classLoader);
                IreaderApplication.getInstance().mClassLoader = classLoader;
            }
            reloadInstalledPluginResources("loadInstalledPlugins");
            installedPluginsLoaded = true;
        }
    }

    public static double getPluginVersion(String key) {
        // Returns 0 when the key is not installed or its manifest has no version. For example,
        // installed mine at 59.4401 returns 59.4401, and an absent key returns 0.
        getInstalledPlugin();
        double version = 0d;
        if (installedPlugins != null && installedPlugins.get(key) != null) {
            Double ver = (installedPlugins.get(key).getVersion());
            version = (ver != null ? (double) ver : 0d);
        }
        return version;
    }

    //崩溃监听，如果存在错误的插件，则删除插件
    public static void onCrash(Context context) {
        //先检查安装列表是否存在hotfix_class插件
        if (getInstalledPlugin().get("hotfix_class") == null) {
            //没有则直接return;
            return;
        }
        // Acts only when the hot-fix plugin is installed. The first crash stores its time. A later
        // crash more than 0 and less than 120000 ms after the stored time uninstalls the plugin;
        // for example, stored 1000 and now 61000 gives 60000, which leads to an uninstall.
        long nowTime = System.currentTimeMillis();
        String timeString = Util.readString(PluginUtil.getCrashTimeFilePath(context));
        if (TextUtils.isEmpty(timeString)) {//第一次崩溃，直接记录时间
            Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(nowTime));

        } else {//存在则检查两次崩溃的时间
            long crashTime = nowTime - Long.valueOf(timeString);
            if (crashTime > 0 && crashTime < 2 * 60 * 1000) {//如果差值为正值且小于2分钟
                //两次崩溃时间小于2分钟则卸载hotfix
                PluginFactory.createPlugin("hotfix_class").uninstall();

            } else {//否则，重置时间
                // An older or future-dated stored time is replaced, so the two-minute window
                // starts again from this crash.
                Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(nowTime));
                return;
            }

        }


    }

    public static Double getBookStoreVersion() {
        // Returns the bundled bookstore version, not the installed one.
        return defaultPlugins.get("pluginwebdiff_bookstore");
    }

}
