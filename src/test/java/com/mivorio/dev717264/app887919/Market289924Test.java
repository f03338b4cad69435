/*
 * Checks which link Market289924.runIntent opens for a given sublink in three cases: on a default
 * device, with a set manufacturer, and with apps registered that can handle the link. run() swaps
 * in the sublink by wrapping the application's Resources. It hands runIntent a context whose
 * application context returns that wrapper, while activities still start from a real Activity
 * whose shadow records them. installHandler() registers a resolver entry for one exact VIEW URI,
 * and this decides whether a link can be opened once activity checking is on. A null result means
 * nothing was started.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The store link rules of Market289924.runIntent, for the link in Market289924_sublink.
 */
@RunWith(RobolectricTestRunner.class)
public class Market289924Test {
    /**
     * Shared application; its package manager shadow collects the handlers that installHandler
     * adds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The entry runs from the dashboard, an activity. */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Runs the entry with the given link as its Market289924_sublink; returns the opened link or null. */
    private String run(final String link) {
        // The subclass keeps the base assets, metrics and configuration, so every resource lookup
        // other than the overridden one behaves as usual.
        final Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only Market289924_sublink is replaced; any other id goes to the real resources,
                // so strings such as the error message still resolve.
                return id == R.string.Market289924_sublink ? link : base.getString(id);
            }
        };
        // The replacement resources are reachable only through the application context returned
        // below; the outer wrapper still starts activities through the real activity.
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        new Market289924().runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        });
        // Takes the oldest started intent not yet read, or null; each run reads at most one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    /** Lets an app on the device open the link. */
    private void installHandler(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        // The resolve entry matches only an ACTION_VIEW intent with this exact data URI, so a link
        // that differs in scheme, host or query still cannot be resolved.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void playStoreAppFirstThenWebPerPrefix() {
        // Before checkActivities(true), the shadow records any start without resolving it, so the
        // store-scheme link opens directly.
        assertEquals("market://details?id=a.b", run("details?id=a.b"));

        // Without a store app the web page opens: apps/ for details? and developer?, https for dev?.
        shadowOf(app).checkActivities(true);
        installHandler("http://play.google.com/store/apps/details?id=a.b");
        installHandler("http://play.google.com/store/apps/developer?id=Some+Dev");
        installHandler("https://play.google.com/store/apps/dev?id=123");
        installHandler("http://play.google.com/store/search?q=x");
        assertEquals("http://play.google.com/store/apps/details?id=a.b", run("details?id=a.b"));
        assertEquals("http://play.google.com/store/apps/developer?id=Some+Dev", run("developer?id=Some+Dev"));
        assertEquals("https://play.google.com/store/apps/dev?id=123", run("dev?id=123"));
        // A "search?" sublink maps to store/search, not to store/apps/search.
        assertEquals("http://play.google.com/store/search?q=x", run("search?q=x"));

        // Neither opens: a message.
        assertNull(run("collection?id=x"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonDeviceOpensAppsOnlyInAmazonAppstore() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=a.b", run("details?id=a.b&hl=en"));

        // A developer link has no form in this store, so nothing starts and the error toast
        // appears.
        assertNull(run("developer?id=Some+Dev"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensAppsItCanShow() {
        ShadowBuild.setManufacturer("HUAWEI");
        // No AppGallery on the device: nothing opens, silently.
        assertNull(run("details?id=a.b"));

        // Once an appmarket link resolves, it opens with the same details query.
        installHandler("appmarket://details?id=a.b");
        assertEquals("appmarket://details?id=a.b", run("details?id=a.b"));
        // A developer link still opens nothing, and the next assertion shows that no toast was
        // shown at any point in this test.
        assertNull(run("developer?id=Some+Dev"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
