/*
 * Static helpers that map a plugin id to its package, dex cache and lib folders, read text entries
 * out of a plugin package, check a manifest and patch a class loader's parent field by reflection.
 * The path helpers only join strings from PATH and PluginUtil, so they touch no files. resolvePath
 * and isValidManifest let a caller check a package before anything is loaded.
 */
package com.torbedor.iReader.hotfix;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Where a hot-fix plugin's files lie, and the class-loader swap that puts it in front of the app's classes. */
public class HotFixPaths {

    public static String getBaseDir() {
        return PATH.getInsidePluginPath();
    }

    /** The list of installed plugins: a JSON array of {id, meta}. */
    public static String getManifestFilePath() {
        // No separator is added, so the base dir must end with one.
        return getBaseDir() + "installedlist.plugin";
    }

    public static String getDexPath(String pluginId) {
        return PluginUtil.getAPKPath(pluginId);
    }

    public static String getOptimizedDir(String pluginId) {
        return PluginUtil.getDexCacheParentDirectPath(pluginId);
    }

    public static String getLibPath(String pluginId) {
        // The plugin dir must also end with a separator, so <dir>/ gives <dir>/lib/.
        return PluginUtil.getPlugDir(pluginId) + "lib/";
    }

    /** The native library search path of the plugin: its lib folder. */
    public static String getNativeLibPath(String pluginId, String libPath) {
        // An empty or null libPath falls back to the plugin's own lib folder.
        return TextUtils.isEmpty(libPath) ? getLibPath(pluginId) : libPath;
    }

    public static String getCacheRoot() {
        return PATH.getDexCacheParentDirectPath();
    }

    /** The text of an entry inside a plugin package (such as assets/plugin.meta), or null. */
    public static String resolvePath(String packagePath, String entryName) {
        // A missing file returns null before ZipFile is opened.
        if (!new File(packagePath).exists()) {
            return null;
        }
        // Any I/O or zip error, such as a corrupt package, also yields null, so a caller cannot
        // tell it apart from a missing entry.
        try (ZipFile zip = new ZipFile(packagePath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Copies in 4096-byte chunks until read reports the end.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A manifest names its plugin and the class to start. */
    public static boolean isValidManifest(Plug_Manifest manifest) {
        return manifest != null && !TextUtils.isEmpty(manifest.name) && !TextUtils.isEmpty(manifest.mainClass);
    }

    /** Sets the given field of the class loader (its parent) to the new loader. */
    public static void replaceParent(ClassLoader loader, String fieldName, ClassLoader newParent) {
        try {
            // The field is looked up on ClassLoader itself, so it must be declared there, such as
            // "parent"; a field of a subclass would not be found.
            Field field = ClassLoader.class.getDeclaredField(fieldName);
            // Needed because the field is not public.
            field.setAccessible(true);
            field.set(loader, newParent);
        } catch (Exception e) {
            // The failure is rethrown unchecked with the field name, so a failed swap stops the
            // caller instead of passing silently.
            throw new IllegalStateException("cannot replace " + fieldName, e);
        }
    }
}
