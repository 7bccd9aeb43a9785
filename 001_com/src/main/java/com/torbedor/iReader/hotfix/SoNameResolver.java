/*
 * Static helper that puts a version tag into a .so file name, giving each plugin version a
 * separate file name.
 */
package com.torbedor.iReader.hotfix;

import android.text.TextUtils;

/**
 * The name a plugin's native library is unpacked under: the listed name with the plugin's
 * version (path info) added before ".so", e.g. libfoo.so and 5 give libfoo_5.so.
 */
public class SoNameResolver {
    public static String resolveSoName(String soName, String pathInfo) {
        // Empty inputs, or a name that does not end in .so, come back unchanged.
        if (TextUtils.isEmpty(soName) || TextUtils.isEmpty(pathInfo) || !soName.endsWith(".so")) {
            return soName;
        }
        return soName.substring(0, soName.length() - 3) + "_" + pathInfo + ".so";
    }
}
