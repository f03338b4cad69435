/*
 * Runs SetRingtoneService on one bundled asset and checks every visible effect: a RINGTONE_SET
 * local broadcast, a toast, and a new MediaStore entry. That entry must be the default ringtone,
 * be marked as ringtone only, not be pending, and match the asset's byte length. The service binds
 * AudioCacheService, so the test registers a created instance's binder with Robolectric before
 * starting it.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    // A bundled asset of the reference screen's first playlist.
    private static final String FOLDER = "Audio460555/playlist_1";
    /**
     * FOLDER plus "/" plus FILE is the asset path the service reads, and the test compares against
     * that same path.
     */
    private static final String FILE = "bell.mp3";

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands bound clients the binder registered here, as the system would.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(cache, AudioCacheService.class), new ServiceBinder<>(cache));
        // Collects broadcast actions in arrival order so the first one can be checked.
        final List<String> received = new ArrayList<>();
        // The filter takes both the success and the error action, so a failure appears as the
        // ERROR action in the same list rather than as silence.
        IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Tone", "", FILE, AudioItem.TrackType.ASSET));
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so the MediaStore write is done
        // when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The local broadcast and the toast are posted to the main looper and arrive only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET", received.get(0));
        assertEquals("Tone set as ringtone", ShadowToast.getTextOfLatestToast());

        // The default ringtone is the new MediaStore entry: a ringtone only, holding the asset's bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.IS_PENDING }, null, null, null);
        assertTrue(c.moveToFirst());
        // The columns come back in query order: IS_RINGTONE 1, IS_ALARM 0, IS_PENDING 0, so the
        // entry is finished and not flagged as an alarm.
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        assertEquals(0, c.getInt(2));
        c.close();

        // Byte counts of the asset and the stored copy must be equal.
        assertEquals(length(app.getAssets().open(FOLDER + "/" + FILE)), length(app.getContentResolver().openInputStream(uri)));
    }

    /**
     * Counts bytes one read at a time until end of stream, then closes the stream; an empty stream
     * gives 0.
     */
    private static long length(InputStream in) throws Exception {
        long n = 0;
        while (in.read() != -1)
            n++;
        in.close();
        return n;
    }
}
