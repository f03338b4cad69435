/*
 * Drives the launcher activity Dashboard000 under Robolectric and checks three things: the grid of
 * entries, what a tap on a tile starts, and the intent its share menu item sends. Each test builds
 * a fresh activity through launch(), which also drains the main looper so posted work has run
 * before any assertion. tile() forces a layout pass so a scrolled-to position has a bound view
 * holder, and entry() reads the title view from that holder. Started intents are read from the
 * activity's shadow, and their targets are never run.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher lists its entries (not itself), a tap opens an entry, and its share item shares
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Builds, creates, starts and resumes the activity, then idles the main looper so anything the
     * activity posted during setup has run before the test reads its views.
     */
    private Dashboard000 launch() {
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /**
     * Scrolling only requests a layout. Without the measure and layout below,
     * findViewHolderForAdapterPosition can return null for a position that was off screen, and the
     * itemView read would then throw.
     */
    private static View tile(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        // Lay the grid out again at once, as the next frame would.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        // Returns the holder's root view, which is the view the tests click.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView entry(RecyclerView grid, int position) {
        return (TextView) tile(grid, position).findViewById(R.id.entry_title);
    }

    @Test
    public void listsEntriesAndOpensThem() {
        Dashboard000 dashboard = launch();
        // The entries of activity_000_classes but the dashboard itself, in order.
        List<String> entries = new ArrayList<>(Arrays.asList(dashboard.getActivityNames()));
        // remove returns false when the name is absent, so this also asserts that getActivityNames
        // includes the dashboard; removing it leaves list positions that match adapter positions.
        assertTrue(entries.remove("Dashboard000"));
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The adapter must hold exactly the remaining names, so an index in entries is also an
        // adapter position, which the indexOf lookups below rely on.
        assertEquals(entries.size(), grid.getAdapter().getItemCount());
        // indexOf gives -1 for a name that is not listed, which would make tile() fail.
        int screen = entries.indexOf("Audio460555");
        int market = entries.indexOf("Market289924");
        assertEquals(dashboard.getString(R.string.Audio460555_activity_title), entry(grid, screen).getText().toString());
        assertEquals(dashboard.getString(R.string.Market289924_activity_title), entry(grid, market).getText().toString());

        // A screen entry starts its activity by class name (the intent is checked, not the screen).
        tile(grid, screen).performClick();
        // getNextStartedActivity takes the oldest recorded intent off the shadow's queue, so each
        // click is checked against its own intent.
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.mivorio.dev717264.app887919.Audio460555", opened.getComponent().getClassName());

        // The Market289924 entry runs its store link.
        tile(grid, market).performClick();
        Intent link = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("market://" + dashboard.getString(R.string.Market289924_sublink), link.getDataString());
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-mdpi")
    public void aReattachedGridKeepsItsColumnCount() {
        Dashboard000 dashboard = launch();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Base 2 columns for 600dp: at 1000dp wide the grid takes 3.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Detaching the grid and adding it back at its old index runs the detach and attach paths
        // again; the span count must survive them rather than fall back to the base value.
        ViewGroup parent = (ViewGroup) grid.getParent();
        int index = parent.indexOfChild(grid);
        parent.removeView(grid);
        parent.addView(grid, index);
        // Runs any work posted on reattach before the span count is checked again.
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void shareItemSharesTheApp() {
        Dashboard000 dashboard = launch();
        // clickMenuItem returns true only when the item was found and its click was handled.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));
        Intent share = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is a fixed phrase followed by the store web URL for this app's package.
        assertEquals("Listening to Audio Player http://play.google.com/store/apps/details?id=com.mivorio.dev717264.app887919",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
