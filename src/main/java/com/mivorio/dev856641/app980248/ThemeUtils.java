/*
 * Static helpers that read values out of a Context's theme, either an attribute's resolved data or
 * the resource id it points to, and that pick toolbar text and icon colours from a light-or-dark
 * flag such as the one isLightTheme returns. No state is shared between calls.
 */
package com.mivorio.dev856641.app980248;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and resources read from the current theme, and the toolbar's text and icon colours.
 */
public final class ThemeUtils {

    /**
     * 0xDE alpha black: dark text on a light toolbar.
     */
    private static final int DARK_TEXT = 0xDE000000;
    /**
     * Opaque white, used for text on dark toolbars.
     */
    private static final int LIGHT_TEXT = 0xFFFFFFFF;
    /**
     * Secondary icons are the accent colour at these alphas (54% on light, 70% on dark toolbars),
     * so they read as less prominent than text.
     */
    private static final int LIGHT_ICON_ALPHA = 0x8A;
    private static final int DARK_ICON_ALPHA = 0xB3;

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a colour resource yields
        // the colour value itself in data.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource an attribute of the theme refers to, or 0 when it refers to none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false keeps the reference unresolved; the type check then makes sure data is a
        // resource id and not an inline value.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * Whether the given theme says it is light (appcompat's isLightTheme); true when it says
     * nothing.
     */
    public static boolean isLightTheme(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.isLightTheme});
        try {
            return a.getBoolean(0, true);
        } finally {
            // Recycling in finally returns the array even when getBoolean throws.
            a.recycle();
        }
    }

    public static int getTextColor(boolean isLightTheme) {
        return isLightTheme ? DARK_TEXT : LIGHT_TEXT;
    }

    public static int getIconColor(boolean isLightTheme, int accentColor) {
        // Keeps the accent's RGB and swaps in the alpha: accent 0xFF123456 on a light theme gives
        // 0x8A123456.
        return (accentColor & 0x00FFFFFF) | ((isLightTheme ? LIGHT_ICON_ALPHA : DARK_ICON_ALPHA) << 24);
    }
}
