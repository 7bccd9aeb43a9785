package com.torbedor.iReader.office;

/**
 * The outside office app that opens office documents.
 */
public final class OfficePluginInfo {
    private static final String PACKAGE_NAME = "cn.wps.moffice_eng";

    private OfficePluginInfo() {
    }

    public static String getPackageName() {
        return PACKAGE_NAME;
    }

    public static String getPluginPackageName() {
        return PACKAGE_NAME;
    }
}
