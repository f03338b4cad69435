/*
 * Places ads into screen layouts, tracks them so they can be reloaded, and looks up interstitial
 * helpers by provider name. loadBanner and showContentAd both go through show, which replaces the
 * layout's children with a new PlaceholderAd, loads it and records a weak reference in the shared
 * static list. refresh walks that list to reload the ads still alive and drop the ones that were
 * collected. All state is static, and the constructor is private, so the class is used only
 * through its static methods.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;
import android.widget.LinearLayout;

import com.standin.ads.PlaceholderAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts ads into the screens' ad layouts through the ad network (a plain stand-in, see stubs/), and
 * keeps the interstitial helpers, by provider.
 */
public final class AdManager {
    /**
     * getInterstitialHelper searches this array in order, so if two helpers gave the same provider
     * name, the earlier one would always be returned.
     */
    private static final InterstitialHelperBase[] interstitialHelpers = {
            new AppBrainInterstitialHelper(), new NullInterstitialHelper() };

    /** The ads shown so far, held weakly so a closed screen's ads can go. */
    private static final List<WeakReference<PlaceholderAd>> ads = new ArrayList<>();

    private AdManager() {
    }

    /** Shows a banner in the layout, in place of what it held. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        show(new PlaceholderAd(activity, "Banner"), layout);
    }

    /** Shows a content ad in the layout, in place of what it held. */
    public static void showContentAd(Activity activity, LinearLayout layout) {
        show(new PlaceholderAd(activity, "Content ad"), layout);
    }

    private static void show(PlaceholderAd ad, LinearLayout layout) {
        // Clearing first leaves each layout holding only the newest ad; the replaced ad's entry
        // stays in the list until refresh finds its reference cleared.
        layout.removeAllViews();
        layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ad.load();
        ads.add(new WeakReference<>(ad));
    }

    /** Loads every ad still shown again, and forgets the ones that are gone. */
    public static void refresh() {
        // Walking from the end lets remove(i) run without shifting entries not yet visited: with
        // three entries and index 2 cleared, index 2 is removed and indexes 1 and 0 are still
        // reached.
        for (int i = ads.size() - 1; i >= 0; i--) {
            PlaceholderAd ad = ads.get(i).get();
            if (ad == null) {
                ads.remove(i);
            } else {
                ad.load();
            }
        }
    }

    /** The interstitial helper of a provider, or null when there is none. */
    static InterstitialHelperBase getInterstitialHelper(String provider) {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            // The first helper whose name equals provider wins; the match is exact and
            // case-sensitive.
            if (helper.getProviderName().equals(provider)) {
                return helper;
            }
        }
        return null;
    }

    static void showInterstitial(Activity activity) {
        PlaceholderAd.showInterstitial(activity);
    }
}
