/*
 * Holds the app-wide theme state: the current mode, the Resources of a loaded skin package, and
 * the listeners to tell when either changes. The constructor restores the saved mode and path from
 * SPHelperTemp and reloads them through setThemeMode. Skin, color and night modes are loaded by
 * loadTheme on a thread pool. It builds Resources from a package file and hands them to
 * onPostExecute on the application handler, which sets the mode, feeds SkinResources, notifies
 * listeners and saves the mode and path. Lookups such as getColor or getDrawable go through
 * SkinResources.
 */
package com.torbedor.iReader.theme.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.listener.SkinChangeCallback;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 资源管理类
 */
public class ThemeManager
{
    /**
     * Preference keys under which the mode, the chosen color and the skin package path are saved.
     */
    public static final String SP_THEME_MODE = "themeMode";
    public static final String SP_THEME_COLOR = "themeColor";
    public static final String SP_THEME_PATH = "themePath";

    /**
     * The non-default modes are distinct bits (1, 2, 4), so view flags can be tested with a
     * bitwise AND; the layout factory uses 7 for all three.
     */
    public static final int THEME_DEFAULT = 0; // 默认日间模式
    public static final int THEME_NIGHT = 2; // 夜间模式
    public static final int THEME_COLOR = 1; // 颜色
    public static final int THEME_SKIN = 4; // 自定义皮肤包
    @SuppressLint("StaticFieldLeak")
    private static ThemeManager instance;
    /**
     * Guards only the creation of the singleton in getInstance.
     */
    private static Object LOCK = new Object();
    private Context context;
    /**
     * Starts as THEME_DEFAULT and changes only in setThemeMode's default branch or in
     * onPostExecute.
     */
    private int mode; // 当前模式
    /**
     * Null until a load completes, and set to null again by a failed load.
     */
    private Resources resources; // 皮肤包资源
    private SkinResources resourceLoader;
    private String themePath; // 皮肤包路径
    private List<WeakReference<OnThemeChangedListener>> listeners;

    private ThemeManager ()
    {
        this.context = IreaderApplication.getInstance();
        resourceLoader = new SkinResources(IreaderApplication.getInstance());
        int themeMode = SPHelperTemp.getInstance().getInt(SP_THEME_MODE, THEME_DEFAULT);
        // Nothing is restored for the default mode.
        if (themeMode != THEME_DEFAULT)
        {
            final String path = SPHelperTemp.getInstance().getString(SP_THEME_PATH, null);
            // A stored path outside the skin directory, other than an asset:// path, is cleared
            // and the reader skin is reset.
            // The mode then stays default for this run.
            if (!TextUtils.isEmpty(path) && !path.startsWith(PATH.getSkinDir()) && !path.startsWith("asset://"))
            {//清空无用路径
                SPHelperTemp.getInstance().setString(SP_THEME_PATH, null);
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                return;
            }
            // The callback acts only on failure, falling back to the default mode and the default
            // reader skin.
            setThemeMode(themeMode, path, new SkinChangeCallback()
            {
                @Override
                public void onStart()
                {

                }

                @Override
                public void onSuccess()
                {

                }

                @Override
                public void onFailed()
                {
                    ThemeManager.getInstance().setThemeMode(THEME_DEFAULT, null, null);
                    ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                }
            });
        }
    }

