/*
 * Turns a store link suffix into links for the device's store and opens them. Checks on the
 * manufacturer pick the store. extractAppId and resolveAlternateLink rewrite an app link for the
 * other stores, openLink tries the store app and then the web address, and createShareIntent
 * builds the share text.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links. A link is given as the part after the store's address, such as "details?id=PACKAGE"
 * (an app), "developer?id=NAME" or "dev?id=NUMBER" (a developer's apps).
 */
public final class MarketLinkHelper {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinkHelper() {
    }

    /** Amazon devices (Fire tablets, Fire TV) get their apps from the Amazon Appstore. */
    public static boolean isAmazonDevice() {
        // Build.MANUFACTURER is compared ignoring case, so any capitalisation of the name matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app part of an Amazon store link for a "details?id=PACKAGE" link: "android?p=PACKAGE",
     * which follows both "amzn://apps/" and "http://www.amazon.com/gp/mas/dl/". Developer links have
     * no app and give "".
     */
    public static String extractAppId(String link) {
        if (!link.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String id = link.substring(DETAILS_PREFIX.length());
        // Query parameters after the package are cut off. Example: "details?id=pkg.name&x=1" gives
        // "android?p=pkg.name".
        int end = id.indexOf('&');
        if (end >= 0) {
            id = id.substring(0, end);
        }
        // An empty package, as in "details?id=" on its own, gives "", the same result as a
        // developer link.
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /** Opens the store app's link, or the web page when no app takes it. */
    public static void openLink(Context context, String nativeUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nativeUri)));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException falls through to the web address. If that also has no
            // handler, the user sees a short toast.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Huawei devices get their apps from AppGallery. */
    public static boolean hasAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The AppGallery link for an app link ("appmarket://details?id=PACKAGE"); "" for developer
     * links, which AppGallery has no page for, and when no app on the device opens AppGallery links.
     */
    public static String resolveAlternateLink(Context context, String link) {
        if (extractAppId(link).length() == 0) {
            return "";
        }
        // The whole link is appended, so here the link keeps its query parameters, unlike in
        // extractAppId.
        String altLink = "appmarket://" + link;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(altLink));
        // resolveActivity asks the package manager for a handler without starting anything.
        return intent.resolveActivity(context.getPackageManager()) != null ? altLink : "";
    }

    /** Shares the app: its name and its store page. */
    public static Intent createShareIntent(Activity activity) {
        // The app name comes from AppTheme for the current theme id and goes into the listening_to
        // string. The store address always uses this app's own package name.
        String text = activity.getString(R.string.listening_to, AppTheme.getAppName(activity, AppTheme.getThemeId(activity)))
                + " http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
