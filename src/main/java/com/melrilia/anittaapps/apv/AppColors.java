package com.melrilia.anittaapps.apv;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's theme colour and name as the screens show them.
 */
public class AppColors {
    /**
     * The primary colour of the context's theme.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label, used where a share text has nothing else to name.
     */
    public static String getAppName(Context context, int themeColor) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.labelRes != 0
            ? context.getString(info.labelRes)
            : String.valueOf(info.nonLocalizedLabel);
    }
}
