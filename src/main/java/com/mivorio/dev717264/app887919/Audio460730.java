/*
 * Runs a playlist screen for one set of audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives playback by sending intents to a bound
 * AudioService. State broadcasts from that service update the seek bar, time labels, title and
 * play/pause buttons. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop undoes those bindings and registrations. Playlist loading,
 * expanding and saving go through Audio460730_PlaylistManager as service intents; the playlist
 * object passes through that manager's static loaded-playlist slot, and results come back as
 * broadcasts. Shuffle and repeat modes are stored in shared preferences and copied onto both this
 * activity's playlist and the service's. Context-menu actions set ringtones through a
 * settings-then-storage permission chain, share tracks, open a track-info dialog and control cache
 * downloads.
 */
package com.mivorio.dev717264.app887919;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired in onCreate, and as both item-click and
 * context-menu listener of the PlaylistAdapter that bindPlaylist creates with this as its
 * listeners.
 */
public class Audio460730 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share paths use it to
     * look up the app name for their fallback text.
     */
    int themeId = -1;

    /**
     * Obtained in onCreate, so it exists before onStart registers the receivers with it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A fresh task is created each time the cache service connects; onStop cancels it and clears
     * this reference.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean initialized = true;

    /**
     * Managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; the loading
     * dialog starts the metadata fetch from onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Ringtone request that is waiting on a permission, where type 1 is ringtone, 2 notification
     * and 3 alarm; -1 in either field means nothing is pending. The type doubles as the permission
     * request code so onRequestPermissionsResult can switch on it.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both start equal; applyThemeColors derives them from the toolbar theme, and the indicators
     * use activeColor for an enabled mode and inactiveColor for a disabled one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Stored by applyColors when it receives a background colour other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; showShareAction decides whether the share item stays in the
     * options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShareTrack = true;
    private boolean showShareAction = true;

    /**
     * The same listener serves both OK and Cancel, so callers switch on the button value;
     * cancelListener covers dismissal by back or touch outside, which does not reach onClick.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * From API 23 the system setting must be checked at run time; on earlier versions the manifest
     * permission alone applies, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of the chain after write-settings access: the pending fields are stored first
     * because the rationale dialog and the permission callback read them later, after this method
     * has returned.
     */
    private void setSoundWithPermission(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before, so a rationale is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType still equals the type passed in here, so it reaches
                                // onRequestPermissionsResult as request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio460730.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Clearing both fields means a later settings result in
                                // onActivityResult finds nothing to resume.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt appears directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the type maps straight to a RingtoneManager constant, for
            // example type 2 becomes TYPE_NOTIFICATION; any other type matches no case and sets
            // nothing.
            switch (type) {
                case 1:
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so the pending fields are cleared for the next one.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * First step of the chain when the app may not change system settings: it records the request,
     * explains why, and on OK opens the system page for this package with request code 50 so
     * onActivityResult can resume.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        final String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry
                        // rather than the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface di) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * The result code from the settings screen is not used; for request 50 the permission is
     * checked again directly. If granted and a request is pending, the storage-permission step
     * runs; otherwise the pending request is dropped. Every result, 50 included, is still passed
     * to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Apply theme colors to the music controls
     *
     * @param primary active color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int primary) {
        // For -1 the text colour of the toolbar theme becomes the active colour; if the theme
        // attribute resolves to 0, activeColor keeps its previous value, at first the default from
        // the field.
        if (primary == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = theme;
            }
        } else {
            activeColor = primary;
        }

        // The inactive colour falls back to the active one, then is replaced by the theme's
        // secondary colour derived from activeColor when the toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Every lookup is null-checked because the controls layout may be missing when the view
        // stub produced nothing in onCreate.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator recolour them to match the current modes when they run.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Handle refresh indicator
     */
    private MenuItem refreshItem;
    /**
     * True when startRefreshing was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then replays it, and the flag is kept across rotation in the saved
     * state.
     */
    private boolean refreshing;

    /**
     * Expanding the action view shows the progress indicator; when the item exists the request is
     * fulfilled at once and the flag goes back to false, otherwise it stays true until the menu is
     * built.
     */
    private void startRefreshing() {
        refreshing = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a stop that arrives before the menu cancels
     * the delayed start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }
    /**
     * Whether the options menu keeps the refresh item; set when the track list is expandable and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track arrays must be expanded through the playlist manager rather than built in
     * place; it gates loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Null while unregistered; onStart registers a new receiver only when this is null, and onStop
     * clears it.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces this activity's
     * playlist, a missing one triggers expansion, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A stored playlist was read successfully.
            if ("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares against the
                // list the user was looking at; a service with no playlist counts as playing this
                // one.
                boolean inPlaylist = ((audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap so the loaded list carries the user's current modes, which
                // come from preferences first, rather than whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static slot, not through the
                // intent.
                Playlist newPlaylist = Audio460730_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before binding so the service keeps its current track in the new list
                    // where that track can be found.
                    installPlaylistInService(playlist);

                    bindPlaylist();
                    updateModeIndicators();
                    // Writes the loaded list, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();

                    // If we're currently playing our current playlist, carry on playing in the selected mode.
                    if (inPlaylist) {
                        // Only when the service was on this playlist does it switch to the new
                        // object, so other playback is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // If playlist was loaded and we're paused, show a blinking timer
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused track of this playlist gets the blinking time display, just as
                        // after a fresh service connection.
                        startBlinking();
                    }
                }
                return;
            }
            // No usable stored list, so one is built from the resource arrays instead.
            if ("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion finished. This mirrors the loaded case, but without a save, since the
            // expand intent asked the manager to save, and without updateControls.
            if ("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inPlaylist = ((audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460730_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    installPlaylistInService(playlist);

                    bindPlaylist();
                    updateModeIndicators();

                    // If we're currently playing our current playlist and our current track is in the playlist, carry on playing
                    if (inPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the indicator never stays on after an
                // expansion reply.
                stopRefreshing();
                return;
            }
            // SAVED broadcasts fall through with no action; only ERROR reaches the status check.
            if (!"com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        // Only an expansion failure matters here, because it is the only operation
                        // that shows the refresh indicator.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with current playback for
     * each playlist item, off the main thread. It returns a Boolean telling whether any record
     * changed, and onPostExecute then refreshes the adapter. The activity field must be set before
     * execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Every background read goes through this reference, so fields such as playlist and
         * cacheService are read on the worker thread.
         */
        Audio460730 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Only the null check uses this snapshot; the loops read activity.playlist again.
            Playlist current = activity.playlist;
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (current != null && activity.cacheService != null) {
                // Both settings are read once for the whole pass.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, playback states are also corrected; without it
                // only the downloaded flags are reconciled with the disk.
                if (activity.audioService != null) {
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared in
                    // place of a real current track.
                    AudioItem currentTrack = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // A cancel ends the loop early; result then reflects only the items already
                    // processed.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Check if the item is in the cache
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Marked downloaded but no usable file: with the cache disabled
                                // isCached is false even when the file exists, so the flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean isCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

                                    // If the cached file is missing, mark item as not cached.
                                    if (isCached) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Read from the cacheItem object fetched at the top of this
                                // iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry is queued again, but only
                                // for downloadable items that are not live streams.
                                if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // A queued downloadable item has to be queued again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!inPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, unchanged otherwise. This
                            // runs whether or not the item already had a cache entry.
                            if (inPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the downloaded flag and state are reconciled, with no
                    // playback states touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check if the item is in the cache
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    // A downloaded item whose file is present needs no change and
                                    // does not set result.
                                    if (isCached) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Items that are neither flagged nor in DOWNLOADED state are
                                    // left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

                                    // If the cached file is missing, mark item as not cached.
                                    if (isCached) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the writes above, so result becomes
                                // true only when something changed.
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * No cleanup is needed; AsyncTask calls this instead of onPostExecute once the task is
         * cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this unboxing cannot fail.
            boolean changed = (Boolean) result;

            // The cancel check is repeated because onStop may cancel between the background work
            // and this callback.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this activity's playlist, including
     * the ones that arrive before the service is bound, so playback from another screen does not
     * move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // Preparing shows the pause button, resets progress to 0:00 and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a real title but keeps the no-track text, for example "Song
                    // A" becomes "" while the no_track string stays.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (currentTitle != null && (!currentTitle.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateControls reloads the duration and position and starts the
                    // once-a-second progress updates.
                    case Playing:
                        // Start playing
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are refreshed after every state change so the playing-row indicators follow
                // the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls takes from the service's duration.
                    int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is blanked when the service
                // is stopped and the title already shows something else, which matches what the
                // Stopped state does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (currentTitle != null && (!currentTitle.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Inflated once in onCreateDialog and filled by onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * The dialog's contents are kept in fields so onSaveInstanceState can store them and onCreate
     * can restore them after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The running metadata fetch and the item it is for; the item is also saved as a parcel, so an
     * interrupted fetch can be restarted.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Saved and restored with the instance state; a live stream whose uri equals it skips the
     * network fetch and shows empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * False for a null uri or one equal to lastBadHtml; for example with lastBadHtml null, any
     * non-null uri gives true.
     */
    private boolean isNotLastBad(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Set as soon as a bind is asked for and cleared in onStop, so onStart does not bind twice
     * before the connection callback arrives.
     */
    private boolean bindRequested;

    /**
     * When set, whichever of bindPlaylist and onServiceConnected first finds both the playlist and
     * the service plays track 0 and clears it.
     */
    private boolean startPlaybackOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * True between onServiceConnected and either a disconnect or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked below
            // before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are updated first so the UI reflects the service before the playlists
            // are reconciled.
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, this
                // activity adopts the service's object so both share one current index; if it
                // holds nothing, it is given this list.
                if (serviceList != null && serviceList.size() != 0) {
                    // If the list from the service matches our current list, take over the service's list.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        // Autoplay is turned off so handing over or adopting a list does not start
                        // playback by itself.
                        audioService.setAutoPlay(false);
                        // Make sure our adapter points to the updated list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent plays only if the service is stopped, or
                // paused on another playlist; for example AutoPlayTrack=3 with the service stopped
                // calls playTrack(3). It is cleared either way so a reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            // Done last because getRepeatMode and getShuffleMode can fall back to the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // audioService is kept here; only onDestroy drops it.
            serviceBound = false;
        }
    };

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on every call because onStop clears the cached reference.
     */
    private void updateControls() {
        SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = sb;
        if (seekBar != null) {
            // The controls are live only while the service plays this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown yet, so an error message stays visible.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service is shown as 0:00 at progress 0.
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTime(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    value = audioService.getDuration();
                    if (value != -1) {
                        setTotalTime(TimeFormatter.format(value));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop is started only while playing; progressUpdater keeps
                    // reposting itself every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every call; only user drags move the service,
                // and only while it plays this playlist, but the time label follows the drag
                // whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Without the service, or with it on another playlist, every control is reset and
                // the rows are refreshed so no row looks current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The service is first switched to the shared cache file, then the old per-screen file is
     * merged into it, and only then does a sync task check this playlist against the merged
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460730_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460730.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The loader is dropped together with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Set shuffle indicator for Playlist.ShuffleMode
     *
     * @param order
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode order) {
        // SEQUENTIAL and any other value share the plain shuffle icon in the inactive colour;
        // SHUFFLE keeps the current icon and tints it with the active colour.
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle mode, Playlist.ShuffleMode
     *
     * @param order
     * @param toastText
     */
    private void setShuffleMode(final Playlist.ShuffleMode order, final String toastText) {
        // Every SHUFFLE call reshuffles this activity's playlist.
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode, but it is reshuffled only when its order differs
        // from this list, so one shared order is not shuffled twice.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);
        // commit writes synchronously, so the readSavedShuffle call in getShuffleMode sees the new
        // mode at once.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, order.name());
                editor.commit();
            }
        }
        // Menu paths pass null and get no toast; an empty string is suppressed too.
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Set repeat indicator for Playlist.RepeatMode
     *
     * @param order
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode order) {
        // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon in the active
        // colour; OFF and any other value use the plain icon in the inactive colour.
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (order) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then this activity's playlist, the indicator and the preferences,
     * so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(final Playlist.RepeatMode order, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(order);
        }
        if (playlist != null) {
            playlist.repeatMode = order;
        }
        updateRepeatIndicator(order);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, order.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Both indicators are redrawn from the resolved modes, so they agree with preferences rather
     * than with a particular playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * These two mode keys live in the named player preferences file; the list index, player state
     * and current track keys below go to this activity's own preferences.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * A named file, so the modes are read from the same place regardless of which activity's
     * getPreferences file is in use.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The default is OFF's name, so a non-null preferences object always yields a mode; valueOf
     * throws if an unknown name was stored.
     */
    private Playlist.RepeatMode readSavedRepeat() {
        Playlist.RepeatMode order = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            order = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return order;
    }

    /**
     * The stored value wins, so the playlist and service fallbacks are used only when no
     * preferences object is available; for example a stored ONE_TRACK is returned even if the
     * service is set to ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode order = readSavedRepeat();
        if (order == null) {
            if (playlist != null) {
                order = playlist.repeatMode;
            } else if (audioService != null) {
                order = audioService.getRepeatMode();
            } else {
                order = Playlist.RepeatMode.OFF;
            }
        }
        return order;
    }

    /**
     * Same order as getRepeatMode: the preferences value first, then the playlist, the service and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode order = readSavedShuffle();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Defaults to SEQUENTIAL's name when nothing is stored; valueOf throws on an unknown stored
     * name.
     */
    private Playlist.ShuffleMode readSavedShuffle() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            order = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return order;
    }

    // Toggles the current time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the visibility from blinkVisible and then flips it: starting from
            // false, the first tick hides the label and the second shows it. Without a time view
            // the flag does not change.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The timer's interval lives in BlinkTimer; this only starts it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is forced visible, so stopping on a hidden tick does not leave it hidden; nothing
     * happens while the time view has not been found yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached view references, each looked up lazily by its setter; onStop clears seekBar so the
     * progress loop ends.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Finds the label on first use and silently does nothing if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reuses the cached seek bar when present and always writes 0:00 to the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button shows only when playback has started and the service is on this playlist;
     * for example started=true with another playlist playing still shows the play button.
     */
    private void updatePlayButtons(final boolean started) {
        boolean currentPlaylist = started && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single toast is reused so quick messages replace one another instead of queueing.
     */
    private Toast toast = null;

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * currentTitle is recorded even when the view is missing, so onSaveInstanceState and the
     * Stopped handling still see it.
     */
    private void setTrackTitle(final String value) {
        currentTitle = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Names the sound kind for toast text; any type other than the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    protected String getSoundName(final int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds the share text: the title with the non-empty parts of album, artist and year in
     * brackets, then the uri for remote items. For example title "Song", artist "Band", year
     * "1999" gives "Song (Band, 1999)". Without a title only the uri is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    details += title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    details += ")";
                    title = details;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);

        eventName();
        getString(R.string.Audio460730_activity_title);
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both back. Track info is offered only for a real item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The stored name is turned into a full path by the cache service; a null or empty name, or no
     * bound service, counts as absent.
     */
    private boolean cacheFileExists(final String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    protected static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE, as on a device
     * without a radio, returns false.
     */
    protected boolean hasTelephony() {
        boolean isPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    /**
     * Called from the fetch listener, so all UI work is posted to the handler, which was created
     * on the main thread. The task and item are cleared first so onSaveInstanceState does not
     * restart a finished fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Don't show the indeterminate progress
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String shoutcast;

                    // Metadata equal to the TrackMetadata.empty() instance is treated like null,
                    // giving the title alone and no stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        // Info
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the stream is appended after a blank line, giving
                            // "item title, blank line, song title".
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        shoutcast = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ties the result to the track it was requested for, so the dialog shows the right item even
     * if trackInfoItem changes meanwhile.
     */
    private class TrackInfoCallback implements TrackInfoTask.Listener {
        private AudioItem track;

        public TrackInfoCallback(final AudioItem track) {
            this.track = track;
        }

        @Override
        public void onTrackInfo(final TrackMetadata metadata) {
            showTrackInfo(track, metadata);
        }
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before each showing
     * to fill them.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both ways of closing clear the flag so the dialog is not shown
                                // again after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the fetch, and removing the dialog makes the
                // next request create a fresh one that starts a new fetch in onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog each section is shown only when its text is non-empty; for the loading
     * dialog this is where the fetch for trackInfoItem begins.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showTrackInfo set the flag and the view has been
                // inflated.
                if ((showingTrackInfo && trackInfoView != null)) {
                    View view = trackInfoView;
                    TextView tv = (TextView) view.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title shows a placeholder instead of a blank
                            // line.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View divider = view.findViewById(R.id.artist_heading);
                    View rule = view.findViewById(R.id.artist_line);
                    tv = (TextView) view.findViewById(R.id.artist_text);
                    // For example an empty trackInfoArtist hides the heading, the rule and the
                    // text together, so no empty section remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = view.findViewById(R.id.album_heading);
                    rule = view.findViewById(R.id.album_line);
                    tv = (TextView) view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = view.findViewById(R.id.year_heading);
                    rule = view.findViewById(R.id.year_line);
                    tv = (TextView) view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = view.findViewById(R.id.shoutcast_heading);
                    rule = view.findViewById(R.id.shoutcast_line);
                    tv = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = view.findViewById(R.id.description_heading);
                    rule = view.findViewById(R.id.description_line);
                    tv = (TextView) view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll is applied after layout has measured the
                                // new text; only a shown description restores the saved offset.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Chooses the fetch by item type: live streams use StreamInfoTask unless their uri is
            // lastBadHtml, assets use AssetInfoTask on a file descriptor, and anything else uses
            // RemoteInfoTask on the uri.
            case DIALOG_TRACK_INFO_LOADING: {
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        final boolean unique = isNotLastBad(item.uri);
                        if (unique) {
                            trackInfoItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback(item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A stream already recorded as bad skips the network and shows only
                            // the title and description.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String track = item.uri;
                                // With no playlist a fixed folder is used; a non-empty folder is
                                // joined with a slash, for example folder "f" and uri "t.mp3"
                                // become "f/t.mp3".
                                String path = playlist != null ? playlist.folder : "Audio460730/playlist_165";
                                if (path != null && !"".equals(path)) {
                                    track = path + "/" + track;
                                }
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed.
                                AssetFileDescriptor fd = getAssets().openFd(track);
                                task.execute(fd);
                            } catch (IOException ex) {
                                // The task and item are cleared and a toast names the track;
                                // showTrackInfo is not called on this path.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    final AudioItem finalItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.toast_unable_to_get_track_info, finalItem.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, for example after a restore without a pending
                    // request, only a toast appears.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.toast_unable_to_get_track_info_current));
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The base activity reads these hooks for its class list, type string and title.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460730_activity_title);
    }

    /**
     * Static, so every instance of this screen shares one gate.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    @Override
    protected final boolean shouldShowAds() {
        // The gate decides for this activity with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // After the base reload, the content ad is placed into this screen's own ad container.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 keeps the current controls background; the foreground goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The scroll position and track state are written on every pause, so restoreListIndex finds
     * them even after the process is killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Writes to this activity's own preferences, and only once the layout manager exists. For
     * example, when the first fully visible row is 7, 7 is stored, and the player state and
     * current index go in only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, row 0 is stored.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Unbinding happened in onStop; here the pending fetch is cancelled, the service reference
     * dropped and the blink timer stopped before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The keys written here are the ones onCreate reads back; the dialog scroll offset is captured
     * from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The pending refresh flag is stored so the indicator can be shown again once the
        // recreated menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    /**
     * Nothing is restored here; onCreate reads the bundle before the views are filled.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * maxAge is in milliseconds; the manager's answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.LOAD", null, this, Audio460730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460730_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int, so the int arithmetic
     * does not overflow before widening.
     */
    private static final long CACHE_TIME_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Passed as the maximum age when track info is being shown or restored.
     */
    private static final long NO_CACHE = 0;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter once, with this activity as context and as both listeners, and later
     * only swaps in the new playlist. It then restores the scroll position and, when the service
     * is known, applies any pending autoplay under the same rules as onServiceConnected.
     */
    private void bindPlaylist() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460730));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null) {
            if (audioService != null) {
                // The launch track plays only if the service is stopped, or paused on another
                // list, and is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPlaybackOnLoad) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so the flags stay as they are.
                    return;
                }
                startPlaybackOnLoad = false;
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 if none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Stores a skeleton playlist carrying the name, source, current modes and owner class in the
     * manager's static slot before the expand intent is sent. The intent names the four resource
     * arrays, the save file and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460730_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460730/playlist_165";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460730_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460730_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460730_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460730_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460730_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460730_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or
        // onStop, stops it.
        startRefreshing();
    }

    /**
     * The intent carries only the file name, so the playlist itself goes into the manager's static
     * slot first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.SAVE", null, this, Audio460730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460730_playlist.json");
        Audio460730_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track where possible.
     */
    private void installPlaylistInService(final Playlist newPlaylist) {
        // If the service's current list is a different playlist altogether, the method returns and
        // leaves the service alone. For the same playlist, the current index is carried over:
        // first the old index if its item matches the service's current item, otherwise the
        // service's item is looked up in the new list by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.prepare();
                if (!old.matches(playlist)) {
                    if (!old.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Copy current track index from old to new
                    int currentIndex = old.getCurrentIndex();
                    // If the old playlist has no current track, or it differs from the service's track, look it up.
                    if (currentIndex == -1 || !AudioItem.areSame(old.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem temp = audioService.getCurrentItem();
                        if (temp != null) {
                            // Try the item first, then the URI
                            currentIndex = newPlaylist.indexOf(temp);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(temp.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever an old list
                // existed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private AudioService audioService;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * id is the playlist position. Live streams, a missing item or playlist, and missing external
     * storage each produce a toast; otherwise SetRingtoneService receives the item, the folder and
     * the sound type. For example on a device without telephony TYPE_RINGTONE is refused while
     * TYPE_NOTIFICATION goes ahead.
     */
    private void setSound(final int id, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (hasTelephony || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Check whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False until the service is bound and a playlist exists, which is why broadcasts and
        // controls are ignored during startup.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The row becomes the playlist's current index, the item is taken from the adapter, and the
     * service receives this list with autoplay off before the play intent with the track index is
     * sent. Nothing is played before the service is bound.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio460730.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // If the connection was lost, the play intent is also used to bind again;
                // otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Recorded in onCreate from the default display.
     */
    private int lastRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    private String currentTitle;
    private TextView titleView;

    /**
     * Play sends the playlist's current index, or 0 with no playlist; pause and stop go to the
     * service only once it is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio460730.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio460730_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio460730.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio460730.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves to the previous track itself;
                // otherwise only the local current index moves, and the row refresh shows it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio460730.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when playing this list, otherwise
                // the local index advances as a manual step.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio460730.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new one.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    final String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;

                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;

                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row position and the group id the action; an id of -1 and unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                    // it to start the fetch.
                    trackInfoItem = track;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    // Write-settings access is checked first; the storage permission follows
                    // inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (allowShareTrack) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String title = describeTrack(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PLAY PendingIntent for this row, carrying the playlist id, the manager
            // prefix, the title and a PendingIntent that reloads the playlist, and hands it to the
            // download so playback starts once the file is cached. Distinct request codes from
            // IdGenerator keep the two PendingIntents from matching each other.
            case 11:
                // Download into the cache, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460730_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460730_PlaylistManager.createLoadIntent(this, "Audio460730_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // If the cache service is bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio460730_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download into the cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Queues the file for the cache only, with no playback afterwards.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getString(R.string.Audio460730_activity_title);
                break;

            case 16:
                // Pauses only when the row is the current track of this playlist in the service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stops only when the row is the current track of this playlist in the service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Back to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Without a bound cache service the delete is sent as an intent instead of
                        // a direct call.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Views and listeners are wired first, then the saved state is read, then the playlist is
        // loaded or built, and the colours are applied last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460730_activity_title);

        // With NO_ID the inflated root keeps the id declared in its own layout. If inflation
        // yields nothing, the controls are hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener, skipping any the layout lacks.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes never change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean restoringTrackInfo;

        // If restoring state, do so before diving into the view.
        if (savedInstanceState != null) {
            // Track info counts as being restored when the dialog was showing or a fetch was
            // pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reports anything.
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;
        // When the manager is idle: an expandable list is requested from storage, otherwise the
        // list is built directly from the resource arrays and bound. When it is busy, this screen
        // waits for its broadcasts and shows the indicator if it is expanding.
        if (!Audio460730_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460730_track_types, R.array.Audio460730_track_files);
            if (playlistExpandable) {
                // Unless track info is being shown, only accept a saved playlist that is recent enough.
                needRefreshAction = true;
                // For example a normal start accepts a stored list up to 86,400,000 ms old, while
                // a start with track info pending passes 0.
                long refreshTime = !showingTrackInfo && !restoringTrackInfo ? CACHE_TIME_MILLISECS : NO_CACHE;
                requestPlaylistLoad(refreshTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460730/playlist_165";
                expander = expander.addTracks(this, R.array.Audio460730_track_files, R.array.Audio460730_track_titles, R.array.Audio460730_track_descriptions, R.array.Audio460730_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built synchronously here; onServiceConnected later reconciles it with the
                // service's list.
                playlist = expander.build();
                bindPlaylist();
            }
        } else {
            // On a fresh start both flags are computed here; after a rotation they come from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460730_track_types, R.array.Audio460730_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460730_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the active colour from the toolbar theme now that the controls are inflated.
        applyThemeColors(-1);
    }

    /**
     * The share item is always shown as an action when enabled. The refresh item is kept only when
     * needRefreshAction is true, and a refresh requested before the menu existed is started now
     * that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // We support the share action, so enable it.
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each handled item sets handled; the two shuffle items leave it false, so their return value
     * comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode order;
        Playlist.ShuffleMode shuffleOrder;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                eventName();
                getString(R.string.Audio460730_activity_title);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    order = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(order, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    order = Playlist.RepeatMode.OFF;
                    setRepeatMode(order, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    order = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(order, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // The text comes from the service's now-playing text while it is prepared, with
                // the uri added for remote items; otherwise from the playlist's current item, and
                // with neither from the app name.
                String title = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, track);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        String baseTitle = title;
                        if (baseTitle.length() > 0) {
                            baseTitle += " ";
                        }
                        baseTitle += current.uri;
                        title = baseTitle;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    final AudioItem current = playlist.getCurrentItem();
                    title = describeTrack(current);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppTheme.getAppName(Audio460730.this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOrder, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleOrder = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOrder, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio460730.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the modes from preferences, so the menus agree
        // with the indicators.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final MenuItem subItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        final MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu sub = item2.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode rpmode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (rpmode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                final MenuItem subItem = sub.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by setSoundWithPermission; a grant applies it to
     * pendingTrack. The pending request is cleared whatever the answer, including for codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Only expandable lists are handled: a manager status of EXPANDED expands again, SAVED reloads
     * a list up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460730_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(CACHE_TIME_MILLISECS);
            }
        }
    }

    /**
     * Flipped on every blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Both services are bound once per start, guarded by the bound and requested flags, and each
     * receiver is registered only when its field is null; updateControls then syncs whatever is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 creates or reaches the service without asking it
            // to play.
            Intent service = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for broadcasts from ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * and unbinds both services together since onStart binds them together. It then unregisters
     * the receivers and drops the view references, so a new onStart starts from a clean slate.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460730_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister for broadcasts from audio service
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for broadcasts from ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for broadcasts from PlaylistManager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    private boolean cacheBound;

    private AudioCacheService cacheService;

    /**
     * Refreshes the seek bar and time from the service and reposts itself every 1000 ms while
     * playing; it stops once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int value = audioService.getCurrentPosition();
                if (value != -1) {
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                } else {
                    seekBar.setProgress(value);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 means no track was requested; onCreate sets it from the launch intent's AutoPlayTrack
     * extra on a fresh start.
     */
    private int autoPlayTrack = -1;
}
