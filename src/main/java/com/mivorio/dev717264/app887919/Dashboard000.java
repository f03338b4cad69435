/*
 * Configures the launcher dashboard: its entries come from the activity_000_classes string array,
 * it keeps the action bar and it shows a content ad.
 */
package com.mivorio.dev717264.app887919;

/**
 * The launcher: the dashboard of the entries in activity_000_classes.
 */
public class Dashboard000 extends DashboardActivity {
    @Override
    public String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowContentAd() {
        return true;
    }
}
