package com.ixdevo.kwessi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from the activity's theme and from the style its toolbar_theme names. */
final class ThemeAttrs {
    /** The resource an attribute of the theme points at, 0 when it has none. */
    static int resolveResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The style's primary text colour, white when it sets none. */
    static int getThemeColor(Resources.Theme style) {
        return getColor(style, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    static int getThemeAccentColor(Resources.Theme style, int fallback) {
        return getColor(style, android.R.attr.colorAccent, fallback);
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
