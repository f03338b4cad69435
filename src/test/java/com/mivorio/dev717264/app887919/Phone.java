/*
 * Builds a Robolectric test device on which AudioCacheService and AudioService are real, created
 * instances, with their binders registered on the application shadow so that bindService calls
 * from app code reach them. Tests drive the app through it. launcher() starts the package's launch
 * activity, and open() taps a grid tile and builds the activity that the tap started. deliver()
 * drains the started-service queue again and again, passing each intent to the matching service or
 * running an IntentService for it. Start ids come from one counter shared by both services.
 */
package com.mivorio.dev717264.app887919;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone for tests and the program's start: Robolectric binds clients to the real AudioService
 * and AudioCacheService registered here, deliver() hands started-service intents to their
 * services, and the media player plays every data source (60 s, ready at once).
 */
final class Phone {
    /**
     * The one application Robolectric gives the test, so services, activities and receivers built
     * here all share it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    /**
     * Incremented before each onStartCommand, so ids start at 1 and never repeat across the two
     * services of one Phone.
     */
    private int startId;

    Phone() {
        // A new phone has no local receivers: the support library keeps its broadcast manager in a
        // static field, which would outlive the previous test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // One provider for every source, instead of media info registered per source, so any asset
        // or URL the app plays is accepted.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cache first: the audio service binds to it when created. The cache is bound by the
        // audio service's intent and the screens' START intent; every other bind reaches the audio
        // service.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind is called directly to get the binder the shadow hands to clients; nothing else of
        // the cache's bind lifecycle is driven.
        IBinder cacheBinder = cache.onBind(new Intent(app, AudioCacheService.class));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        // The shadow matches these intents by equality, so the component, action and any data must
        // match exactly for the cache binder to be returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cacheName, cacheBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, app, AudioCacheService.class), cacheName, cacheBinder);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        // Runs posted work such as service connection callbacks, so both services are connected
        // before a test begins.
        ShadowLooper.idleMainLooper();
    }

    /** Hands every started-service intent to its service, until none is left. */
    void deliver() {
        // Posted work runs first because it may itself start services.
        ShadowLooper.idleMainLooper();
        // The loop's update step idles the looper after each dispatch, so services started while
        // one intent was handled are picked up in the same loop; the loop ends only when a poll
        // finds the queue empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // Robolectric lists bind intents here too: the audio service binds the cache without
            // an action (no start), the screens bind with START actions, which start nothing.
            // The cache's helper services are started without an action.
            String name = intent.getComponent().getClassName();
            // Such an intent is the audio service's bind to the cache, which must not be delivered
            // as a start.
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName()))
                continue;
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                // Any other component is treated as an IntentService: a fresh instance is built
                // with the intent, handles it on this thread, and is destroyed, so no instance
                // outlives one intent.
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    // A started component whose class cannot be loaded fails the test.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Opens the launcher, as the home screen does. */
    Activity launcher() throws ClassNotFoundException {
        // The launch activity comes from the package manager, as it does for the home screen, so
        // no class name is hard-coded.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the launch intent gives the activity the same action and categories a real
        // launch would.
        Activity launcher = Robolectric.buildActivity(type, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    /** Taps the entry's tile in the launcher grid and opens the activity the launcher starts. */
    Activity open(Activity launcher, String entry) throws ClassNotFoundException {
        // The list is in the same order as the launcher's adapter once the launcher's own name is
        // removed, so indexOf gives the adapter position.
        List<String> tiles = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)));
        // remove does nothing when the name is absent.
        tiles.remove(launcher.getClass().getSimpleName());
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.recycler);
        int position = tiles.indexOf(entry);
        grid.scrollToPosition(position);
        // Lay the grid out again at once, as the next frame would.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        // The click is recorded as a started intent on the launcher's shadow, which is read next.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The screen is built from the started intent, so it gets whatever extras the launcher
        // set.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Delivers any service starts the screen made during setup before it is returned.
        deliver();
        return screen;
    }

    /** A bundled asset as the media shadows key it, by its offset in the apk: tags are registered on it. */
    DataSource asset(String path) throws IOException {
        // Every file-descriptor source becomes the key "asset@" plus its offset, so two opens of
        // one asset give equal keys and assets at different offsets in the apk give different
        // keys. The transform is global and applies to all later descriptor sources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        // The start offset and length mark out the asset within the shared apk descriptor.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Long-presses the row and picks the context menu item with that title. */
    void contextMenu(View row, int title) {
        row.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by the text of the title resource, and the first match is clicked.
            if (items.getItemAtPosition(i).toString().equals(app.getString(title))) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                return;
            }
        }
        // Reached when no item matches, including when the list is empty.
        throw new AssertionError("no context menu item " + app.getString(title));
    }
}
