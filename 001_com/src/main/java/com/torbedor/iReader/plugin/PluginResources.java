/*
 * Extends Resources over a plugin's AssetManager so that a resource missing here is looked up
 * elsewhere instead of failing outright. Each id-based getter asks the inherited implementation
 * first. If that throws NotFoundException (any Exception for getValue(int) and getDrawable(int)),
 * it asks PluginUtil.getPluginResource for a Resources object matched to the id. If that returns
 * null or throws, it asks the application's mOrgResources, and any exception from that last call
 * reaches the caller. Name-based lookups skip the middle step, a few getters answer id 0 with an
 * empty value, and getDisplayMetrics rebuilds metrics from the window service when the inherited
 * call fails.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AnimRes;
import android.support.annotation.AnyRes;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.FractionRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.RawRes;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.io.InputStream;

/**
 * The only state held is the asset manager. Both fallback targets are fetched again on every call,
 * through PluginUtil and IreaderApplication.getInstance(), so a change to either is seen by the
 * next lookup without rebuilding this object.
 */
public class PluginResources extends Resources {

    /**
     * Same AssetManager handed to the superclass, kept so callers can reach it through
     * getAssetManager.
     */
    private AssetManager assetManager;

    /**
     * The arguments go straight to Resources. The field is assigned only after super returns, so
     * it is still null if anything runs during the superclass constructor.
     */
    public PluginResources(AssetManager assetManager, DisplayMetrics metrics, Configuration configuration) {
        super(assetManager, metrics, configuration);
        this.assetManager = assetManager;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    /**
     * This overload catches any Exception, not just NotFoundException, so an unexpected failure in
     * the inherited lookup also moves on to the fallbacks. outValue is filled in place, and
     * resolveRefs true follows reference chains to the final value.
     */
    @Override
    public void getValue(int resId, TypedValue outValue, boolean resolveRefs)
            throws NotFoundException {
        try {
            checkResourceId(resId);
            super.getValue(resId, outValue, resolveRefs);
        } catch (Exception e) {
            try {
                // A null result means no plugin Resources is tied to this id, so the lookup goes
                // straight to mOrgResources.
                Resources pluginResource = PluginUtil.getPluginResource(resId);
                if (pluginResource != null) {
                    pluginResource.getValue(resId, outValue, resolveRefs);
                } else {
                    IreaderApplication.getInstance().mOrgResources.getValue(resId, outValue, resolveRefs);
                }
            } catch (Exception e2) {
                // Reached when the plugin Resources exists but cannot resolve the id.
                // mOrgResources is the last resort, so its NotFoundException is not caught here.
                IreaderApplication.getInstance().mOrgResources.getValue(resId, outValue, resolveRefs);
            }
        }
    }

    /**
     * A name has no id to route by, so there is no plugin step: the inherited lookup, then
     * mOrgResources. Only NotFoundException triggers the fallback.
     */
    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs)
            throws NotFoundException {
        try {
            super.getValue(name, outValue, resolveRefs);
        } catch (NotFoundException e) {
            IreaderApplication.getInstance().mOrgResources.getValue(name, outValue, resolveRefs);
        }
    }

    /**
     * Returns the possibly styled text. Only a NotFoundException from the inherited lookup starts
     * the chain; other runtime exceptions propagate at once.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getText(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getText(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getText(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getText(id);
            }
        }
    }

    /**
     * Like getValue(int), this catches any Exception, so a drawable that exists but fails to
     * inflate here is also retried in the plugin and original resources.
     */
    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        try {
            // Id 0 never names a resource, so it yields a fully transparent drawable (ARGB 0)
            // rather than an exception. This covers unset drawable ids.
            if (id == 0) {
                return new ColorDrawable(0);
            }
            checkResourceId(id);
            return super.getDrawable(id);
        } catch (Exception e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getDrawable(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getDrawable(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getDrawable(id);
            }
        }
    }

