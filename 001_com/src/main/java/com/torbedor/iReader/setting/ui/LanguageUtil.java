/*
 * Maps the current resource locale to one of three language types and answers whether that type is
 * traditional Chinese.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LanguageUtil
{
    public static final int TYPE_SIMPLIFIED  = 1;

    public static final int TYPE_TRADITIONAL = 2;

    public static final int TYPE_OTHER       = 3;

    public static int getLanguageType()
    {
        int type = TYPE_SIMPLIFIED;
        Configuration config = APP.getResources().getConfiguration();

        // Locale.equals needs language and country to match, so a plain "zh" locale with no
        // country falls through to TYPE_OTHER.
        if (config.locale.equals(Locale.SIMPLIFIED_CHINESE))
        {
            type = TYPE_SIMPLIFIED;
        } else if (config.locale.equals(Locale.TRADITIONAL_CHINESE) || config.locale.equals(Locale.TAIWAN))
        {
            type = TYPE_TRADITIONAL;
        } else
        {
            type = TYPE_OTHER;
        }

        return type;
    }

    public static boolean isTraditionalChinese()
    {
        int type = getLanguageType();
        // TYPE_OTHER is treated as simplified, so the result is true only for TYPE_TRADITIONAL.
        return (type == TYPE_OTHER ? TYPE_SIMPLIFIED : type) == TYPE_TRADITIONAL;
    }
}
