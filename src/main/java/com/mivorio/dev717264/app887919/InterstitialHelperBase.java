/*
 * Declares what MivorioActivity.AdGate and the ad code ask of an interstitial helper: enabled,
 * available, willing to show, its priority, its loading state and release. Subclasses supply
 * everything except the provider name.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;

/**
 * One provider of interstitial ads, as AdManager sees it. The provider name is "none" unless a
 * helper names its network.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean isLoading();

    /** One of the InterstitialPriority constants. */
    protected abstract int getPriority();

    protected abstract boolean shouldShow(Activity activity);

    /** Frees what the helper holds. */
    protected abstract void release();

    public String getProviderName() {
        return "none";
    }
}
