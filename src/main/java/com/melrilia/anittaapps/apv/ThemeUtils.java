package com.melrilia.anittaapps.apv;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
public class ThemeUtils {
    /**
     * The resource id an attribute of the context's theme points at, or 0.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme built from the given style.
     */
    public static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, white when it has none.
     */
    public static int readPrimaryColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or the primary colour at 70% when it has none.
     */
    public static int deriveSecondary(Resources.Theme theme, int primaryColor) {
        int fallback = (primaryColor & 0x00FFFFFF) | (Math.round(Color.alpha(primaryColor) * 0.7f) << 24);
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour an attribute of the context's theme holds, or 0.
     */
    public static int resolveColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, 0);
    }

    /**
     * Whether grids pick their column count from their width (bool adaptive_grid).
     */
    public static boolean useAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * The width in pixels a grid's default columns are made for (dimen grid_width).
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
