/*
 * Loads hot-fix plugins at application start by reading the plugin list file, choosing which
 * entries apply, and wiring their code into the app's class loader chain. init stores the
 * Application and calls loadPlugins. loadPlugins asks readManifests for the applicable manifests
 * and feeds each plugin's dex, optimized-dex and library paths into a single PlugClassLoader. It
 * then hands that loader to HotFixPaths.replaceParent, together with the app class loader and the
 * field name "parent". readManifests also fills a second static map with every listed manifest,
 * which getManifests exposes and reads lazily; both maps are replaced wholesale on each read.
 */
package com.torbedor.iReader.hotfix;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PluginManager2 {

    /**
     * Set by init; getApplication returns null until then.
     */
    public static Application application;

    /**
     * Every manifest in the list file keyed by its id, including ids that are not hot fixes.
     */
    private static HashMap<String, Plug_Manifest> allManifests;
    /**
     * Subset of allManifests whose id starts with "hotfix", whose manifest passes
     * HotFixPaths.isValidManifest and which lists this app's package.
     */
    private static HashMap<String, Plug_Manifest> hotfixManifests;

    //设置context并加载插件
    public static void init(Application context) {
        application = context;
        loadPlugins(context);
    }


    public static Application getApplication() {
        return application;
    }

    /**
     * 加载插件。
     */
    private static synchronized void loadPlugins(Application context) {
        HashMap<String, Plug_Manifest> plugs = readManifests(context);
        if (plugs == null || plugs.size() == 0) {
            return;
        }
        // The app loader's current parent. If it is already a PlugClassLoader from an earlier
        // call, it is reused instead of stacking a second one; otherwise it becomes the new
        // loader's parent.
        ClassLoader parent = context.getClassLoader().getParent();
        PlugClassLoader plugClassLoader = null;
        for (String keys : plugs.keySet()) {
            if (plugClassLoader != null || parent instanceof PlugClassLoader) {
                if (plugClassLoader == null) {
                    plugClassLoader = (PlugClassLoader) parent;
                }
                plugClassLoader.addPlugin(HotFixPaths.getDexPath(keys), HotFixPaths.getOptimizedDir(keys), HotFixPaths.getLibPath(keys));
            } else {
                // Only the first plugin of a fresh run reaches this branch and seeds the new
                // loader with its native library path; because HashMap order is unspecified, which
                // plugin that is is not fixed. Later plugins go through addPlugin above.
                ArrayList<String> paths = new ArrayList<>();
                String lib = HotFixPaths.getLibPath(keys);
                paths.add(lib);
                plugClassLoader = new PlugClassLoader(HotFixPaths.getNativeLibPath(keys, lib), HotFixPaths.getCacheRoot(), HotFixPaths.getOptimizedDir(keys),
                        paths,
                        parent);
                plugClassLoader.addPlugin(HotFixPaths.getDexPath(keys), HotFixPaths.getOptimizedDir(keys), HotFixPaths.getLibPath(keys));
            }
        }
        // setup is called while the app loader's parent is still the old one; the swap through
        // replaceParent happens only afterwards.
        plugClassLoader.setup(context.getClassLoader());
        HotFixPaths.replaceParent(context.getClassLoader(), "parent", plugClassLoader);

    }

    /**
     * 插件管理器在初始化时，将所有插件描述文件读入到报名表中备用
     */
    private static HashMap<String, Plug_Manifest> readManifests(Context context) {
        hotfixManifests = new HashMap<>();
        allManifests = new HashMap<>();
        String manifestPath = HotFixPaths.getManifestFilePath();

        File jsonFile = new File(manifestPath);//插件列表文件
        if (jsonFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(jsonFile);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Reads the whole file into memory in 512-byte chunks; readLen only tells whether
                // anything was read.
                byte[] buffer = new byte[512];
                int readLen = 0, l = 0;
                while ((l = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, l);
                    readLen += l;
                }
                inputStream.close();
                outputStream.close();
                if (readLen > 0) {
                    JSONArray array = JSON.parseArray(new String(outputStream.toByteArray(), "UTF-8"));
                    if (array != null) {
                        int len = array.size();
                        for (int i = 0; i < len; ++i) {
                            JSONObject cfgObj = array.getJSONObject(i);
                            // Each entry is an object with an "id" and a "meta" JSON string that
                            // is parsed into the manifest.
                            String pkgId = cfgObj.getString("id");
                            String meta = cfgObj.getString("meta");
                            Plug_Manifest manifest = null;
                            if (!TextUtils.isEmpty(meta)) {
                                manifest = new Plug_Manifest(meta);
                            }
                            if (manifest == null) {
                                String path = HotFixPaths.resolvePath(HotFixPaths.getDexPath(pkgId), "assets/plugin.meta");
                                manifest = new Plug_Manifest(path);
                            }
                            // Every entry lands in allManifests, even one with an empty or null
                            // id.
                            allManifests.put(pkgId, manifest);
                            if (!TextUtils.isEmpty(pkgId)) {
                                if (pkgId.startsWith("hotfix")) {
                                    if (HotFixPaths.isValidManifest(manifest)) {
                                        try {
                                            String packageName = context.getPackageName();
                                            ArrayList<String> packages = manifest.getPackageNames();
                                            // Matching is by exact package name, e.g. an app
                                            // "com.x.y" takes a hotfix whose packageNames contains
                                            // "com.x.y"; if reading the names throws, the catch
                                            // accepts the manifest anyway.
                                            if (packages != null && packageName.length() > 0) {
                                                if (packages.contains(packageName)) {
                                                    hotfixManifests.put(pkgId, manifest);
                                                }
                                            }
                                        } catch (Throwable e) {
                                            hotfixManifests.put(pkgId, manifest);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hotfixManifests;
    }

    /**
     * 返回所有插件的描述信息
     */
    public static HashMap<String, Plug_Manifest> getManifests(Application context) {
        if (allManifests == null) {
            readManifests(context);
        }
        return allManifests;
    }

}