    /**
     * Id 0 returns an empty string without any lookup. The formatting overload below has no such
     * shortcut, so getString(0, args) goes through the full chain.
     */
    @Override
    public String getString(int resId) throws NotFoundException {
        try {
            if (resId == 0) {
                return "";
            }
            checkResourceId(resId);
            return super.getString(resId);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(resId);
                if (pluginResource != null) {
                    return pluginResource.getString(resId);
                }
                return IreaderApplication.getInstance().mOrgResources.getString(resId);
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getString(resId);
            }
        }
    }

    /**
     * Returns the full "package:type/entry" name. With fallback, the package part names whichever
     * Resources actually resolved the id.
     */
    @Override
    public String getResourceName(int resId) throws NotFoundException {
        try {
            checkResourceId(resId);
            return super.getResourceName(resId);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(resId);
                if (pluginResource != null) {
                    return pluginResource.getResourceName(resId);
                }
                return IreaderApplication.getInstance().mOrgResources.getResourceName(resId);
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getResourceName(resId);
            }
        }
    }

    /**
     * The returned XmlResourceParser belongs to the caller, who must close it when done, whichever
     * of the three sources produced it.
     */
    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getLayout(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getLayout(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getLayout(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getLayout(id);
            }
        }
    }

    /**
     * Truncates the dimension to whole pixels. For example, 10.6px gives 10, where
     * getDimensionPixelSize would give 11.
     */
    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getDimensionPixelOffset(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getDimensionPixelOffset(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getDimensionPixelOffset(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getDimensionPixelOffset(id);
            }
        }
    }

    /**
     * Id 0 returns a single-color list of transparent (0), matching the shortcut in the
     * one-argument overload.
     */
    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        try {
            if (id == 0) {
                return ColorStateList.valueOf(0);
            }
            checkResourceId(id);
            return super.getColorStateList(id, theme);
        } catch (NotFoundException e) {
            try {
                Resources resources = PluginUtil.getPluginResource(id);
                if (resources != null) {
                    // The plugin Resources is asked through the one-argument overload, so the
                    // theme plays no part on this path. Only the final mOrgResources call receives
                    // it.
                    return resources.getColorStateList(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getColorStateList(id, theme);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getColorStateList(id, theme);
            }
        }
    }

    /**
     * Pre-theme overload with the same id 0 shortcut and the same three-step chain.
     */
    @Nullable
    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        try {
            if (id == 0) {
                return ColorStateList.valueOf(0);
            }
            checkResourceId(id);
            return super.getColorStateList(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getColorStateList(id);
                }
                return IreaderApplication.getInstance().mOrgResources.getColorStateList(id);
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getColorStateList(id);
            }
        }
    }

    /**
     * Catches Throwable rather than Exception, so even an Error from the inherited call is
     * answered with metrics built from the display.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        try {
            return super.getDisplayMetrics();
        } catch (Throwable e) {
            // Starts from a default-constructed DisplayMetrics. If the default display is null, or
            // the window service lookup throws, this unfilled object is still returned rather than
            // null.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            try {
                WindowManager windowManager = (WindowManager) APP.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                // getDefaultDisplay is called twice; the null check guards only the first call's
                // result.
                if (windowManager.getDefaultDisplay() != null) {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                }
                return displayMetrics;
            } catch (Throwable t) {
                // The failure is logged and swallowed, so callers never see an exception from this
                // method.
                LOG.E("getDisplayMetrics", t.getMessage());
                return displayMetrics;
            }
        }
    }

    /**
     * No id 0 shortcut here, unlike getDrawable(int), and only NotFoundException triggers the
     * fallback. A drawable that fails for another reason propagates.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Drawable getDrawable(@DrawableRes int id, @Nullable Theme theme)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getDrawable(id, theme);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getDrawable(id, theme);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getDrawable(id, theme);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getDrawable(id, theme);
            }
        }
    }

    /**
     * Three-step chain for boolean values. A failure at the last step surfaces as the caller's
     * NotFoundException.
     */
    @Override
    public boolean getBoolean(@BoolRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getBoolean(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getBoolean(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getBoolean(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getBoolean(id);
            }
        }
    }

    /**
     * Rounds to whole pixels and keeps a nonzero dimension at least one pixel. For example, 10.6px
     * gives 11 and 0.3px gives 1.
     */
    @Override
    public int getDimensionPixelSize(@DimenRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getDimensionPixelSize(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getDimensionPixelSize(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getDimensionPixelSize(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getDimensionPixelSize(id);
            }
        }
    }

    /**
     * The format arguments are passed unchanged to whichever source resolves the id, so formatting
     * uses that source's string.
     */
    @Override
    @NonNull
    public String getString(@StringRes int id, Object... formatArgs)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getString(id, formatArgs);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getString(id, formatArgs);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getString(id, formatArgs);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getString(id, formatArgs);
            }
        }
    }

    /**
     * The quantity picks the plural category under the current locale's rules, in whichever source
     * resolves the id.
     */
    @Override
    @NonNull
    public CharSequence getQuantityText(@PluralsRes int id, int quantity)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getQuantityText(id, quantity);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getQuantityText(id, quantity);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getQuantityText(id, quantity);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getQuantityText(id, quantity);
            }
        }
    }

    /**
     * The inherited call returns def for a missing id instead of throwing, so the catch is reached
     * only if the lookup itself raises NotFoundException.
     */
    @Override
    public CharSequence getText(@StringRes int id, CharSequence def) {
        try {
            checkResourceId(id);
            return super.getText(id, def);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getText(id, def);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getText(id, def);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getText(id, def);
            }
        }
    }

    /**
     * Returns the elements with any styling kept, unlike getStringArray, which returns plain
     * strings.
     */
    @Override
    @NonNull
    public CharSequence[] getTextArray(@ArrayRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getTextArray(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getTextArray(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getTextArray(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getTextArray(id);
            }
        }
    }

    /**
     * Returns the unrounded pixel value. For example, a 16dp dimension at density 2.0 gives 32.0.
     */
    @Override
    public float getDimension(@DimenRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getDimension(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getDimension(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getDimension(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getDimension(id);
            }
        }
    }

    /**
     * Same three-step chain for integer resources.
     */
    @Override
    public int getInteger(@IntegerRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getInteger(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getInteger(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getInteger(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getInteger(id);
            }
        }
    }

    /**
     * Density 0 lets the framework use the current configuration's density. A nonzero value such
     * as 320 asks for the variant at that density. Both density and theme go to every source.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Drawable getDrawableForDensity(@DrawableRes int id, int density, @Nullable Theme theme) {
        try {
            checkResourceId(id);
            return super.getDrawableForDensity(id, density, theme);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getDrawableForDensity(id, density, theme);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getDrawableForDensity(id, density, theme);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getDrawableForDensity(id, density, theme);
            }
        }
    }

    /**
     * Both the color and the theme go to the plugin and to mOrgResources, unlike
     * getColorStateList(int, Theme).
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public int getColor(@ColorRes int id, @Nullable Theme theme)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getColor(id, theme);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getColor(id, theme);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getColor(id, theme);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getColor(id, theme);
            }
        }
    }

    /**
     * Integer-array lookup using the same chain as the other array getters.
     */
    @Override
    @NonNull
    public int[] getIntArray(@ArrayRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getIntArray(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getIntArray(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getIntArray(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getIntArray(id);
            }
        }
    }

    /**
     * Returns a packed ARGB int. For example, opaque red is 0xFFFF0000.
     */
    @Override
    public int getColor(@ColorRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getColor(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getColor(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getColor(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getColor(id);
            }
        }
    }

    /**
     * Resources.getIdentifier reports an unknown name by returning 0 rather than throwing, so a
     * zero from the inherited call is returned as is. mOrgResources is consulted only if
     * NotFoundException is raised.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        try {
            return super.getIdentifier(name, defType, defPackage);
        } catch (NotFoundException e) {
            return IreaderApplication.getInstance().mOrgResources.getIdentifier(name, defType, defPackage);
        }
    }

    /**
     * As with getLayout, the caller owns and closes the returned parser.
     */
    @Override
    public XmlResourceParser getXml(@XmlRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getXml(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getXml(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getXml(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getXml(id);
            }
        }
    }

    /**
     * Returns the raw animation XML parser, not an inflated Animation. The caller closes it.
     */
    @Override
    public XmlResourceParser getAnimation(@AnimRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getAnimation(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getAnimation(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getAnimation(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getAnimation(id);
            }
        }
    }

    /**
     * Plain-string counterpart of getTextArray, with the same fallback order.
     */
    @Override
    @NonNull
    public String[] getStringArray(@ArrayRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getStringArray(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getStringArray(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getStringArray(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getStringArray(id);
            }
        }
    }

    /**
     * For a full name like "pkg:drawable/icon" this yields "drawable".
     */
    @Override
    public String getResourceTypeName(@AnyRes int resid)
            throws NotFoundException {
        try {
            checkResourceId(resid);
            return super.getResourceTypeName(resid);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(resid);
                if (pluginResource != null) {
                    return pluginResource.getResourceTypeName(resid);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getResourceTypeName(resid);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getResourceTypeName(resid);
            }
        }
    }

    /**
     * For a full name like "pkg:drawable/icon" this yields "icon".
     */
    @Override
    public String getResourceEntryName(@AnyRes int resid)
            throws NotFoundException {
        try {
            checkResourceId(resid);
            return super.getResourceEntryName(resid);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(resid);
                if (pluginResource != null) {
                    return pluginResource.getResourceEntryName(resid);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getResourceEntryName(resid);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getResourceEntryName(resid);
            }
        }
    }

    /**
     * For a full name like "pkg:drawable/icon" this yields "pkg". With fallback, that is the
     * package of whichever source resolved the id.
     */
    @Override
    public String getResourcePackageName(@AnyRes int resid)
            throws NotFoundException {
        try {
            checkResourceId(resid);
            return super.getResourcePackageName(resid);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(resid);
                if (pluginResource != null) {
                    return pluginResource.getResourcePackageName(resid);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getResourcePackageName(resid);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getResourcePackageName(resid);
            }
        }
    }

    /**
     * Chooses the plural form for quantity without formatting. For example, a "%d items" form
     * comes back with the placeholder still in it.
     */
    @Override
    @NonNull
    public String getQuantityString(@PluralsRes int id, int quantity)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getQuantityString(id, quantity);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getQuantityString(id, quantity);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity);
            }
        }
    }

    /**
     * base scales plain fractions and pbase scales parent fractions. For example, "50%" with base
     * 200 gives 100.0, and "50%p" with pbase 400 gives 200.0.
     */
    @Override
    public float getFraction(@FractionRes int id, int base, int pbase) {
        try {
            checkResourceId(id);
            return super.getFraction(id, base, pbase);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getFraction(id, base, pbase);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getFraction(id, base, pbase);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getFraction(id, base, pbase);
            }
        }
    }

    /**
     * Decodes the raw resource as a Movie, from whichever source holds the id.
     */
    @Override
    public Movie getMovie(@RawRes int id) throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getMovie(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getMovie(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getMovie(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getMovie(id);
            }
        }
    }

    /**
     * Picks the plural form for quantity, then formats it with formatArgs. For example, quantity 3
     * with args {3} turns "%d items" into "3 items".
     */
    @Override
    @NonNull
    public String getQuantityString(@PluralsRes int id, int quantity, Object... formatArgs)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.getQuantityString(id, quantity, formatArgs);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.getQuantityString(id, quantity, formatArgs);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity, formatArgs);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity, formatArgs);
            }
        }
    }

    /**
     * The returned stream is open on the resolving source's assets, and the caller must close it.
     */
    @Override
    public InputStream openRawResource(@RawRes int id) throws NotFoundException {
        try {
            checkResourceId(id);
            return super.openRawResource(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.openRawResource(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.openRawResource(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.openRawResource(id);
            }
        }
    }

    /**
     * value is filled in with the resource's data as the stream is opened. It is passed on
     * unchanged through every fallback step.
     */
    @Override
    public InputStream openRawResource(@RawRes int id, TypedValue value) throws NotFoundException {
        try {
            checkResourceId(id);
            return super.openRawResource(id, value);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.openRawResource(id, value);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.openRawResource(id, value);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.openRawResource(id, value);
            }
        }
    }

    /**
     * Returns a descriptor into the resolving source's package, which the caller must close. Raw
     * resources stored compressed cannot be opened this way, and the resulting NotFoundException
     * also starts the fallback chain.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(@RawRes int id)
            throws NotFoundException {
        try {
            checkResourceId(id);
            return super.openRawResourceFd(id);
        } catch (NotFoundException e) {
            try {
                Resources pluginResource = PluginUtil.getPluginResource(id);
                if (pluginResource != null) {
                    return pluginResource.openRawResourceFd(id);
                } else {
                    return IreaderApplication.getInstance().mOrgResources.openRawResourceFd(id);
                }
            } catch (Exception e2) {
                return IreaderApplication.getInstance().mOrgResources.openRawResourceFd(id);
            }
        }
    }

    /**
     * Only the superclass is updated. The plugin and original Resources used as fallbacks keep
     * their own configuration.
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
    }

    // Hook called before every id-based lookup; currently does nothing.
    private void checkResourceId(int resId) {
    }
}
