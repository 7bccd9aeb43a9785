package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.ManagedPluginInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.reflect.Method;
import java.net.URI;

public final class PageRouter {
    public static final String KEY_SKIP_START_ACTIVITY = "BUNDLE_KEY_SKIP_START_ACTIVITY";
    public static final String KEY_NOT_FULLSCREEN = "BUNDLE_KEY_NOT_FULLSCREEN";
    public static final String KEY_NOT_FULLSCREEN_TITLE = "BUNDLE_KEY_NOT_FULLSCREEN_TITLE";

    private static final String PLUGIN_SCHEME = "plugin";
    private static final String PAGE_SCHEME = "page";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";

    /**
     * page://main/ 下可直接打开的页面
     */
    private static ArrayMap<String, String> PAGE_CLASS_MAP = new ArrayMap<String, String>();

    static {
        PAGE_CLASS_MAP.put("bookListFragment", BookListDetailFragment.class.getName());
        PAGE_CLASS_MAP.put("ActivityMyCloudNoteList", ActivityMyCloudNoteList.class.getName());
        PAGE_CLASS_MAP.put("CloudFragment", CloudFragment.class.getName());
        PAGE_CLASS_MAP.put("MessageFragment", MessageFragment.class.getName());
        PAGE_CLASS_MAP.put("MessageListFragment", MessageListFragment.class.getName());
        PAGE_CLASS_MAP.put("ClubPlayerActivity", ClubPlayerActivity.class.getName());
        PAGE_CLASS_MAP.put("SelectionsFragment", SelectionsFragment.class.getName());
        PAGE_CLASS_MAP.put("SwitchFreeModeAnimFragment", SwitchFreeModeAnimFragment.class.getName());
        PAGE_CLASS_MAP.put("BookNoteListFragment", BookNoteListFragment.class.getName());
        PAGE_CLASS_MAP.put("ActivityFee", ActivityFee.class.getName());
        PAGE_CLASS_MAP.put("LocalBookFragment", LocalBookFragment.class.getName());
        PAGE_CLASS_MAP.put("WifiSendlistFragment",WifiSendlistFragment.class.getName());
        PAGE_CLASS_MAP.put("PriceRemindFragment",PriceRemindFragment.class.getName());


    }

    public PageRouter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Uses transition true, isFragment false and requestCode -1.
     */
    public static boolean startPage(Activity context, String url, Bundle bundle) {
        return startPage(context, url, bundle, -1);
    }

