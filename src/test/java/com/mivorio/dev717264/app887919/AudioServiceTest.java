/*
 * Tests AudioService's playlist playback with Robolectric's shadow MediaPlayer, where both tracks
 * are registered as one-second media. Each test sets a repeat mode, starts a track through the
 * play intent, then advances the main looper past the track's end so the completion handling picks
 * what plays next. setUp binds clients to a real AudioCacheService instance, so AudioService's
 * cache connection succeeds without a device. Every player the service creates is recorded, which
 * lets a test tell a restarted track by a new player object.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Never fetched: the shadow player serves media registered under these strings.
     */
    private static final String A = "http://127.0.0.1:8080/a.mp3";
    private static final String B = "http://127.0.0.1:8080/b.mp3";

    private AudioService service;
    private Playlist playlist;
    /**
     * In creation order, so the last entry is the player in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The shadow player plays registered media only: each track lasts one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records every player the service creates, including replacements when a track restarts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Robolectric hands bound clients the binder registered here, as the system would.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(cache, AudioCacheService.class), new ServiceBinder<>(cache));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Parallel arrays, one entry per track in the same order, so index 0 is A titled "Song A"
        // and index 1 is B titled "Song B".
        playlist = new Playlist.PlaylistExpander("com.mivorio.dev717264.app887919.Audio460555", "Audio460555/playlist_1")
                .expand(new String[] { A, B }, new String[] { "Song A", "Song B" }, new String[] { "", "" },
                        new String[] { "remote", "remote" })
                .build();
        service.setPlaylist(playlist);
    }

    private void play(int index) {
        // Plays the given playlist index, then idles so preparation and start callbacks run before
        // the caller asserts.
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration, enough for completion to fire and the next
        // step it posts to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLastTrack() {
        service.setRepeatMode(RepeatMode.OFF);
        play(0);
        assertSame(PlaybackState.Playing, service.getState());
        assertEquals("Song A", service.getNowPlayingText());
        assertEquals(true, service.isStreaming());

        finishTrack();
        // After the first track ends the playlist index advances from 0 to 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Song B", service.getCurrentItem().title);
        assertSame(PlaybackState.Playing, service.getState());

        finishTrack();
        assertSame(PlaybackState.Stopped, service.getState());
        // Once stopped the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(0);
        // Kept to show that repeating a track creates a new player.
        MediaPlayer first = players.get(players.size() - 1);

        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(PlaybackState.Playing, service.getState());
        // Same index, but a different player object, so the track was restarted from scratch
        // rather than left on the finished one.
        assertNotSame(first, players.get(players.size() - 1));
    }

    @Test
    public void repeatAllTracksWrapsToTheFirstTrack() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Starts on the last track, index 1, so finishing it must wrap to index 0.
        play(1);

        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Song A", service.getCurrentItem().title);
        assertSame(PlaybackState.Playing, service.getState());
    }

    @Test
    public void failedTrackStopsAndBroadcastsError() {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.ERROR");
        filter.addAction("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                // Records the error message when present, otherwise the state, so both broadcasts
                // can be asserted in one ordered list.
                received.add(message != null ? message : intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE"));
            }
        }, filter);
        // Setting B as a data source now throws, so playing index 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("not found"));

        play(1);

        assertSame(PlaybackState.Stopped, service.getState());
        // Stopped comes first, so the screens show the message after blanking the title.
        assertEquals("Stopped", received.get(received.size() - 2));
        // The error text includes the failing track's title.
        assertEquals("Unable to play Song B", received.get(received.size() - 1));
    }

    @Test
    public void resumingAPausedTrackGoesBackToTheForegroundWithThePauseAction() {
        play(0);
        // Pause through the service's pause action; startId 2 follows the play intent's 1.
        service.onStartCommand(new Intent(service.getPauseAction(), null, service, AudioService.class), 0, 2);
        assertSame(PlaybackState.Paused, service.getState());

        play(0);
        assertSame(PlaybackState.Playing, service.getState());
        // Playing again must keep the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's first action becomes "Pause" again once playback resumes.
        assertEquals("Pause", shadowOf(notifications).getAllNotifications().get(0).actions[0].title.toString());
    }

    @Test
    public void audioIntentsReachTheReceiver() {
        Context app = RuntimeEnvironment.getApplication();
        // Both the noisy-audio and media-button actions, limited to this app's package, must
        // resolve first to AudioIntentReceiver, which checks the manifest registration.
        for (String action : new String[] { android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY, Intent.ACTION_MEDIA_BUTTON }) {
            assertEquals(AudioIntentReceiver.class.getName(), app.getPackageManager()
                    .queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        }
    }
}
