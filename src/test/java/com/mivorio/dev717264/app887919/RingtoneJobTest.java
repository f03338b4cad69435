/*
 * Drives the ringtone items of a track's context menu on the Audio460555 screen inside the Phone
 * harness and checks the resulting system default sound. Each test opens the screen with storage
 * mounted, long-presses a row through pick(), and reads the new default back from MediaStore
 * through defaultSound(). The second test walks the permission chain in order: the write-settings
 * confirmation and system screen first, then the storage runtime permission, then the ringtone
 * write. writeSettings() flips the app-op that Settings.System.canWrite reflects.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The context menu sets a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobTest {
    /**
     * ITEMS, TYPES and the names array in the first test are parallel: index k pairs a menu title
     * with its RingtoneManager type and its wording in the toast.
     */
    private static final int[] ITEMS = { R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

    private Phone phone;
    private Audio460555 screen;

    @Before
    public void open() throws Exception {
        // The phone has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = new Phone();
        // Every test starts from the launcher and opens Audio460555 as a user would, so the screen
        // and its bound services are live.
        screen = (Audio460555) phone.open(phone.launcher(), "Audio460555");
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void pick(int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row's view holder exists only after the RecyclerView lays out, which happens on the
        // main looper, so it is idled before the lookup.
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        phone.contextMenu(list.findViewHolderForAdapterPosition(row).itemView, title);
        // deliver() lets the job started by the menu item finish before the caller checks the
        // default sound or the toast.
        phone.deliver();
    }

    /** The title and file name of the default sound's MediaStore entry. */
    private String defaultSound(int type) {
        // The default URI points at a MediaStore row. moveToFirst is assumed to succeed; a missing
        // row would make getString fail.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor c = screen.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0) + " " + c.getString(1);
        }
    }

    /** Whether the user lets the app write system settings (Settings.System.canWrite). */
    private void writeSettings(int mode) {
        // MODE_ALLOWED makes the app able to write settings, while MODE_ERRORED makes it unable
        // to.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void eachItemMakesTheAssetTrackThatSound() {
        // Storage is granted up front, so only the write-settings check stands between the menu
        // item and the new default.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] names = { "ringtone", "notification sound", "alarm sound" };
        for (int k = 0; k < 3; k++) {
            pick(0, ITEMS[k]);
            // The same asset row 0 ("Bright Bell", bell.mp3) becomes the default for each of the
            // three types in turn.
            assertEquals("Bright Bell bell.mp3", defaultSound(TYPES[k]));
            assertEquals("Bright Bell set as " + names[k], ShadowToast.getTextOfLatestToast());
        }
        // A live stream is refused.
        pick(3, ITEMS[2]);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsAreAskedFirst() {
        // With writing settings refused, the menu item must stop at the confirmation dialog and
        // leave the ringtone unset.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, ITEMS[0]);
        // Writing settings first: the user confirms and is sent to the system screen.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.getData());
        // Nothing has been written yet, so the default ringtone is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Allowed there, the screen asks for storage next, then sets the ringtone once granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the settings screen with the op now allowed makes the screen move on to
        // request storage with request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed to the screen directly, with the same code 1 it asked with, which
        // resumes the pending ringtone job.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        phone.deliver();
        assertEquals("Bright Bell bell.mp3", defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
