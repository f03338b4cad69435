/*
 * Base activity for dashboard screens; subclasses decide whether the title is hidden and whether a
 * content ad is shown. When the title stays visible, onCreate finds the activity's position in the
 * list from getActivityNames and stores it in activityIndex. The options menu adds an
 * always-visible share item that launches the share intent from MarketLinkHelper; other items go
 * to AppTheme first and then to the base class.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {
    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowContentAd();

    private ImageView logoView;

    /**
     * -1 until resolved; stays -1 when the class is not in the list or the title is hidden.
     */
    int activityIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else if (activityIndex == -1) {
            String[] activities = getActivityNames();

            int index = -1;

            String classname = getClass().getName();
            // Entries are names relative to the app package, so an entry HomeActivity matches only
            // when getPackageName() + ".HomeActivity" equals the full class name; the first match
            // wins.
            String packageName = getPackageName() + ".";
            for (int i = 0, length = activities.length; i < length; i++) {
                if (classname.equals(packageName + activities[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        if (this.shouldShowContentAd()) {
            // If the layout has a view with this id, it must be a LinearLayout for the cast to
            // succeed.
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.showContentAd(this, adLayout);
        }

        AdManager.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Uses the same R.id.share that onOptionsItemSelected checks to start sharing.
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the logo's drawables if a logo view was set, so the destroyed activity does not
        // keep them.
        if (logoView != null) {
            logoView.setImageDrawable(null);
            logoView.setBackgroundDrawable(null);
            logoView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent launchIntent = MarketLinkHelper.createShareIntent(this);
            startActivity(launchIntent);
            return true;
        }
        else if (AppTheme.handleOptionsItem(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
