/*
 * Decides from the ro.vivo.os.version system property whether this OS build can use the platform
 * light status bar flag. getVivoOsLevel parses the dotted version, and
 * isVivoLightStatusBarSupported combines that result with an API 23 minimum.
 */
package app.statusbar.vendor;

import android.os.Build;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public class VivoOsChecker {

    public VivoOsChecker() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * True only on API 23+ with level 1; a missing property (-1) or an old or unparsable version
     * (0) both give false.
     */
    public static boolean isVivoLightStatusBarSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        int os_level = getVivoOsLevel();
        if (os_level>0) {
            return true;
        }
        return false;
    }

    //0   not supported or unparsable version
    //1   supported
    //-1  no vivo os version property
    public static int getVivoOsLevel() {
        String version = Util.getSystemProperty("ro.vivo.os.version");
        if (StringUtil.isEmpty(version)) {
            return -1;
        }

        try {
            String[] vs = version.split("\\.");
            // Examples: "2" gives 0 and "3" gives 1. With two parts the minor bound is inclusive,
            // so "2.5" gives 0 and "2.6" gives 1. With three or more it is exclusive, so "2.4.9"
            // gives 0 but "2.5.0" gives 1. "2.a" throws while parsing and gives 0.
            if (vs.length == 1 && Integer.valueOf(vs[0]) <= 2) {
                return 0;
            } else if (vs.length == 2 && (Integer.valueOf(vs[0]) < 2 || (Integer.valueOf(vs[0]) == 2 && Integer.valueOf(vs[1]) <= 5))) {
                return 0;
            } else {
                if (vs.length > 2 && (Integer.valueOf(vs[0]) < 2 || (Integer.valueOf(vs[0]) == 2 && Integer.valueOf(vs[1]) < 5))) {
                    return 0;
                }
            }
        } catch (Throwable e) {
            return 0;
        }

        return 1;
    }
}
