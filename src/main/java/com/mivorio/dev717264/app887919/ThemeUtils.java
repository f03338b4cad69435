/*
 * Small theme lookups. Colours and style resources are resolved from a context's theme, and a
 * ContextThemeWrapper lets callers read another style's colours. Two resource values set how the
 * entry grid chooses its column count.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, and the settings of the entry grid.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute (such as R.attr.colorPrimary) holds, 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        // The one-entry array makes index 0 the requested attribute. recycle hands the TypedArray
        // back for reuse, so it must not be read afterwards.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The style or other resource a theme attribute (such as R.attr.toolbar_theme) names, 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; an attribute the theme
        // lacks returns false and yields 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context themed with a style, to read that style's colours. */
    public static Context getThemedContext(Context context, int style) {
        // The given context is left unchanged; colours read through the wrapper come from the
        // style layered onto its theme.
        return new ContextThemeWrapper(context, style);
    }

    /** Primary text colour of a themed context: the colour of active controls. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** Secondary text colour of a themed context: the colour of inactive controls; color when unset. */
    public static int getSecondaryColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // The caller's colour is the default, so it comes back unchanged when the theme has no
        // textColorSecondary.
        int secondary = a.getColor(0, color);
        a.recycle();
        return secondary;
    }

    /** Whether the entry grid fits its column count to its width. */
    public static boolean isAutoColumnsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.auto_columns_enabled);
    }

    /** Width in pixels that the grid's base column count is made for. */
    public static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
