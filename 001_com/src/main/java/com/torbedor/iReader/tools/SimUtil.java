/*
 * Reads the line number from TelephonyManager. It returns null early when READ_PHONE_STATE is not
 * granted to this process or its caller, and logs any exception before returning null.
 */
package com.torbedor.iReader.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * SIM 卡信息
 */
public class SimUtil {

    /** 本机号码, 无权限或读不到时为 null */
    public static String getPhoneNumber(Context context) {
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null or empty number from getLine1Number is passed through unchanged.
            return tm == null ? null : tm.getLine1Number();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
