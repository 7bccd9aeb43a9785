package com.torbedor.iReader.DB;

/**
 * Settings of passing state (flags, times, cached server values), kept in a SharedPreferences file
 * of their own, apart from SPHelper's.
 */
public class SPHelperTemp extends SPHelper {
    public static final String prefsName = "com.torbedor.iReader.SharedPreferences.Temp";

    private static SPHelperTemp instance;

    private SPHelperTemp() {
    }

    public static synchronized SPHelperTemp getInstance() {
        if (instance == null) {
            instance = new SPHelperTemp();
        }
        return instance;
    }

    @Override
    protected String getPrefsName() {
        return prefsName;
    }
}
