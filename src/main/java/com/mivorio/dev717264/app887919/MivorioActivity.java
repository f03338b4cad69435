/*
 * Gives the playlist screens a fixed start-up order: the content view is set inside onCreate, and
 * colours and ads follow in onPostCreate, after the subclass's onCreate has finished. Subclasses
 * answer the abstract questions, and the base uses shouldShowAds() and applyColors(). AdGate
 * decides whether an interstitial may show from the provider's helper.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. The base sets the screen's layout, then, once the screen has built
 * its views, colours it from the theme and loads its ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Gate in front of interstitial ads. An interstitial of a provider is allowed only when that
     * provider's helper is enabled, available and wants to show one; "none" names the null helper.
     */
    public static class AdGate {
        public boolean isAllowed(Activity activity, String provider) {
            InterstitialHelperBase helper = AdManager.getInterstitialHelper(provider);
            // The checks run left to right and stop at the first false, so isAvailable and
            // shouldShow are only asked of an enabled helper. A null helper gives false.
            return helper != null && helper.isEnabled() && helper.isAvailable(activity) && helper.shouldShow(activity);
        }
    }

    /** The entries of the app, relative to the package. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /** Kind of screen, such as "Audio". */
    protected abstract String getActivityType();

    /** Sets the screen's content view. */
    protected abstract void setContentLayout();

    /** Whether the screen may show an interstitial ad. */
    protected abstract boolean shouldShowAds();

    /**
     * Colours the screen: color is the background of the controls (-1 keeps it), iconColor the
     * colour of the icons (-1 takes it from the toolbar theme).
     */
    protected abstract void applyColors(int color, int iconColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate, so a subclass that calls super.onCreate
        // first can find its views at once.
        setContentLayout();
    }

    /**
     * Runs after the screen's onCreate, so the controls it inflated are there to be coloured.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's colorPrimary goes in as the control background, and -1 as the icon colour,
        // so the icons follow the toolbar theme.
        applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        reloadAds();
    }

    /**
     * Loads the screen's ads. The base part shows an interstitial when the gate allows one;
     * screens add their banner after calling it.
     */
    public void reloadAds() {
        if (shouldShowAds()) {
            AdManager.showInterstitial(this);
        }
    }

    /** Sets the title shown in the action bar. */
    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its own items with inflater.
     */
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returns the platform's default result, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