    public static ThemeManager getInstance ()
    {
        // Double-checked creation: the lock is taken only while no instance exists.
        if (instance == null)
        {
            synchronized (LOCK)
            {
                if (instance == null)
                {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return 判断当前模式
     */
    public boolean isDefaultTheme ()
    {
        return mode == THEME_DEFAULT;
    }

    @Deprecated
    public boolean isDarkTheme ()
    {
        return mode == THEME_DEFAULT || mode == THEME_NIGHT;
    }

    /**
     * @return 当前模式的{@link Resources}
     */
    public Resources getResources ()
    {
        return resources;
    }

    /**
     * @param mode 需要设定的模式
     * @param path 皮肤包路径
     */
    public void setThemeMode (final int mode, final String path, final SkinChangeCallback callback)
    {
        // SKIN always reloads, since a different package path can be requested while already in
        // skin mode. COLOR and NIGHT reload only on a mode change, and otherwise call no callback
        // at all.
        switch (mode)
        {
            case THEME_SKIN:
                loadTheme(path, mode, callback);
                break;
            case THEME_COLOR:
            case THEME_NIGHT:
                if (mode != this.mode)
                {
                    loadTheme(path, mode, callback);
                }
                break;
            // Reached for THEME_DEFAULT and any other value. The callback gets onSuccess only for
            // THEME_DEFAULT, even when nothing changes.
            default:
                if (mode == THEME_DEFAULT && callback != null)
                {
                    callback.onSuccess();
                }
                // Switching back disables the skin loader and points it at the app's own
                // resources, then notifies listeners and saves the mode.
                if (mode != this.mode)
                {
                    resourceLoader.setDisabled(true);
                    resources = context.getResources();
                    resourceLoader.setThemeResources(resources);
                    resourceLoader.reloadResolvedValues();
                    this.mode = mode;
                    notifySkinUpdate(true);
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, this.mode);
                }
                break;
        }
    }

    /**
     * @return 当前使用的模式
     */
    public int getThemeMode ()
    {
        return mode;
    }

    /**
     * @param path 皮肤包路径
     */
    private void loadTheme ( String path, int mode, SkinChangeCallback callback)
    {
        if (callback != null)
        {
            // onStart runs on the caller's thread before the background work begins.
            callback.onStart();
        }
        final String h = path;
        final SkinChangeCallback c = callback;
        final int m = mode;
        ThreadPool.submit(new Runnable()
        {
            @Override
            public void run ()
            {
                try
                {
                    String apkName = h;
                    String destPath = PATH.getSkinDir();
                    if (apkName.startsWith("asset://"))
                    {
                        apkName = apkName.substring(8);
                        Util.copy(context, apkName, destPath, apkName);
                        apkName = destPath + apkName;
                    }
                    themePath = h;
                    File f = new File(apkName);
                    // A missing file ends in onPostExecute(null), which reports failure. A null
                    // path throws inside the try and ends the same way.
                    if (null == f || !f.exists())
                    {
                        onPostExecute(null, c, m);
                        return;
                    }
                    // The package is attached to a fresh AssetManager through the reflective
                    // addAssetPath call. It is then wrapped in Resources that share the app's
                    // display metrics and configuration.
                    AssetManager assetManager = AssetManager.class.newInstance();
                    Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
                    addAssetPath.invoke(assetManager, apkName);
                    Resources defaultRes = context.getResources();
                    Resources resources = new Resources(assetManager, defaultRes.getDisplayMetrics(),
                            defaultRes.getConfiguration());
                    // A package with no resource matching R.color.theme_color is rejected.
                    int id = SkinResources.mapToThemeResourceId(resources, R.color.theme_color);
                    if (id <= 0)
                    {
                        onPostExecute(null, c, m);
                        return;
                    }
                    onPostExecute(resources, c, m);
                }
                catch ( Exception e )
                {
                    LOG.e(e);
                    onPostExecute(null, c, m);
                }
            }
        });
    }

    protected void onPostExecute (final Resources resource, final SkinChangeCallback callback, final int mode)
    {
        // The result is applied on the application's handler, so the mode and the listener calls
        // change there.
        IreaderApplication.getInstance().getHandler().post(new Runnable()
        {
            @Override
            public void run ()
            {
                // These fields are set even when resource is null, so after a failure the mode
                // holds the requested value and getResources returns null. Only the callback's
                // onFailed signals the failure.
                resources = resource;
                resourceLoader.setDisabled(false);
                resourceLoader.setThemeResources(resources);
                resourceLoader.reloadResolvedValues();
                ThemeManager.this.mode = mode;
                if (resources != null)
                {
                    if (callback != null)
                    {
                        callback.onSuccess();
                    }
                    // Color mode re-applies the saved color (0 if none), and setThemeColor
                    // notifies with false; other modes notify with true.
                    if (ThemeManager.this.mode == ThemeManager.THEME_COLOR)
                    {
                        setThemeColor(SPHelperTemp.getInstance().getInt(SP_THEME_COLOR, 0));
                    }
                    else
                    {
                        notifySkinUpdate(true);
                    }
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, ThemeManager.this.mode);
                    SPHelperTemp.getInstance().setString(SP_THEME_PATH, themePath);
                }
                else if (callback != null)
                {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Listeners are held weakly and added once; isAttached compares referents by identity.
     */
    public void attach (OnThemeChangedListener l)
    {
        if (listeners == null)
        {
            listeners = new ArrayList<>();
        }
        if (!isAttached(l))
        {
            listeners.add(new WeakReference<>(l));
        }
    }

    private boolean isAttached (OnThemeChangedListener l)
    {
        for (WeakReference<OnThemeChangedListener> listener : listeners)
        {
            if (listener != null && listener.get() == l)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks backwards so that removing an element does not skip the next one, and prunes cleared
     * references at the same time. It needs a non-null list, which detach ensures.
     */
    private void removeListener(OnThemeChangedListener l){
        WeakReference<OnThemeChangedListener> listener;
        for(int i = listeners.size() - 1; i >= 0; i--){
            listener = listeners.get(i);
            if(listener == null || listener.get() == null || listener.get() == l){
                listeners.remove(i);
            }
        }
    }

    public void detach (OnThemeChangedListener l)
    {
        // isAttached needs a non-null list, hence the early return when nothing was ever attached.
        if (listeners == null)
        {
            return;
        }
        if (isAttached(l))
        {
            removeListener(l);
        }
    }

    public void notifySkinUpdate (boolean isInit)
    {
        if (listeners == null)
        {
            return;
        }
        // Cleared references are skipped here, not removed.
        for (WeakReference<OnThemeChangedListener> listener : listeners)
        {
            if (listener != null && listener.get() != null)
            {
                listener.get().onThemeChanged(isInit);
            }
        }
    }

    /**
     * @param ids 设定一系列{@link R.color}
     */
    public void setThemeColorId (int ... ids)
    {
        // Passes the ids to SkinResources; setThemeColor later supplies a single color value to
        // it.
        resourceLoader.registerResourceIds(ids);
    }

    public void setThemeColor (int color)
    {
        // Stores the color in SkinResources, notifies listeners with false and saves it, so a
        // later color-mode load can restore it.
        resourceLoader.setResolvedValue(color);
        notifySkinUpdate(false);
        SPHelperTemp.getInstance().setInt(SP_THEME_COLOR, color);
    }

    public int getColor (int id)
    {
        // This getter and those below all delegate to SkinResources, which answers from the theme
        // resources currently set on it.
        return resourceLoader.getColor2(id);
    }

    public String getString (int id)
    {
        return resourceLoader.getString2(id);
    }


    public ColorStateList getColorStateList(int id){
        return resourceLoader.getColorStateList2(id);
    }


    public Drawable getDrawable (int id)
    {
        return getDrawable(id, false);
    }

    public Drawable getDrawable (int id, boolean isSwitch)
    {
        // isSwitch goes straight to SkinResources.getDrawable3; getDrawable(id) passes false.
        return resourceLoader.getDrawable3(id, isSwitch);
    }

    public int getDimensionPixelSize (int id)
    {
        return resourceLoader.getDimensionPixelSize2(id);
    }

    public int getIdentifier (String name, String defType)
    {
        return resourceLoader.findResourceId(name, defType);
    }

    public int getInteger (int id)
    {
        return resourceLoader.getInteger2(id);
    }

    public boolean getBoolean (int id)
    {
        return resourceLoader.getBoolean2(id);
    }

    public String getThemePath ()
    {
        return themePath;
    }

}
