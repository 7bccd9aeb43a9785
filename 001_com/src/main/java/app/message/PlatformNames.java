/*
 * Maps numeric platform ids to lowercase names and checks whether an id is one of the two known
 * ones.
 */
package app.message;

import android.util.SparseArray;

public class PlatformNames {
    public final static int PLATFORM_ANDROID = 1;
    public final static int PLATFORM_IOS = 2;
    private final static SparseArray<String> PLATFORM_NAMES = new SparseArray<String>();

    static {
        PLATFORM_NAMES.put(PLATFORM_ANDROID, "android");
        PLATFORM_NAMES.put(PLATFORM_IOS, "ios");
    }

    public static String getPlatformName(int platform) {
        // Returns null for an id that was never put, e.g. 3; isKnownPlatform tells the cases apart
        // beforehand.
        return PLATFORM_NAMES.get(platform);
    }

    public static boolean isKnownPlatform(int id) {
        return (PLATFORM_NAMES.indexOfKey(id) >= 0);
    }
}