    /**
     * Stores the flag that startPage reads; with false, a URL that would resolve to WebFragment
     * makes startPage return false instead of opening a web page.
     */
    public static boolean startPageWithWebFlag(boolean isTransition, Activity context, String url, Bundle bundle, boolean startWebFragment) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("startWebFragment", startWebFragment);
        return startPage(isTransition, context, url, bundle, -1);
    }

    public static boolean startPage(Activity context, String url, Bundle bundle, boolean isFragment) {
        return startPage(true, context, url, bundle, -1, isFragment);
    }

    public static boolean startPage(Activity context, String url, Bundle bundle, int requestCode) {
        return startPage(true, context, url, bundle, requestCode, false);
    }

    public static boolean startPage(boolean isTransition, Activity context, String url, Bundle bundle, int requestCode) {
        return startPage(isTransition, context, url, bundle, requestCode, false);
    }

    public static boolean startPage(boolean isTransition, Activity context, String url, Bundle bundle, int requestCode, boolean isFragment) {
        //是否直接打开外部浏览器或者app
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))
                && url.toLowerCase().contains("launch=outside")) {
            return openExternal(context, url);
        }

        if (bundle == null) {
            bundle = new Bundle();
        }

        if (url != null && !bundle.containsKey("url")) {
            bundle.putString("url", url.replace(" ", ""));
        }

        if (!bundle.containsKey("newActivity")) {
            // Defaults "newActivity" to the isFragment argument unless the caller already set it.
            bundle.putBoolean("newActivity", isFragment);
        }

        PluginLauncher pluginLauncher = resolveUrlRoute(url == null ? null : url.replace(" ", ""), bundle);
        // getBoolean defaults to true, so a bundle without "startWebFragment" lets WebFragment
        // routes open.
        if (bundle.getBoolean("startWebFragment", true)) {
            return pluginLauncher != null && pluginLauncher.startForResult(isTransition, context, requestCode);
        } else {
            return pluginLauncher != null && pluginLauncher.targetClass != WebFragment.class && pluginLauncher.startForResult(isTransition, context, requestCode);
        }
    }

    public static boolean startPage(Activity context, String url, Bundle bundle, int requestCode, boolean isFragment) {
        return startPage(true, context, url, bundle, requestCode, isFragment);
    }

    /**
     * 直接调用外部浏览器或者app
     */
    private static boolean openExternal(Activity ctx, String uriText) {
        try {
            Uri uri = Uri.parse(uriText);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (ctx != null) {
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Unlike startPage, the URL is stored and resolved without stripping spaces; returns null when
     * no route matches.
     */
    public static BaseFragment createFragment(String url, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (!bundle.containsKey("url")) {
            bundle.putString("url", url);
        }

        PluginLauncher pluginLauncher = resolveUrlRoute(url, bundle);
        if (pluginLauncher != null) {
            return pluginLauncher.createFragment();
        }
        return null;
    }

    public static BaseFragment createPluginFragment(String url, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (!bundle.containsKey("url")) {
            bundle.putString("url", url);
        }

        PluginLauncher pluginLauncher = resolvePluginRoute(url, bundle);
        if (pluginLauncher != null) {
            return pluginLauncher.createFragment();
        }

        return null;
    }

    public static PluginLauncher resolvePluginRoute(String url, Bundle bundle) {
        PluginHolder holder = queryPluginHolder(url, bundle);
        if (holder == null) {
            return null;
        }
        // "main" pages skip all install checks and resolve only through PAGE_CLASS_MAP; an unknown
        // page name gives null rather than a loader screen.
        if ("main".equals(holder.mPluginId)) {
            String mainClass = resolveMainPageClass(holder.mPageName);
            return mainClass == null ? null : buildRoute(mainClass, holder.bundle);
        }

        PluginLauncher launcher = null;
        // The extra string goes into the caller's bundle, while the routes below are built with
        // holder.bundle.
        if (bundle != null && !TextUtils.isEmpty(holder.mExtra)) {
            bundle.putString("extra", holder.mExtra);
        }

        // A "plugin_version" entry in the caller's bundle overrides the version the holder parsed.
        if (bundle != null && bundle.containsKey("plugin_version")) {
            holder.mPluginVersion = bundle.getInt("plugin_version");
        }
        // With an unset version, the plugin counts as installed only when present and up to date.
        // With a known version it must be present at that version or newer: a request for version
        // 3 with version 2 installed fails, and then an asset install is tried if a default plugin
        // entry exists.
        if (holder.mPluginVersion == PluginUpdater.UNSET_VERSION) {
            // 版本未知，判断是否已更新到最新
            holder.mIsInstalled = PluginManager.isInstall(holder.mPluginId) && PluginUpdater.getInstance().isUpToDate(holder.mPluginId, holder.mPluginVersion);
        } else {
            // 已知版本，判断是否需要更新
            holder.mIsInstalled = PluginManager.isInstall(holder.mPluginId) && holder.mPluginVersion <= PluginManager.getPluginVersion(holder.mPluginId);
            // 没有安装，判断是否符合内置条件
            if (!holder.mIsInstalled && PluginManager.getDefaultPlugin().get(holder.mPluginId) != null) {
                // The asset install's result becomes the installed flag, so a failed install
                // routes to LoadPluginFragment below.
                holder.mIsInstalled = ((ManagedPluginInstaller) PluginFactory.createPlugin(holder.mPluginId)).installFromAssets();
            }
        }
        if (!holder.mIsInstalled) {
            // 插件未安装，加载插件安装
            launcher = new PluginLauncher();
            // Type 2 marks a fragment route, the same code buildRoute gives to Fragment
            // subclasses.
            launcher.targetClass = LoadPluginFragment.class;
            launcher.type = 2;
            launcher.extras = holder.bundle;
            if (launcher.extras == null) {
                launcher.extras = new Bundle();
            }
            // The loader screen receives the URL, plugin id and version; the version is written
            // with putDouble although it is read as an int above.
            if (!launcher.extras.containsKey("url")) {
                launcher.extras.putString("url", url);
            }
            launcher.extras.putString("pluginId", holder.mPluginId);
            launcher.extras.putDouble("pluginVersion", holder.mPluginVersion);
        } else if (PluginFactory.createPlugin(holder.mPluginId) instanceof ManagedPluginInstaller) {
            // 插件已安装，加载插件内容
            if (PluginManager.loadDiffPlugin(holder.mPluginId)) {
                // 检查插件是否为原生模块优先
                if (ModuleManager.instance().isModule(holder.mPluginId)) {
                    // 原生模块的入口ID映射成全包名
                    IModule module = ModuleManager.instance().getModule(holder.mPluginId);
                    // Native modules map the page name through the module's entry name and fall
                    // back to the loaded manifest only when no module object is returned. If the
                    // plugin is not a ManagedPluginInstaller or loadDiffPlugin fails, launcher
                    // stays null.
                    if (module != null) {
                        launcher = buildRoute(module.getEnterName(holder.mPageName), holder.bundle);
                    } else {
                        Plug_Manifest entry = PluginManager.getLoadedDiffPlugin().get(holder.mPluginId);
                        if (entry != null) {
                            launcher = buildRoute(entry.getEnterClassName(holder.mPageName), holder.bundle);
                        }
                    }
                } else {
                    // 插件和内置包组合成全包名
                    Plug_Manifest entry = PluginManager.getLoadedDiffPlugin().get(holder.mPluginId);
                    if (entry != null) {
                        launcher = buildRoute(entry.getEnterClassName(holder.mPageName), holder.bundle);
                    }
                }
            }
        }
        if (launcher != null) {
            // Only non-"main" routes get a pluginId, because the "main" case returns earlier.
            launcher.pluginId = holder.mPluginId;
        }

        return launcher;
    }

    /**
     * 将 main 下的页面名映射为可直接打开的页面类名
     */
    private static String resolveMainPageClass(String pageName) {
        // Both forms work: "CloudFragment" gives CloudFragment's full class name, that full name
        // returns itself, and any other string gives null.
        if (pageName == null) {
            return null;
        }
        if (PAGE_CLASS_MAP.containsKey(pageName)) {
            return PAGE_CLASS_MAP.get(pageName);
        }
        return PAGE_CLASS_MAP.containsValue(pageName) ? pageName : null;
    }

    /**
     * The class loads through the application's class loader. Any exception, such as
     * ClassNotFoundException, is logged and gives null. A class that is neither a support Fragment
     * nor an Activity keeps its default type.
     */
    private static PluginLauncher buildRoute(String targetClass, Bundle bundle) {
        PluginLauncher launcher = new PluginLauncher();
        try {
            launcher.targetClass = IreaderApplication.getInstance().getClassLoader().loadClass(targetClass);
            if (isSubclassOf(launcher.targetClass, Fragment.class)) {
                launcher.type = 2;
            } else if (isSubclassOf(launcher.targetClass, Activity.class)) {
                launcher.type = 1;
            }
            launcher.extras = bundle;
            return launcher;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * For ordinary classes this walks the superclass chain by identity until it reaches null, so
     * interfaces a class implements never match.
     */
    private static boolean isSubclassOf(Class<?> cls, Class<?> parent) {
        if (cls == parent) {
            return true;
        }
        if (cls == Object.class) {
            return !cls.isPrimitive();
        }
        if (cls.isArray()) {
            return cls.isArray() && isSubclassOf(cls.getComponentType(), parent.getComponentType());
        }
        if (cls.isInterface()) {
            return false;
        }
        for (; cls != null; cls = cls.getSuperclass()) {
            if (cls == parent) {
                return true;
            }
        }

        return false;
    }

    private static PluginHolder queryPluginHolder(String url, Bundle bundle) {
        PluginHolder holder;
        try {
            // 优先使用pluginwebdiff_config的逻辑
            if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
                Class<?> cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                Method method = cls.getDeclaredMethod("queryPluginFromUrl", String.class, Bundle.class);
                Object obj = method.invoke(null, url, bundle);
                holder = obj != null ? (PluginHolder) obj : null;
            } else {
                holder = PluginRouter.resolve(url, bundle);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            holder = PluginRouter.resolve(url, bundle);
        }
        return holder;
    }

    public static PluginLauncher resolveUrlRoute(String url, Bundle bundle) {
        // Null and empty URLs resolve to nothing before any parsing happens.
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        PluginLauncher pluginLauncher = null;

        try {
            url = url.replace(" ", "");
            // URI.create throws IllegalArgumentException on malformed text, which goes to the
            // catch below; exceptions from resolvePluginRoute end up there too.
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            //plugin
            pluginLauncher = resolvePluginRoute(url, bundle);
            if (pluginLauncher == null && PAGE_SCHEME.equalsIgnoreCase(scheme)) {
                //page
                String authority = uri.getAuthority();
                String activityUri = uri.getPath();
                if (!StringUtil.isEmpty(activityUri)) {
                    activityUri = activityUri.substring(1, activityUri.length());
                }

                if ("main".equalsIgnoreCase(authority) &&
                        PAGE_CLASS_MAP.containsKey(activityUri)) {
                    pluginLauncher = buildRoute(PAGE_CLASS_MAP.get(activityUri), bundle);
                }
            }

            // Runs only when both the plugin and page routes gave nothing, so http(s) URLs open in
            // WebFragment by default.
            if (pluginLauncher == null &&
                    (HTTP_SCHEME.equalsIgnoreCase(scheme) || HTTPS_SCHEME.equalsIgnoreCase(scheme))) {
                //http
                pluginLauncher = new PluginLauncher();
                pluginLauncher.extras = bundle;
                pluginLauncher.type = 2;
                pluginLauncher.targetClass = WebFragment.class;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            //异常时是https、http协议的情况下，直接打开web层
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                pluginLauncher = new PluginLauncher();
                pluginLauncher.extras = bundle;
                pluginLauncher.type = 2;
                pluginLauncher.targetClass = WebFragment.class;
            }
        }
        return pluginLauncher;
    }

    public static String pageUrl(String pageName) {
        // Builds the form that resolveUrlRoute's page branch accepts when pageName is a
        // PAGE_CLASS_MAP key.
        return "page://main/" + pageName;
    }

    public static String pluginUrl(String pluginId) {
        // Builds a plugin-scheme URL for queryPluginHolder to interpret.
        return "plugin://" + pluginId;
    }
}
