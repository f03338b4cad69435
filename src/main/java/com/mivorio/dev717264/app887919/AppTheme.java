/*
 * Static theme helpers: the default theme index is always 0, theme names come from the
 * app_theme_names string array, and the Up (home) item closes the calling screen.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * The app's themes, by index into R.array.app_theme_names. A screen that has no theme index takes
 * the default; a theme's name is what sharing falls back to ("Listening to NAME").
 */
public final class AppTheme {
    private AppTheme() {
    }

    /** Index of the default theme: the first. */
    public static int getThemeId(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int themeId) {
        // themeId indexes the array directly, so a value outside its bounds throws
        // ArrayIndexOutOfBoundsException; getThemeId always gives 0, the first name.
        return context.getResources().getStringArray(R.array.app_theme_names)[themeId];
    }

    /**
     * Handles the options items common to the app: Up (home) closes the screen. Returns false for
     * other items.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
