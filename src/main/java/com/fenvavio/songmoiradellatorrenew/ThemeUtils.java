/*
 * Resolves theme attributes to resource ids and colours, and derives a secondary text colour from
 * a primary one. createThemedContext wraps a context in a given theme, so the colour getters can
 * then read that theme's attributes.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeUtils {

    /**
     * Alpha of secondary text on Material themes, used when the theme gives none.
     */
    private static final int SECONDARY_ALPHA = 0x8A;

    private ThemeUtils() {
    }

    /**
     * The theme resource an attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so chains of references are followed. resourceId is also 0 when the
        // attribute holds a plain value rather than a resource.
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themedContext) {
        // The fallback is white at alpha 0xDF (223), used when the attribute holds no colour.
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The primary colour with the alpha of the theme's secondary text, so that it is always
     * dimmer than the primary colour.
     */
    public static int getSecondaryTextColor(Context themedContext, int primaryColor) {
        // Only the alpha of the theme's secondary colour is used, and the RGB always comes from
        // primaryColor. A default of 0 makes a missing attribute take the fallback.
        int alpha = Color.alpha(getColor(themedContext, android.R.attr.textColorSecondary, 0));
        if (alpha == 0 || alpha >= Color.alpha(primaryColor)) {
            // Example: primary alpha 223 with a theme secondary alpha of 0 or of 223 or more gives
            // 223 * 138 / 255 = 120, so 0xDFFFFFFF becomes 0x78FFFFFF.
            alpha = Color.alpha(primaryColor) * SECONDARY_ALPHA / 0xFF;
        }
        return (primaryColor & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The colour a theme attribute holds, or 0 when it holds none.
     */
    public static int getAttrColor(Context context, int attrResId) {
        return getColor(context, attrResId, 0);
    }

    private static int getColor(Context context, int attrResId, int defaultColor) {
        // Reads one attribute from the context's theme. The array is recycled in finally so it is
        // returned even if getColor throws.
        TypedArray array = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            return array.getColor(0, defaultColor);
        }
        finally {
            array.recycle();
        }
    }
}
