/*
 * Robolectric tests that open the Audio460555 screen through phone.launcher() and drive it like a
 * user: menu items, taps on rows and buttons, seek bar drags and the context menu. Each action is
 * followed by phone.deliver() before anything is checked. Assertions read both the screen's views
 * and phone.audio, so each test covers the service state and what the screen shows for it. The
 * mode tests also check the preferences file the screen writes, and time-dependent checks idle the
 * main looper for a set duration first.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The jobs of the reference screen, opened from the launcher: play modes, playback and its
 * controls, "go to current track" and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460555Test {
    private Phone phone;
    private Audio460555 screen;

    @Before
    public void open() throws Exception {
        // Each test gets its own Phone and a freshly opened screen.
        phone = new Phone();
        screen = (Audio460555) phone.open(phone.launcher(), "Audio460555");
    }

    /**
     * Generic, so callers get the view type they assign to without a cast; a wrong type fails with
     * ClassCastException at the assignment.
     */
    private <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // positions on screen can be used.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View v) {
        // The click comes first, then phone.deliver(), the same order menu() uses.
        v.performClick();
        phone.deliver();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        phone.deliver();
    }

    private SharedPreferences modes() {
        // Modes are read back from the preferences file named after AudioActivity, under
        // PLAYLIST_MODE and REPEAT_MODE, with the enum name as the value.
        return screen.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The colour filter of the play button is the accent colour that marks an active mode. */
    private Object accent() {
        return ((ImageView) view(R.id.play)).getColorFilter();
    }

    @Test
    public void shuffleMenuSwitchesModeIndicatorAndPreference() throws Exception {
        ImageView shuffle = view(R.id.indicator_shuffle);
        // Before any menu choice, the shuffle indicator must not carry the accent filter.
        assertNotEquals(accent(), shuffle.getColorFilter());

        menu(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, phone.audio.getShuffleMode());
        assertEquals(accent(), shuffle.getColorFilter());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        // The mode is kept: the screen opened again starts in it.
        screen = (Audio460555) phone.open(phone.launcher(), "Audio460555");
        assertEquals(accent(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());

        menu(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, phone.audio.getShuffleMode());
        assertNotEquals(accent(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatMenuSwitchesModeIndicatorAndPreference() {
        ImageView repeat = view(R.id.indicator_repeat);
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, phone.audio.getRepeatMode());
        // The drawable follows the mode: repeat-one for ONE_TRACK and the plain repeat icon for
        // ALL_TRACKS.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(accent(), repeat.getColorFilter());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, phone.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        menu(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, phone.audio.getRepeatMode());
        // For OFF only the accent filter and the preference are checked.
        assertNotEquals(accent(), repeat.getColorFilter());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void tappedRowPlaysWithSeekBarAndTimes() {
        tap(row(0));
        assertEquals(PlaybackState.Playing, phone.audio.getState());
        assertEquals("Bright Bell", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        SeekBar bar = view(R.id.seekbar);
        // The track lasts 60000 ms, which TimeFormatter shows as 1:00.
        assertEquals(60000, bar.getMax());
        assertEquals("1:00", text(R.id.time_total));

        // The bar and the time follow playback once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // After 3500 ms of looper time the progress lies between 3000 and 3500, which allows for
        // updates on whole seconds; 3500 ms shows as 0:03.
        assertTrue(bar.getProgress() >= 3000 && bar.getProgress() <= 3500);
        assertEquals("0:03", text(R.id.time_current));

        // The user drags the thumb: the service seeks there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        phone.deliver();
        // Compared in whole seconds, because the position may move past 30000 before it is read.
        assertEquals(30, phone.audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void controlButtonsPauseResumeSkipAndStop() {
        tap(row(0));
        tap(view(R.id.pause));
        assertEquals(PlaybackState.Paused, phone.audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The time label blinks while paused.
        View time = view(R.id.time_current);
        int before = time.getVisibility();
        // After 500 ms of looper time the label's visibility must differ from what it was when
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        tap(view(R.id.play));
        assertEquals(PlaybackState.Playing, phone.audio.getState());
        // Resuming leaves the time label visible, whatever state the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(view(R.id.next));
        // Next moves to the second row's title, checked in both the service and the screen.
        assertEquals("Soft Chime", phone.audio.getNowPlayingText());
        assertEquals("Soft Chime", text(R.id.track_title));
        tap(view(R.id.prev));
        assertEquals("Bright Bell", text(R.id.track_title));

        // Stop is a menu item; it clears the title and resets the time to 0:00.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, phone.audio.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void screenOpenedFromTheNotificationDoesNotPlayAgainWhenRecreated() {
        tap(row(1));
        // The first notification is the playback one; its content intent is turned back into the
        // Intent it would start.
        Notification playing = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // setup() takes the activity through create, start and resume, as if it were launched from
        // that notification.
        ActivityController<Audio460555> fromNotification = Robolectric.buildActivity(Audio460555.class,
                shadowOf(playing.contentIntent).getSavedIntent()).setup();
        phone.deliver();
        shadowOf(fromNotification.get()).clickMenuItem(R.id.stop);
        phone.deliver();

        // After a stop, recreating the screen from the same intent must not start the track again.
        fromNotification.recreate();
        phone.deliver();
        assertEquals(PlaybackState.Stopped, phone.audio.getState());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Every screen's "go to current track" item only shows this message.
        menu(R.id.goto_current_track);
        // Compared with the resource string, so the check holds in any locale.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrackWithItsUrl() {
        // Row 2 is shared; the text is "Listening to", then the track's title, then its URL.
        phone.contextMenu(row(2), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Walk http://127.0.0.1:8089/files/morning.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
