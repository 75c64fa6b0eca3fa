package com.mivorio.dev614087.app990880;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads resource ids and colours from themes.
 */
public final class ThemeUtils {

    /**
     * The resource id a theme attribute refers to (e.g. a style), 0 if the attribute is unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        // The TypedArray must not be read after recycle, so the value is taken first.
        a.recycle();
        return resId;
    }

    public static Context themeContext(Context context, int themeResId) {
        // Lets the colour getters below read a theme other than the context's own.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // White when the theme does not define textColorPrimary.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The theme's secondary text colour, or activeColor at 60 % alpha when the theme has none.
     */
    public static int getSecondaryTextColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback keeps the RGB and sets alpha 0x99 (153/255, about 60 %), e.g. 0xFF2196F3
        // becomes 0x992196F3.
        int color = a.getColor(0, (activeColor & 0x00FFFFFF) | 0x99000000);
        a.recycle();
        return color;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 (fully transparent) when the attribute is unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
