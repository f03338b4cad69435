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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.mivorio.dev717264.app887919.Playlist.PlaylistSource;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and receives row clicks and row
 * context-menu requests from PlaylistAdapter, so all user actions on the list land in this class.
 */
public class Audio460738 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Stays -1 until onCreate resolves it through AppTheme; it selects the app name used as the
     * fallback share text.
     */
    int themeId = -1;
	private static boolean initialized = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
	 * the fixed key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Only changed when applyColors receives something other than -1; it then paints the music
     * controls bar.
     */
    private int backgroundColor;

    /**
     * Both receivers are created and registered in onStart, then unregistered and set back to null
     * in onStop; the null checks in onStart prevent a second registration while one is active.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Assigned in onCreate from R.id.recycler; many methods call getAdapter on it without a null
     * check, so it must exist before any click or broadcast arrives.
     */
    protected RecyclerView recyclerView;

    /**
     * Lower-casing the fixed "Audio" yields "audio_event" on every call.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title, then a parenthesised list of whichever of
     * album, artist and year are non-empty, then the URI for remote tracks. A track with no title
     * falls back to its URI alone, and a null track, or one with neither title nor URI, passes an
     * empty argument. The result is always wrapped by the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three fields has text;
                // otherwise the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String metadata = title + " (";
                    // With an album present, artist and year follow it after commas: album "Live",
                    // artist "Band", year "1999" give "Song (Live, Band, 1999)".
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else {
                        // Without an album, the first present field opens the list, so a comma
                        // goes before the year only after an artist: artist "Band" and year "1999"
                        // give "Song (Band, 1999)", and the year alone gives "Song (1999)".
                        if (hasArtist) {
                            metadata += artist;
                        }
                        if (hasYear) {
                            metadata += hasArtist ? ", " + year : year;
                        }
                    }
                    metadata += ")";

                    title = metadata;
                }
                // Remote tracks get their URI appended after a space, e.g. "Song (Band)" followed
                // by a space and the URI.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                result = title;
            } else {
                // With no title, the URI is used on its own; a null or empty URI leaves the result
                // empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    result = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Only the fully mounted state counts, so a read-only mount or a missing card makes setAsSound
     * refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Created when the cache service connects and cancelled in onStop; the field holds only the
     * latest sync run.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A background of -1 leaves the current colour. The primary colour is handed on to
     * applyThemeColors, where -1 means derive the colour from the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int primary) {

        if (background != -1) {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(primary);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev717264.app887919.PlaylistAdapter.ContextMenuListener#onCreateContextMenu(android.view.ContextMenu, int)
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu mContextMenu, int mPosition) {
        // Encodes the chosen action in the menu group id and the row position in the item id,
        // which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. A position outside the playlist, or a missing playlist, produces
        // an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(mPosition)) {
            AudioItem l_audioItem = this.playlist.getItem(mPosition);
            // The track-info entry is offered only when the row has an item; otherwise a generic
            // header is shown and only the sound and share entries remain.
            if (l_audioItem != null) {
                mContextMenu.setHeaderTitle(l_audioItem.title);
                mContextMenu.add(6, mPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                mContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, the same check setAsSound applies again
            // before starting the service.
            if (this.ringtoneEnabled && hasTelephony()) {
                mContextMenu.add(1, mPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                mContextMenu.add(2, mPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                mContextMenu.add(3, mPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareItemEnabled) {
                mContextMenu.add(4, mPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev717264.app887919.MivorioActivity#getActivityClasses()
     */
    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev717264.app887919.PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public final void onItemClick(int mPosition) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored before playTrack touches
        // the playlist index.
        if (mPosition < 0) {
            return;
        }
        playTrack(mPosition);
        // event name and label are computed but not reported anywhere
        buildEventName();
        getString(R.string.Audio460738_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460738_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public final void reloadAds() {
        // The base reload runs first; the banner is then reloaded into this layout's
        // contentAdLayout.
        super.reloadAds();
        LinearLayout l_adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, l_adLayout);
    }

    @Override
    public void onActivityResult(int mRequestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, the decision re-checks canWriteSettings
        // instead of reading resultCode. If writing is now allowed and a request is still pending,
        // the flow moves on to the storage-permission step with the same type and row; otherwise
        // the pending request is dropped.
        if (mRequestCode == RINGTONE_ACTIVITY_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    requestFileSavePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(mRequestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View mView) {
        // Buttons are told apart by view id; a null view is ignored.
        if (mView != null) {
            int id = mView.getId();

            if (id == R.id.play) {
                // Play hands the service this activity's playlist and starts its play action at
                // the playlist's current index, or at 0 without a playlist. Nothing happens until
                // the service is bound.
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startPosition = 0;
                    int l_currentTrack = 0;
                    if (this.playlist != null) {
                        l_currentTrack = this.playlist.getCurrentIndex();
                    }
                    Intent l_startPlayers = new Intent(this.playerService.getPlayAction(), null, this, this.playerService
                            .getClass());
                    l_startPlayers.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", l_currentTrack);
                    l_startPlayers.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(l_startPlayers);

                    buildEventName();
                    getString(R.string.Audio460738_activity_title);
                }

            } else if (id == R.id.pause) {
                // Pause and stop are sent only when the service is bound; otherwise the tap does
                // nothing.
                if (this.playerService != null) {
                    Intent l_pausePlayers = new Intent(this.playerService.getPauseAction(), null, this, this.playerService
                            .getClass());
                    startService(l_pausePlayers);
                }

            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    Intent l_stopPlayers = new Intent(this.playerService.getStopAction(), null, this, this.playerService
                            .getClass());
                    startService(l_stopPlayers);
                }

            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the local cursor moves and the list is redrawn so its
                // highlight follows, without starting playback; with no playlist an error toast
                // appears.
                if (isPlayingThisPlaylist()) {
                    Intent l_prevTrack = new Intent(this.playerService.getPreviousAction(), null, this, this.playerService
                            .getClass());
                    startService(l_prevTrack);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter l_adapter = this.recyclerView.getAdapter();
                    if (l_adapter != null) {
                        l_adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent l_nextTrack = new Intent(this.playerService.getNextAction(), null, this, this.playerService
                            .getClass());
                    startService(l_nextTrack);
                } else if (this.playlist != null) {
                    // Works like previous, with the move flagged as a manual advance.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter l_adapter = this.recyclerView.getAdapter();
                    if (l_adapter != null) {
                        l_adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode l_shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so one tap from any such mode
                // switches shuffle off.
                if (l_shuffleMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                RepeatMode l_repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (l_repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem mItem) {
        // The item id carries the row position set in onCreateItemContextMenu and the group id
        // carries the action; id -1 and unknown groups go to the superclass. Cases that find the
        // cache service unbound, and the pause and stop cases, prepare l_serviceIntent instead of
        // acting at once; it is started once after the switch.
        final int l_menuItemIndex = mItem.getItemId();
        if (l_menuItemIndex == -1) {
            return super.onContextItemSelected(mItem);
        }

        int l_track = 0;
        Intent l_serviceIntent = null;
        int l_groupId = mItem.getGroupId();
        switch (l_groupId) {
        // Sound entries: with write-settings access the storage-permission step starts now.
        // Without it, the user is first sent to the write-settings screen, and onActivityResult
        // resumes with the stored type and row.
        case 1:
            if (!this.ringtoneEnabled) {
                break;
            }
            boolean l_canWrite = canWriteSettings();
            if (l_canWrite) {
                l_track = l_menuItemIndex;
                this.requestFileSavePermission(Audio460738.SET_RINGTONE, l_track);
            } else {
                requestWriteSettingsPermission(Audio460738.SET_RINGTONE, l_menuItemIndex);
            }
            break;
        case 2:
            if (!this.notificationEnabled) {
                break;
            }
            boolean l_canWriteNotification = canWriteSettings();
            if (l_canWriteNotification) {
                l_track = l_menuItemIndex;
                this.requestFileSavePermission(Audio460738.SET_NOTIFICATION, l_track);
            } else {
                this.requestWriteSettingsPermission(Audio460738.SET_NOTIFICATION, l_menuItemIndex);
            }
            break;
        // The alarm flow carries 3 through pendingType and the permission request code;
        // requestFileSavePermission and onRequestPermissionsResult convert 3 to SET_ALARM only at
        // the moment they call setAsSound.
        case 3:
            if (!this.alarmEnabled) {
                break;
            }
            boolean l_canWriteAlarm = canWriteSettings();
            if (l_canWriteAlarm) {
                l_track = l_menuItemIndex;
                this.requestFileSavePermission(3, l_track);
            } else {
                this.requestWriteSettingsPermission(3, l_menuItemIndex);
            }
            break;
        // Cancelling works only against a bound cache service; with none bound, the tap has no
        // effect.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem l_audioItem = playlist.getItem(l_menuItemIndex);
                if (l_audioItem != null) {
                    cacheService.cancelDownload(l_audioItem.uri);
                }
            }
            break;
        // Deletion goes through a direct call when the cache service is bound, otherwise through a
        // DELETE intent started after the switch.
        case 19:
            if (playlist != null) {
                AudioItem l_audioItem = playlist.getItem(l_menuItemIndex);
                if (l_audioItem != null) {
                    if (cacheService == null) {
                        l_serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        l_serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", l_audioItem.uri);
                    } else {
                        this.cacheService.deleteCache(l_audioItem.uri);
                    }
                }
            }
            break;
        // Download-and-play: rows that are not downloadable or are live streams are skipped. A
        // PendingIntent that starts AudioService's play action for this row, carrying the playlist
        // id, the manager prefix and the title, is given to the cache download as its autoplay
        // action.
        case 11:
            if (playlist == null) {
                break;
            }
            AudioItem l_audioItem = playlist.getItem(l_menuItemIndex);
            if (l_audioItem == null || !l_audioItem.isDownloadable() || l_audioItem.type.isLiveStream()) {
                break;
            }
            // Each PendingIntent gets a fresh request code from IdGenerator, because
            // PendingIntents that differ only in extras count as the same and, with flags 0, the
            // existing one would be returned with its old extras.
            int l_intentRequestCode = IdGenerator.next();
            String l_pendingIntentTitle = l_audioItem.title;
            Intent l_pendingIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                    AudioService.class);
            l_pendingIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", l_menuItemIndex);
            l_pendingIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
                l_pendingIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", this.playlist.id);
            }
            l_pendingIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio460738_PlaylistManager.getNamePrefix());
            if (l_pendingIntentTitle != null && !l_pendingIntentTitle.isEmpty()) {
                l_pendingIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", l_pendingIntentTitle);
            }
            Intent l_loadIntent = Audio460738_PlaylistManager.createLoadIntent(this,
                    "Audio460738" + "_" + "playlist.json");

            // The play intent also carries a second PendingIntent that starts the playlist
            // manager's load for the same JSON file used by savePlaylist and loadPlaylist.
            int l_loadRequestCode = IdGenerator.next();
            PendingIntent l_loadPending = PendingIntent.getService(this, l_loadRequestCode, l_loadIntent, 0);
            l_pendingIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", l_loadPending);

            PendingIntent l_pending = PendingIntent.getService(this, l_intentRequestCode, l_pendingIntent, 0);
            // getService can return null; the user then sees an error and no download is
            // requested.
            if (l_pending == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            } else if (cacheService != null) {
                this.cacheService.download(l_audioItem.uri, false, true, l_pending);
            } else {
                l_serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                l_serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", l_audioItem.uri);
                l_serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                l_serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", l_pending);
            }
            if (l_pending != null) {
                buildEventName();
                getString(R.string.Audio460738_activity_title);
            }

            break;
        // Download only: the same eligibility rules as group 11 apply, but AUTOPLAY is false and a
        // bound service just queues the URI.
        case 12:
            if (playlist == null) {
                break;
            }
            AudioItem l_audioItem2 = playlist.getItem(l_menuItemIndex);
            if (l_audioItem2 == null || !l_audioItem2.isDownloadable() || l_audioItem2.type.isLiveStream()) {
                break;
            }
            if (cacheService == null) {
                l_serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                l_serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", l_audioItem2.uri);
                l_serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
            } else {
                this.cacheService.queueDownload(l_audioItem2.uri);
            }
            break;
        // Share one row: a missing playlist or item shows an error toast. Otherwise describeTrack
        // supplies the text, and an empty result falls back to the app name.
        case 4:
            if (!this.shareItemEnabled) {
                break;
            }
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            AudioItem l_audioItem3 = playlist.getItem(l_menuItemIndex);
            if (l_audioItem3 == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;
            }
            String l_shareMessage = describeTrack(l_audioItem3);
            if (l_shareMessage.length() == 0) {
                l_shareMessage = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
            }
            Intent l_sendIntent = new Intent(Intent.ACTION_SEND);
            l_sendIntent.setType("text/plain");
            l_sendIntent.putExtra(Intent.EXTRA_TEXT, l_shareMessage);
            startActivity(l_sendIntent);
            break;
        // Both groups simply play the row.
        case 14:
        case 15:
            l_track = l_menuItemIndex;
            this.playTrack(l_track);
            buildEventName();
            getString(R.string.Audio460738_activity_title);
            break;
        // Pause applies only when the row is the current track of the playlist the service is
        // playing; autoplay is switched off and the pause intent is sent after the switch.
        case 16:
            if (playerService == null || playlist == null) {
                break;
            }
            boolean l_zboolean = playlist.isSamePlaylist(playerService.getPlaylist());
            if (!l_zboolean || !playlist.isCurrentIndex(l_menuItemIndex)) {
                break;
            }
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            l_serviceIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
            break;
        // Stop follows the same rule as pause.
        case 17:
            if (playerService == null || playlist == null) {
                break;
            }
            boolean l_zboolean2 = playlist.isSamePlaylist(playerService.getPlaylist());
            if (!l_zboolean2 || !playlist.isCurrentIndex(l_menuItemIndex)) {
                break;
            }
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            l_serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            break;
        // When the row is current in the service's playlist, playback is rewound to 0 and the
        // row's recorded cache size is set to 0. For other rows only the size is reset, which
        // needs a bound cache service. The list is redrawn afterwards so the rows reflect the
        // change.
        case 18:
            if (playerService == null || playlist == null) {
                break;
            }
            boolean l_zboolean3 = playlist.isSamePlaylist(playerService.getPlaylist());
            if (l_zboolean3 && playlist.isCurrentIndex(l_menuItemIndex)) {
                playerService.startPosition = 0;
                playerService.setAutoPlay(false);
                playerService.seekTo(0);
                if (cacheService != null) {
                    cacheService.setItemSize(playlist.getUri(l_menuItemIndex), 0);
                }
                boolean refreshList = true;
                if (refreshList) {
                    RecyclerView.Adapter l_adapter = recyclerView.getAdapter();
                    if (l_adapter != null) {
                        l_adapter.notifyDataSetChanged();
                    }
                }
            } else if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(l_menuItemIndex), 0);
                boolean l_refreshList = true;
                if (l_refreshList) {
                    RecyclerView.Adapter l_adapter = recyclerView.getAdapter();
                    if (l_adapter != null) {
                        l_adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Track info: the item is remembered in pendingItem and the progress dialog is shown;
        // onPrepareDialog then starts the actual lookup.
        case 6:
            if (playlist != null) {
                AudioItem l_audioItem5 = playlist.getItem(l_menuItemIndex);
                if (l_audioItem5 != null) {
                    this.pendingItem = l_audioItem5;
                    showDialog(Audio460738.GET_TRACK_INFO);
                }
            }
            break;
        default:
            return super.onContextItemSelected(mItem);
        }
        // The single start point for intents prepared by the cases above.
        if (l_serviceIntent != null) {
            startService(l_serviceIntent);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle mSavedInstance) {
        super.onCreate(mSavedInstance);
        // Obtained before onStart, which registers all receivers through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460738_activity_title);
        // music controls
        // inflate view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls bar is a ViewStub replaced by the music_controls layout. With NO_ID, the
        // inflated root keeps the id from its own layout instead of receiving one from the stub.
        if (stub != null) {
            // dynamically set layout
            stub.setLayoutResource(R.layout.music_controls);
            // inflate
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because updatePlayButtons toggles their
        // visibility; the other buttons are only wired to this listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton l_prevButton = (ImageButton) findViewById(R.id.prev);
        if (l_prevButton != null) {
            l_prevButton.setOnClickListener(this);
        }
        ImageButton l_nextButton = (ImageButton) findViewById(R.id.next);
        if (l_nextButton != null) {
            l_nextButton.setOnClickListener(this);
        }
        ImageButton l_shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (l_shuffleButton != null) {
            l_shuffleButton.setOnClickListener(this);
        }
        ImageButton l_repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (l_repeatButton != null) {
            l_repeatButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler, since the calls below use it without a check. A
        // fixed size tells RecyclerView that adapter changes cannot alter its own dimensions.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean l_showTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem means
        // a track-info lookup was running, so l_showTrackInfo is forced true, which changes the
        // playlist load age chosen below.
        if (mSavedInstance != null) {
            l_showTrackInfo = mSavedInstance.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = l_showTrackInfo;
            this.lastBadHtml = mSavedInstance.getString("LastBad7Html");
            this.pendingItem = (AudioItem) mSavedInstance.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                l_showTrackInfo = true;
            }
            this.trackInfoTitle = mSavedInstance.getString("TrackInfoTitle");
            this.trackInfoAlbum = mSavedInstance.getString("TrackInfoAlbum");
            this.trackInfoArtist = mSavedInstance.getString("TrackInfoArtist");
            this.trackInfoYear = mSavedInstance.getString("TrackInfoYear");
            this.trackInfoShoutcast = mSavedInstance.getString("TrackInfoShoutcast");
            this.trackInfoDescription = mSavedInstance.getString("TrackInfoDescription");
            this.trackInfoScrollY = mSavedInstance.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = mSavedInstance.getString("StatusText");
            if (currentTrackTitle != null) {
                this.setTrackTitle(currentTrackTitle);
            }
            progressActive = mSavedInstance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = mSavedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = mSavedInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent l_intent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not autoplay
        // again; -1 means no autoplay track.
        if (l_intent != null && mSavedInstance == null) {
            autoPlayTrack = l_intent.getIntExtra("AutoPlayTrack", -1);
            boolean l_fromNotification = l_intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, expandable arrays load the saved JSON asynchronously, and any
        // other playlist is built synchronously from the resource arrays.
        if (!Audio460738_PlaylistManager.isLoadingOrExpanding(this)) {
            int types = R.array.Audio460738_track_types;
            int urls = R.array.Audio460738_track_files;
            playlistExpandable = Playlist.isExpandable(this, types, urls);
            if (playlistExpandable) {
                this.refreshNeeded = true;
                // The saved playlist's maximum age is normally one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, and 0 when a track-info dialog is being restored.
                long l_maxAgeMilliseconds = 0;
                if (!trackInfoShowing && !l_showTrackInfo) {
                    l_maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(l_maxAgeMilliseconds);
            } else {
                // The same folder name is used by expandPlaylist and by onPrepareDialog's asset
                // path when no playlist exists.
                String l_dir = "Audio460738" + "/" + "playlist_171";
                Playlist.PlaylistExpander l_expander = new Playlist.PlaylistExpander(this);
                l_expander.name = l_dir;
                Playlist.PlaylistExpander l_loaded = l_expander.addTracks(this, R.array.Audio460738_track_files,
                        R.array.Audio460738_track_titles, R.array.Audio460738_track_descriptions,
                        R.array.Audio460738_track_types);
                // The modes come from the preferences, so the new list matches what the indicators
                // show.
                l_loaded.source = PlaylistSource.AUTOMATIC;
                l_loaded.shuffleMode = getShuffleMode();
                l_loaded.repeatMode = getRepeatMode();
                l_loaded.ownerClassName = this.getClass().getName();

                this.playlist = l_loaded.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, a fresh start recomputes the expandable flag, and
            // refreshNeeded follows it. The result arrives later through PlaylistManagerReceiver,
            // and a running expansion shows the refresh spinner now.
            if (mSavedInstance == null) {
                int types = R.array.Audio460738_track_types;
                int urls = R.array.Audio460738_track_files;
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, types, urls);
            }
            if (Audio460738_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout l_adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, l_adLayout);

        // Stores the current rotation in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColors derive its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. TRACK_INFO_DIALOG inflates the info view into trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from; OK and cancel
     * both clear trackInfoShowing. GET_TRACK_INFO is an indeterminate progress dialog, and
     * cancelling it aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int mDialogId) {
        Dialog result = null;
        switch (mDialogId) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener closeTrackInfo = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackInfoShowing = false;
                }
            };
            DialogInterface.OnCancelListener cancelTrackInfo = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    trackInfoShowing = false;
                }
            };

            result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, closeTrackInfo).setOnCancelListener(cancelTrackInfo).create();
            break;
        case GET_TRACK_INFO:
            ProgressDialog l_progressDialog = new ProgressDialog(this);
            result = l_progressDialog;
            l_progressDialog.setMessage(getString(R.string.getting_track_info));
            l_progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener abortTask = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running task, forgets the item and removes the dialog,
                    // so the next showDialog builds a fresh one instead of reusing this instance.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        Audio460738.this.removeDialog(
                                Audio460738.GET_TRACK_INFO);
                    }
                }
            };
            l_progressDialog.setOnCancelListener(abortTask);
            break;
        default:
            result = super.onCreateDialog(mDialogId);
            break;
        }
        return result;
    }

    /**
     * When enabled, share becomes an always-visible action with its icon; otherwise it is removed.
     * The refresh item is kept only when refreshNeeded is set. Its reference is stored for the
     * spinner, and a spinner requested before the menu existed, recorded in progressActive, is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu mMenu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, mMenu);
        if (this.shareMenuEnabled) {
            MenuItem l_shareItem = mMenu.findItem(R.id.share);
            if (l_shareItem != null) {
                l_shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (l_shareItem != null) {
                l_shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                l_shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            mMenu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = mMenu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.updateRefreshState();
            }
        } else {
            this.refreshMenuItem = null;
            mMenu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, mMenu);
    }

    /**
     * Cancels an unfinished track-info task and stops the blink timer before the base teardown;
     * playerService is dropped here as well.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        this.playerService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        // Shuffle items leave handled false, so the returned value comes from the superclass after
        // the mode has been set. Repeat items count as handled only when a playlist exists.
        boolean handled = false;
        RepeatMode l_newRepeatMode;
        ShuffleMode l_newShuffleMode;

        switch (mItem.getItemId()) {

        case R.id.shuffle_mode_on:
            l_newShuffleMode = ShuffleMode.SHUFFLE;
            this.setShuffleMode(l_newShuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            l_newShuffleMode = ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(l_newShuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                l_newRepeatMode = RepeatMode.OFF;
                setRepeatMode(l_newRepeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                l_newRepeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(l_newRepeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                l_newRepeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(l_newRepeatMode, null);
                handled = true;
            }
            break;

        case R.id.share:
            String l_shareMessage = "";
            // Share: a prepared player supplies its now-playing text, skipping the no_track
            // placeholder, plus the URI of a remote current item. Otherwise the playlist's current
            // item is described, and an empty result falls back to the app name.
            if (playerService != null && playerService.isPrepared()) {
                String l_statusTitle = playerService.getNowPlayingText();
                if (l_statusTitle != null && l_statusTitle.length() > 0
                        && !l_statusTitle.equals(getString(R.string.no_track))) {
                    l_shareMessage += getString(R.string.listening_to, l_statusTitle);
                }

                AudioItem l_nowPlaying = playerService.getCurrentItem();
                if (l_nowPlaying != null && l_nowPlaying.isRemote()) {
                    if (l_shareMessage.length() > 0) {
                        l_shareMessage += " ";
                    }
                    l_shareMessage += l_nowPlaying.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                l_shareMessage = describeTrack(playlist.getCurrentItem());
            }
            if (l_shareMessage.length() == 0) {
                l_shareMessage = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
            }
            Intent l_sendIntent = new Intent(Intent.ACTION_SEND);
            l_sendIntent.setType("text/plain");
            l_sendIntent.putExtra(Intent.EXTRA_TEXT, l_shareMessage);
            this.startActivity(l_sendIntent);
            handled = true;
            break;

        case R.id.stop:
            if (playerService != null) {
                Intent l_stopPlayers = new Intent(this.playerService.getStopAction(), null, this, this.playerService
                        .getClass());
                startService(l_stopPlayers);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first, so it can be restored once the expanded playlist
            // arrives and refreshPlaylistView runs.
            saveListPosition();
            expandPlaylist();

            buildEventName();
            getString(R.string.Audio460738_activity_title);

            handled = true;
            break;

        case R.id.goto_current_track:
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        }

        return handled || super.onOptionsItemSelected(mItem);
    }

    /**
     * Saves the list position. retainingConfig is cleared here and set again only by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int mDialogId, Dialog mDialog) {
        super.onPrepareDialog(mDialogId, mDialog);
        switch (mDialogId) {
        // Starts the lookup for pendingItem in one of three ways, each storing its task in
        // pendingTask so that cancelling the progress dialog can stop it.
        case GET_TRACK_INFO:
            final AudioItem current = this.pendingItem;
            if (current != null) {
                // Live streams: if the URI equals lastBadHtml or is null, hasChanged is false and
                // empty metadata is shown at once without a request; otherwise a StreamInfoTask
                // fetches the URI.
                if (current.type.isLiveStream()) {
                    String html = current.uri;
                    if (!hasChanged(html)) {
                        TrackMetadata meta2 = TrackMetadata.empty();
                        showTrackInfo(current, meta2);
                        return;
                    }
                    this.pendingItem = current;
                    TrackInfoLoadListener streamLoad = new TrackInfoLoadListener(this, current);
                    StreamInfoTask streamInfo = new StreamInfoTask(streamLoad);
                    this.pendingTask = streamInfo;
                    streamInfo.execute(new String[] { html });
                    return;
                }
                this.pendingItem = current;
                TrackInfoReadyListener load = new TrackInfoReadyListener(this, current);
                // Asset tracks are read through a file descriptor, with the path formed from the
                // playlist folder and the URI: folder "Audio460738/playlist_171" and "a.mp3" give
                // "Audio460738/playlist_171/a.mp3". Without a playlist, the same folder is
                // assumed.
                if (current.isAsset()) {
                    AssetInfoTask asset = new AssetInfoTask(load);
                    this.pendingTask = asset;
                    try {
                        String url = current.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio460738/playlist_171";
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        asset.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio460738_ShowTrackInfoRunnable(this,
                                    current));
                        }
                        return;
                    }
                }
                // All other tracks go to RemoteInfoTask with their URI.
                RemoteInfoTask remote = new RemoteInfoTask(load);
                this.pendingTask = remote;
                remote.execute(new String[] { current.uri });
                break;
            }
            // With no pending item, UnableToGetInfoRunnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new UnableToGetInfoRunnable(this));
            }
            return;

        case Audio460738.TRACK_INFO_DIALOG:
            // Fills the info view: the title, or a placeholder when it is empty, then five
            // optional sections. For each section, treble holds the heading view and テール the line
            // view; heading, line and text are all shown when the field has text and all hidden
            // otherwise.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View treble = this.trackInfoView.findViewById(R.id.artist_heading);
                View テール = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (treble != null) {
                        treble.setVisibility(View.VISIBLE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (treble != null) {
                        treble.setVisibility(View.GONE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                treble = this.trackInfoView.findViewById(R.id.album_heading);
                テール = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (treble != null) {
                        treble.setVisibility(View.VISIBLE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (treble != null) {
                        treble.setVisibility(View.GONE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                treble = this.trackInfoView.findViewById(R.id.year_heading);
                テール = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (treble != null) {
                        treble.setVisibility(View.VISIBLE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (treble != null) {
                        treble.setVisibility(View.GONE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                treble = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                テール = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (treble != null) {
                        treble.setVisibility(View.VISIBLE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (treble != null) {
                        treble.setVisibility(View.GONE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                treble = this.trackInfoView.findViewById(R.id.description_heading);
                テール = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (treble != null) {
                        treble.setVisibility(View.VISIBLE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The stored scroll offset is applied in a posted runnable so that it runs
                        // after the description has been laid out; before layout there would be
                        // nothing to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable scroll = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scroll);
                        }
                    }
                }
                else {
                    if (treble != null) {
                        treble.setVisibility(View.GONE);
                    }
                    if (テール != null) {
                        テール.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu mMenu) {

        // set shuffle mode
        int l_itemId = R.id.shuffle_mode;
        MenuItem menuItem = mMenu.findItem(l_itemId);
        if (menuItem != null) {

            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {

                ShuffleMode l_shuffleMode = getShuffleMode();

                if (l_shuffleMode == ShuffleMode.SEQUENTIAL) {
                    l_itemId = R.id.shuffle_mode_off;
                } else {
                    l_itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(l_itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }

            }

        }

        // set repeat mode
        l_itemId = R.id.repeat_mode;
        menuItem = mMenu.findItem(l_itemId);
        if (menuItem != null) {

            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {

                RepeatMode l_repeatMode = this.getRepeatMode();

                switch (l_repeatMode) {
                // default sits before OFF, so any unexpected mode checks the "off" entry.
                default:
                case OFF:
                    l_itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    l_itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    l_itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatItem = repeatMenu.findItem(l_itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(mMenu);
    }

    /**
     * Request codes are the pendingType values 1, 2 and 3 passed by requestFileSavePermission. On
     * a grant, setAsSound runs for the stored row, with 3 converted to SET_ALARM. A denial or an
     * empty result does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int l_type = -1;

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    l_type = Audio460738.SET_RINGTONE;
                    this.setAsSound(this.pendingIndex, l_type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    l_type = Audio460738.SET_NOTIFICATION;
                    this.setAsSound(this.pendingIndex, l_type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    l_type = Audio460738.SET_ALARM;
                    this.setAsSound(this.pendingIndex, l_type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * When an expandable playlist's activity restarts, ads are refreshed. Depending on the
     * manager's status the playlist is then re-expanded or reloaded with a one-day age limit;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus l_status = Audio460738_PlaylistManager.getStatus(this);
            if (l_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (l_status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle mSavedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(mSavedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The dialog's scroll offset is
     * captured only while the info dialog is showing; otherwise no offset is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle mSavedInstanceState) {
        super.onSaveInstanceState(mSavedInstanceState);

        if (this.pendingItem != null) {
            mSavedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        mSavedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        mSavedInstanceState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);

        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                mSavedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        mSavedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        mSavedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        mSavedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        mSavedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        mSavedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        mSavedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        mSavedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        mSavedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        mSavedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        mSavedInstanceState.putString("StatusText", currentTrackTitle);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from preferences each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending. Both
        // services are bound together here and unbound together in onStop.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent l_playerService = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            l_playerService.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            this.bindService(l_playerService, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers listen only through LocalBroadcastManager, so only broadcasts sent inside
        // this app's process reach them.
        if (this.audioReceiver == null) {
            IntentFilter l_filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            l_filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            l_filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            l_filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            l_filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            l_filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, l_filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter l_ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            l_ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            l_ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, l_ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter l_playlistFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            l_playlistFilter.addAction(
                    "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            l_playlistFilter.addAction(
                    "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            l_playlistFilter.addAction(
                    "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            l_playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.ERROR");

            l_playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, l_playlistFilter);
            }
        }

        // Draws the controls at once; before the service connects this shows the idle state, and
        // onServiceConnected redraws later.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio460738_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled so its loop stops at the next row check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds only if a bind was made or requested, then resets both flags so that onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(playerConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped and looked up again on next use.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private MenuItem refreshMenuItem;

    private boolean progressActive;

    /**
     * Shows the spinner by expanding the refresh item's action view. If the menu does not exist
     * yet, progressActive records the request for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and clears any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Ids of the two managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int GET_TRACK_INFO = 3;

    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int RINGTONE_ACTIVITY_REQUEST_CODE = 50;
    /**
     * Sound types passed to setAsSound and getSoundTypeName; the context menu and the permission
     * flow carry the alarm as 3 and convert it to SET_ALARM.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 4;
    /**
     * -1 means no pending sound request. Both request methods set these, and they are cleared once
     * the flow finishes, is declined or is cancelled.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    private View trackInfoView;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            String action = mIntent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. l_currentTrackPlaying is computed before the playlist is
     * replaced: it is false without a service, and true when the service has no playlist or plays
     * the same one as this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            String action = mIntent.getAction();
            boolean l_currentTrackPlaying = playerService == null ? false
                    : (playerService.getPlaylist() == null ? true : playerService.getPlaylist().isSamePlaylist(playlist));
            // Loaded: the manager's playlist replaces the local one, with repeat and shuffle modes
            // taken from preferences. It is synced to the service, redrawn and saved back, and the
            // blink starts if the service is paused on it.
            if ("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode l_repeatMode = getRepeatMode();
                ShuffleMode l_shuffleMode = getShuffleMode();
                Playlist l_playlist = Audio460738_PlaylistManager.getCurrentPlaylist();
                if (l_playlist != null) {
                    playlist = l_playlist;
                    playlist.repeatMode = l_repeatMode;
                    playlist.shuffleMode = l_shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (l_currentTrackPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (playerService != null && isPlayingThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded: handled like a load, except that nothing is saved here, because the
                // expand intent already asked the manager to save afterwards; the refresh spinner
                // also stops.
                RepeatMode l_repeatMode = getRepeatMode();
                ShuffleMode l_shuffleMode = getShuffleMode();
                Playlist l_playlist = Audio460738_PlaylistManager.getCurrentPlaylist();
                if (l_playlist != null) {
                    playlist = l_playlist;
                    playlist.repeatMode = l_repeatMode;
                    playlist.shuffleMode = l_shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (l_currentTrackPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name, and only ERROR_EXPANDING has an effect,
                // stopping the spinner. A name that is no constant makes valueOf throw
                // IllegalArgumentException.
                String l_status = mIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (l_status != null) {
                    PlaylistStatus l_playlistStatus = PlaylistStatus.valueOf(l_status);
                    switch (l_playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the player service, keeping the service's current track
     * when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist mPlaylist) {
        // Without a service playlist, the new one is handed over directly. Otherwise
        // Playlist.prepare runs first. A service playlist that matches the activity's playlist
        // field (callers pass that same object) is kept as is. One that is a different playlist
        // altogether makes the method return without handing anything over. One that is the same
        // playlist in another form has its current track located in the new list.
        if (playerService != null && mPlaylist != null) {
            Playlist l_servicePlaylist = playerService.getPlaylist();
            if (l_servicePlaylist != null) {
                Playlist.prepare();
                if (!l_servicePlaylist.matches(playlist)) {
                    if (!l_servicePlaylist.isSamePlaylist(mPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the item being
                    // played. Otherwise the played item is searched for in the new list, first by
                    // equality and then by URI: an item played at index 4 that now sits at index 6
                    // moves the cursor to 6. Not finding it gives -1, and the cursor stays where
                    // it was.
                    int l_newPlayIndex = l_servicePlaylist.getCurrentIndex();
                    if (l_newPlayIndex == -1
                            || !AudioItem.areSame(l_servicePlaylist.getItem(l_newPlayIndex),
                                    playerService.getCurrentItem())) {
                        // Don't have an exact match of track at current
                        // place in playlist so see if we can find the
                        // next best match.
                        AudioItem l_playedSong = playerService.getCurrentItem();
                        if (l_playedSong != null) {
                            l_newPlayIndex = mPlaylist.indexOf(l_playedSong);
                            if (l_newPlayIndex == -1) {
                                l_newPlayIndex = mPlaylist.indexOfUri(l_playedSong.uri);
                            }
                        } else {
                            l_newPlayIndex = -1;
                        }
                    }
                    if (mPlaylist.isValidIndex(l_newPlayIndex)) {
                        mPlaylist.setCurrentIndex(l_newPlayIndex);
                    }
                }
                // The new list takes over the service's current playback state.
                mPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(mPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Saved and restored as "LastBad7Html"; hasChanged compares a stream URI against it, and a
     * match suppresses the stream-info request.
     */
    volatile String lastBadHtml;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent mIntent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Here is where we respond to changes in the player service state
        // sent via local broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Everything is ignored unless the service is playing this activity's playlist, so
            // broadcasts about another playlist leave the controls untouched.
            boolean l_playingThisPlaylist = isPlayingThisPlaylist();

            if (!l_playingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String l_stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                int l_playerType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState l_playbackState = AudioService.PlaybackState.valueOf(l_stateString);
                switch (l_playbackState) {
                // Preparing: the title comes from the service, the pause button shows, blinking
                // stops and the position resets to 0:00.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    updatePlayButtons(true);

                    showTrackTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Playing: a full redraw, which also restarts the position polling.
                case Playing:
                    refreshPlayerUi();
                    updatePlayButtons(true);
                    showTrackTitleBlink();
                    break;

                // Paused: the play button shows and the current-time display starts blinking.
                case Paused:
                    // Update play/pause button to play button.
                    updatePlayButtons(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;

                // Stopped: blinking stops, and a real title is cleared while the no_track
                // placeholder stays.
                case Stopped:

                    // Set seekbar progress to 0.
                    // Set current time text to 0:00.
                    // Swap Play and Pause button display.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);

                    showTrackTitleBlink();
                    if (currentTrackTitle != null
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so their status follows.
                RecyclerView.Adapter l_adapter = recyclerView.getAdapter();
                if (l_adapter != null) {
                    l_adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the cached seek bar, which onStop clears and
                // refreshPlayerUi finds again.
                if (seekBar != null) {
                    int l_seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(l_seekPosition);
                    setCurrentTime(TimeFormatter.format(l_seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String l_statusTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text arriving while
                // the service is stopped and a real title is shown blanks the title instead.
                if (l_statusTitle == null || l_statusTitle.length() == 0) {
                    l_statusTitle = getString(R.string.no_track);
                } else {
                    if (playerService != null) {
                        if (playerService.getState() == AudioService.PlaybackState.Stopped
                                && currentTrackTitle != null
                                && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            l_statusTitle = "";
                        }
                    }
                }
                setTrackTitle(l_statusTitle);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message changes nothing.
                String l_errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (l_errorMessage != null) {
                    setTrackTitle(l_errorMessage);
                }
            }
        }
    }

    /**
     * On a worker thread, reconciles each playlist row's cache record with the files on disk, the
     * cache settings and the player's state. It returns whether any record changed, so
     * onPostExecute can redraw the list. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio460738 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean l_needUpdate = false;
            Playlist l_playlist = activity.playlist;
            // A null playlist changes nothing, and the result is false.
            if (l_playlist == null) {
                if (activity.playlist != null) {
                    AudioCacheService l_cacheService = activity.cacheService;
                }
            } else {
                AudioCacheService l_cacheService = activity.cacheService;
                if (l_cacheService != null) {

                    // The settings are read once per run.
                    boolean l_allowCaching = CacheSettings.isCacheEnabled();
                    boolean l_allowDownloading = CacheSettings.isAutoDownloadEnabled();

                    boolean l_playingThisList = false;
                    // Starts as AudioItem.empty() so that isSameAs below has a non-null argument
                    // when this playlist is not the one playing.
                    AudioItem l_currentItem = AudioItem.empty();
                    if (activity.playerService != null) {
                        l_playingThisList = activity.playlist
                                .isSamePlaylist(activity.playerService.getPlaylist());
                        if (l_playingThisList) {
                            l_currentItem = activity.playerService.getCurrentItem();
                        }
                    }

                    int l_size = activity.playlist.size();
                    for (int i = 0; i < l_size; i++) {
                        // Cancellation from onStop is checked before each row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem l_audioItem = activity.playlist.getItem(i);
                        if (l_audioItem == null) {
                            continue;
                        }
                        String l_key = l_audioItem.uri;
                        boolean l_isCurrentSong = l_audioItem.isSameAs(l_currentItem);
                        boolean l_hasCacheItem = l_cacheService.hasCacheItem(l_key);

                        if (l_hasCacheItem) {
                            CacheItem l_item = l_cacheService.getCacheItem(l_key);
                            // A record flagged as downloaded keeps the flag only if caching is
                            // enabled and its file exists at the cache service's path; otherwise
                            // the flag is cleared.
                            if (l_item.downloaded) {
                                if (l_allowCaching && (activity.cacheService != null
                                        && l_item.fileName != null && l_item.fileName.length() > 0)
                                        && (new File(
                                                activity.cacheService.getItemPath(
                                                        l_item.fileName)).exists())) {
                                } else {
                                    l_cacheService.setItemDownloaded(l_key, false);
                                    l_needUpdate = true;
                                }
                            } else if (l_item.state == CacheState.DOWNLOADED) {
                                // A record in DOWNLOADED state without the flag gets the flag when
                                // its file exists, or drops back to NONE otherwise; either way the
                                // list needs a redraw.
                                if (l_allowCaching && (activity.cacheService != null
                                        && l_item.fileName != null && l_item.fileName.length() > 0)
                                        && (new File(
                                                activity.cacheService.getItemPath(
                                                        l_item.fileName)).exists())) {
                                    l_cacheService.setItemDownloaded(l_key, true);
                                } else {
                                    l_cacheService.setItemStatus(l_key, CacheState.NONE);
                                }
                                l_needUpdate = true;
                            }

                            // State corrections only apply while a player service is connected.
                            if (activity.playerService != null) {
                                // Queued rows are queued again when auto-download is on and they
                                // are downloadable non-streams. Rows still marked PLAYING or
                                // STREAMING that are not this playlist's current track are set to
                                // STOPPED.
                                CacheState l_state = l_item.state;
                                // React to changed caching or downloading settings.
                                if (l_allowDownloading && l_state == CacheState.QUEUED) {
                                    if (l_audioItem.isDownloadable()
                                            && !l_audioItem.type.isLiveStream()) {
                                        l_cacheService.queueDownload(l_audioItem.uri);
                                    }
                                } else if (l_state == CacheState.PLAYING
                                        || l_state == CacheState.STREAMING) {
                                    // If someone is flagged as still playing, update them if
                                    // they weren't the last current song.
                                    if (!l_playingThisList || !l_isCurrentSong) {
                                        l_cacheService.setItemStatus(l_key, CacheState.STOPPED);
                                        l_needUpdate = true;
                                    }
                                }
                            }
                        }

                        // The current row of the playing list is stamped STREAMING, PLAYING or
                        // PAUSED from the service; a stopped player leaves the record unchanged.
                        if (l_playingThisList && l_isCurrentSong) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    l_cacheService.setItemStatus(l_key,
                                            CacheState.STREAMING);
                                } else {
                                    l_cacheService.setItemStatus(l_key,
                                            CacheState.PLAYING);
                                }
                                l_needUpdate = true;
                            } else if (activity.playerService.isPaused()) {
                                l_cacheService.setItemStatus(l_key,
                                        CacheState.PAUSED);
                                l_needUpdate = true;
                            }
                        }
                    }
                }
            }
            return l_needUpdate;
        }

        @Override
        protected final void onPostExecute(Object mResult) {
            Boolean l_needUpdate = (Boolean) mResult;
            // A cancelled run, or one without changes, leaves the list alone.
            if (!this.isCancelled() && l_needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter l_adapter = activity.recyclerView.getAdapter();
                    if (l_adapter != null) {
                        l_adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set by playerConnection and cacheConnection. Each use checks for null, because both stay
     * null until binding completes.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound turns true on connection, while bindRequested covers the time between
     * bindService and the connection callback.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * The view fields are looked up lazily by the setters and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text given to setTrackTitle, saved as "StatusText". Several checks compare it with
     * the no_track string to tell a real title from the idle placeholder.
     */
    private String currentTrackTitle;

    /**
     * Looks the view up on first use; a missing view is skipped.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this
                    .findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starting values, replaced by applyThemeColors from onCreate onward.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Works out primaryColor and accentColor, then tints the controls: buttons and the time and
     * title texts use primary, and the shuffle and repeat indicators use accent. -1 means take the
     * text colour of the toolbar theme, so opaque white passed as an int, which equals -1, is
     * treated the same way.
     */
    private void applyThemeColors(int mPrimaryColor) {
        if (mPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = mPrimaryColor;
        }

        // Accent defaults to primary and is replaced by the theme's secondary colour when the
        // toolbar theme attribute resolves.
        this.accentColor = this.primaryColor;

        int menuTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (menuTheme != 0) {
            int accent = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, menuTheme), primaryColor);
            this.accentColor = accent;
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorsView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorsView != null) {
            indicatorsView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Filled by showTrackInfo, read by onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean trackInfoShowing;
    /**
     * -1 means none. It is set from the launching intent and consumed by whichever of
     * onServiceConnected and refreshPlaylistView first has both a service and a playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with pendingTask, describes the running track-info lookup; showTrackInfo and the
     * progress dialog's cancel listener clear both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef, redraws, and starts the blink if the
        // service is paused on this list. It then reconciles playlists: an empty service receives
        // this activity's list, while an equivalent service list replaces the local instance, so
        // the activity, the adapter and the service share one object. Finally a pending autoplay
        // runs.
        @Override
        public final void onServiceConnected(ComponentName mName, IBinder mService) {
            ServiceBinder binder = (ServiceBinder) mService;
            AudioService service = (AudioService) binder.serviceRef.get();
            playerService = service;
            serviceBound = true;
            refreshPlayerUi();

            if (playerService != null && isPlayingThisPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && playerService != null) {
                Playlist l_servicePlaylist = playerService.getPlaylist();
                if (l_servicePlaylist == null || l_servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(l_servicePlaylist)) {
                        playlist = l_servicePlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter l_adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (l_adapter != null) {
                            l_adapter.setPlaylist(l_servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Autoplay starts only if the service is stopped, or paused on another
                    // playlist, so it never interrupts running playback; the request is consumed
                    // either way.
                    if (playerService.isStopped() || (playerService.isPaused() && !playlist.isSamePlaylist(playerService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName mName) {
            // Only the flag is cleared; playerService keeps its last reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the service, calls switchCache with "audio_cache.dat" and mergeAndDelete with
        // this activity's own cache file name, then starts a CacheSyncTask that runs after both
        // calls.
        @Override
        public final void onServiceConnected(ComponentName mName, IBinder mService) {
            ServiceBinder binder = (ServiceBinder) mService;
            AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
            cacheService = service;
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460738_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460738.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName mName) {
            cacheServiceBound = false;
            // Also clears playlistLoader.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. It is started on pause
     * and stopped through showTrackTitleBlink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int l_visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(l_visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the current-time view visible; nothing happens before that
     * view has been found.
     */
    private void showTrackTitleBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * While the service plays, updates the bar and time once a second and reschedules itself on
     * the seek bar. It stops once playback stops or the bar is gone, and a position of -1 shows
     * 0:00.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar != null) {
                int l_currentPosition = playerService.getCurrentPosition();
                if (l_currentPosition != -1) {
                    seekBar.setProgress(l_currentPosition);
                    String l_displayTime = TimeFormatter.format(l_currentPosition);
                    setCurrentTime(l_displayTime);
                } else {
                    seekBar.setProgress(l_currentPosition);
                    setCurrentTime("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000);
                }
            }
        }
    };

    /**
     * refreshNeeded keeps the refresh menu item, and playlistExpandable selects the manager-based
     * flow. autoPlayPending asks for track 0 once a service and a playlist exist, and
     * retainingConfig is set during configuration-change recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Updates seek bar, times, title and play buttons from the player service state.
     */
    private void refreshPlayerUi() {
        // update display
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Finds the seek bar again on every call. With no service, or with another playlist
        // playing, it shows the idle state and returns. Otherwise a prepared player sets the
        // maximum, title, position and total time and restarts polling, while an unprepared one
        // only resets the progress; the seek listener and the buttons are set in both cases.
        if (seekBar != null) {
            if (playerService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitleBlink();

                RecyclerView.Adapter l_adapter = recyclerView.getAdapter();
                if (l_adapter != null) {
                    l_adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }

            // set progress
            if (playerService.isPrepared()) {
                seekBar.setMax(playerService.getDuration());
                // The service's title is used only when no title is shown or the placeholder is.
                if (titleView == null || currentTrackTitle == null
                        || currentTrackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }

                // Set the progress
                int l_progress = playerService.getCurrentPosition();
                if (l_progress != -1) {
                    seekBar.setProgress(l_progress);
                    String l_displayTime = TimeFormatter.format(l_progress);
                    setCurrentTime(l_displayTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows 0:00.
                int l_duration = playerService.getDuration();
                String l_displayTime = "0:00";
                if (l_duration != -1) {
                    l_displayTime = TimeFormatter.format(l_duration);
                }
                setTotalTime(l_displayTime);

                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000);
                }

            } else {

                seekBar.setProgress(0);

            }

            // add listeners for seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags seek, and only while this list plays; the time text follows
                    // the thumb either way.
                    if (fromUser && playerService != null) {
                        if (isPlayingThisPlaylist()) {
                            playerService.seekTo(progress);
                        }
                        String l_adjustedTime = TimeFormatter.format(progress);
                        setCurrentTime(l_adjustedTime);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(playerService.isPlaying());
        }
    }

    /**
     * The playlist being shown; it is replaced by playlist-manager broadcasts and by the service's
     * instance on connect.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * The playlist is registered with the manager through setCurrentPlaylist before the SAVE
     * intent starts; the file name matches the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent l_saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.action.SAVE",
                null, this, Audio460738_PlaylistManager.class);
        l_saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460738" + "_" + "playlist.json");
        Audio460738_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(l_saveIntent);
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long mMaxAgeMilliseconds) {
        Intent l_loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.action.LOAD",
                null, this, Audio460738_PlaylistManager.class);
        l_loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460738" + "_" + "playlist.json");
        l_loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                mMaxAgeMilliseconds);

        this.startService(l_loadIntent);
    }

    /**
     * Registers with the manager a playlist built without tracks but carrying the folder name,
     * source and modes, then asks the manager to fill it from the four resource arrays and save it
     * to the JSON file. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        String l_expandFolder = "Audio460738" + "/" + "playlist_171";
        Intent l_expandIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460738.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio460738_PlaylistManager.class);

        Playlist.PlaylistExpander l_expander = new Playlist.PlaylistExpander(this);
        l_expander.name = l_expandFolder;

        l_expander.source = PlaylistSource.AUTOMATIC;
        l_expander.shuffleMode = getShuffleMode();
        l_expander.repeatMode = getRepeatMode();
        l_expander.ownerClassName = this.getClass().getName();

        Playlist l_playlist = l_expander.build();
        Audio460738_PlaylistManager.setCurrentPlaylist(l_playlist);

        l_expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460738_track_files);
        l_expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460738_track_titles);
        l_expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460738_track_descriptions);
        l_expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460738_track_types);

        l_expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460738" + "_" + "playlist.json");
        l_expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(l_expandIntent);
        updateRefreshState();

    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. If a service and a playlist both exist, it runs a pending autoplay
     * under the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460738));
        } else {
            PlaylistAdapter l_adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (l_adapter != null) {
                l_adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || playerService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSamePlaylist(playerService.getPlaylist());
            boolean playAnyway = playerService.isStopped();
            boolean pausedElsewhere = playerService.isPaused() && !playing;
            if (playAnyway || pausedElsewhere) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playing = playlist.isSamePlaylist(playerService.getPlaylist());
            boolean playAnyway = playerService.isStopped();
            boolean pausedElsewhere = playerService.isPaused() && !playing;
            if (playAnyway || pausedElsewhere) {
                playTrack(0);
            }
        } else {
            // With nothing pending, it returns here, and autoPlayPending keeps its value.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, or 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences l_prefs = getPreferences(Context.MODE_PRIVATE);
        if (l_prefs != null) {
            int l_listIndex = l_prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(l_listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int l_firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible; it is stored as 0 so the restore
            // scrolls to the top.
            if (l_firstVisible == RecyclerView.NO_POSITION) {
                l_firstVisible = 0;
            }
            SharedPreferences l_prefs = getPreferences(Context.MODE_PRIVATE);
            if (l_prefs != null) {
                SharedPreferences.Editor l_editor = l_prefs.edit();
                if (l_editor != null) {
                    l_editor.putInt("listIndex", l_firstVisible);
                    if (playlist != null) {
                        l_editor.putString("playerState", playlist.playerState.name());
                        l_editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    l_editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor first, so the row becomes current even without a service. The item
     * comes from the adapter, and with no item or no service nothing more happens. Otherwise the
     * service receives the list and a play intent for the row.
     */
    private void playTrack(int mPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(mPosition);
        }
        PlaylistAdapter l_adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem l_audioItem = l_adapter == null ? null : (AudioItem) l_adapter.getItem(mPosition);

        if (l_audioItem == null || this.playerService == null) {
            return;
        }
        this.playerService.setPlaylist(this.playlist);
        this.playerService.startPosition = 0;
        this.playerService.setAutoPlay(false);
        Intent l_startPlayers = new Intent(this.playerService.getPlayAction(), null, this, this.playerService
                .getClass());
        l_startPlayers.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", mPosition);
        startService(l_startPlayers);
        // Clearing titleView makes setTrackTitle look the view up again.
        titleView = null;
        // An unbound activity binds using the same play intent; a bound one redraws at once.
        if (!serviceBound) {
            this.bindRequested = true;
            this.bindService(l_startPlayers, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Stores the text before the view lookup, so the saved title is kept even when the view is
     * missing.
     */
    private void setTrackTitle(String status) {
        this.currentTrackTitle = status;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * The pause button shows only when playStop is true and this list is the one playing;
     * otherwise the play button shows. Exactly one of the two is visible.
     */
    private void updatePlayButtons(boolean playStop) {
        boolean playing = playStop && this.isPlayingThisPlaylist();
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.playerService == null || this.playlist == null ? false : playlist
                .isSamePlaylist(playerService.getPlaylist());
    }
    /**
     * All feature flags start true; they gate the context-menu entries and the share action.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Reads "REPEAT_MODE" from the preferences file, with OFF as default; a stored name that is no
     * RepeatMode constant makes valueOf throw.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode l_repeatMode = null;
        SharedPreferences l_prefs = getPrefs();
        if (l_prefs != null) {
            String l_defaultRepeat = RepeatMode.OFF.name();
            String l_serialized = l_prefs.getString("REPEAT_MODE",
                    l_defaultRepeat);
            l_repeatMode = RepeatMode.valueOf(l_serialized);
        }
        return l_repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE" the same way, with SEQUENTIAL as default.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode r_loadedShuffleMode = null;
        SharedPreferences l_prefs = getPrefs();
        if (l_prefs != null) {
            String l_defaultShuffle = ShuffleMode.SEQUENTIAL.name();
            String l_serializedShuffle = l_prefs.getString(
                    "PLAYLIST_MODE", l_defaultShuffle);
            r_loadedShuffleMode = ShuffleMode.valueOf(l_serializedShuffle);
        }
        return r_loadedShuffleMode;
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime approval, so the
     * result is true; from then on the system check decides.
     */
    private boolean canWriteSettings() {
        boolean l_canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            l_canWrite = Settings.System.canWrite(this);
        }
        return l_canWrite;
    }

    /**
     * True when there is no TelephonyManager, or when the phone type is anything but NONE; a
     * Wi-Fi-only device reports NONE and gets false.
     */
    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager ltelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ltelephonyManager == null || ltelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Stores the pending type and row, then asks for confirmation. OK opens the system
     * write-settings page for this package, whose return is handled in onActivityResult; cancel,
     * back or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int mWhichSound, final int mTrack) {

        this.pendingType = mWhichSound;
        this.pendingIndex = mTrack;

        String l_permissionName = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l_buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int mButtonId) {
                switch (mButtonId) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent l_intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    l_intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                    startActivityForResult(l_intent, RINGTONE_ACTIVITY_REQUEST_CODE);

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingIndex = -1;

                    break;
                }
            }
        };
        DialogInterface.OnCancelListener l_cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface mDialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(l_permissionName, l_buttonListener, l_cancelListener);

    }

    /**
     * One listener serves both buttons and tells them apart by button id.
     */
    private void showConfirmDialog(String mPrompt, final android.content.DialogInterface.OnClickListener mButtonListener,
            DialogInterface.OnCancelListener mCancelListener) {
        AlertDialog.Builder l_alert = new AlertDialog.Builder(this).setMessage(mPrompt).setPositiveButton(android.R.string.ok, mButtonListener)
                .setNegativeButton(android.R.string.cancel, mButtonListener).setOnCancelListener(mCancelListener);
        AlertDialog l_dialog = l_alert.create();

        l_dialog.show();
    }

    /**
     * Stores the request. If storage permission is granted, it maps 1, 2 and 3 to the sound
     * constants and calls setAsSound at once. If not, it asks for WRITE_EXTERNAL_STORAGE with the
     * type as request code, after a rationale dialog when the system says one is due, and
     * onRequestPermissionsResult completes that branch.
     */
    private void requestFileSavePermission(final int mWhichSound, final int mTrack) {
        this.pendingType = mWhichSound;
        this.pendingIndex = mTrack;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int l_permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        boolean l_hasPermission = l_permission == PackageManager.PERMISSION_GRANTED;
        if (!l_hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String l_permissionName = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l_buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface mDialog, int mButtonId) {
                        switch (mButtonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio460738.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener l_cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface mDialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(l_permissionName, l_buttonListener, l_cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        mWhichSound);
            }
        } else {
            // For example, 3 from the alarm menu becomes SET_ALARM (4); other values do nothing
            // but still clear the pending request.
            int l_type = -1;
            switch (mWhichSound) {
            case 1:
                l_type = SET_RINGTONE;
                this.setAsSound(mTrack, l_type);
                break;
            case 2:
                l_type = SET_NOTIFICATION;
                this.setAsSound(mTrack, l_type);
                break;
            case 3:
                l_type = SET_ALARM;
                this.setAsSound(mTrack, l_type);
                break;
            default:
                break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }

    }

    private int lastRotation = -1;

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for ringtones, that telephony is present; each failure
     * shows a toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and SetRingtoneReceiver listens for its result actions.
     */
    private void setAsSound(int mPosition, final int mWhichType) {

        if (!isExternalStorageMounted()) {
            String l_problem = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(mWhichType));
            Toast.makeText(this, l_problem, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem l_audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(mPosition)) {
                l_audioItem = playlist.getItem(mPosition);
            }
            if (l_audioItem != null) {
                if (l_audioItem.type.isLiveStream()) {
                    String l_problem = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mWhichType));
                    Toast.makeText(this, l_problem, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && mWhichType == SET_RINGTONE) {
                    String l_problem = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, l_problem, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent l_intent = new Intent(this, SetRingtoneService.class);
                l_intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", l_audioItem);
                l_intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                l_intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", mWhichType);
                startService(l_intent);
            } else {
                String l_problem = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, l_problem, Toast.LENGTH_LONG).show();
            }
        } else {
            String l_problem = getString(R.string.error_no_playlist);
            Toast.makeText(this, l_problem, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only SET_RINGTONE, SET_NOTIFICATION and SET_ALARM have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mWhichType) {
        String result;

        switch (mWhichType) {
        case SET_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case SET_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case SET_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + mWhichType);
        }

        return result;
    }

    /**
     * The stored preference wins. Only when none can be read does it fall back to the playlist,
     * then the service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode r_repeatMode = loadRepeatMode();
        if (r_repeatMode == null) {
            if (playlist != null) {
                r_repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                r_repeatMode = playerService.getRepeatMode();
            } else {
                r_repeatMode = RepeatMode.OFF;
            }
        }
        return r_repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode r_shuffleMode = loadShuffleMode();
        if (r_shuffleMode == null) {
            if (playlist != null) {
                r_shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                r_shuffleMode = playerService.getShuffleMode();
            } else {
                r_shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return r_shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and persists the choice;
     * the options menu passes null and so shows no toast.
     */
    private void setRepeatMode(RepeatMode mMode, String mToastMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(mMode);
        }
        if (playlist != null) {
            playlist.repeatMode = mMode;
        }
        updateRepeatIcon(mMode);
        SharedPreferences l_prefs = getPrefs();
        if (l_prefs != null) {
            SharedPreferences.Editor l_editor = l_prefs.edit();
            if (l_editor != null) {
                String l_repeatModeName = mMode.name();
                l_editor.putString("REPEAT_MODE", l_repeatModeName);
                l_editor.commit();
            }
        }
        if (mToastMessage != null && mToastMessage.length() > 0) {
            showToast(mToastMessage);
        }
    }

    /**
     * One Toast object is reused, so rapid toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String mToastMessage) {
        if (mToastMessage != null && mToastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(mToastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * OFF draws the plain repeat icon in the accent colour, ONE_TRACK draws the repeat-one icon in
     * primary, and ALL_TRACKS draws the plain icon in primary.
     */
    private void updateRepeatIcon(RepeatMode mMode) {
        ImageView l_repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (l_repeatIndicator != null) {
            switch (mMode) {
            case OFF:
                Resources l_res = this.getResources();
                Drawable l_drawable = l_res.getDrawable(R.drawable.ic_repeat_black_24dp);
                l_repeatIndicator.setImageDrawable(l_drawable);
                l_repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                Resources l_res2 = this.getResources();
                Drawable l_drawable2 = l_res2.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                l_repeatIndicator.setImageDrawable(l_drawable2);
                l_repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                Resources l_res3 = this.getResources();
                Drawable l_drawable3 = l_res3.getDrawable(R.drawable.ic_repeat_black_24dp);
                l_repeatIndicator.setImageDrawable(l_drawable3);
                l_repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                l_repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                Resources l_res4 = this.getResources();
                Drawable l_drawable4 = l_res4.getDrawable(R.drawable.ic_repeat_black_24dp);
                l_repeatIndicator.setImageDrawable(l_drawable4);
                l_repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The local list is shuffled first. The service's copy is reshuffled only when its order
     * differs from the local one, so a service playlist that is the same object as the local one
     * is not shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode mMode, String mToastMessage) {
        if (this.playlist != null) {
            playlist.shuffleMode = mMode;
            if (mMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist l_servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (l_servicePlaylist != null) {
            l_servicePlaylist.shuffleMode = mMode;
            if (mMode == ShuffleMode.SHUFFLE) {
                boolean l_regeneratePlaylist = true;
                if (this.playlist != null) {
                    l_regeneratePlaylist = !l_servicePlaylist.hasSameOrder(playlist);
                }
                if (l_regeneratePlaylist) {
                    l_servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mMode);
        SharedPreferences l_prefs = getPrefs();
        if (l_prefs != null) {
            SharedPreferences.Editor l_editor = l_prefs.edit();
            if (l_editor != null) {
                String l_shuffleModeName = mMode.name();
                l_editor.putString("PLAYLIST_MODE", l_shuffleModeName);
                l_editor.commit();
            }
        }
        if (mToastMessage != null && mToastMessage.length() > 0) {
            showToast(mToastMessage);
        }
    }

    /**
     * SHUFFLE only re-tints with primary and keeps the current drawable, while SEQUENTIAL restores
     * the shuffle icon in the accent colour.
     */
    private void updateShuffleIcon(ShuffleMode mMode) {
        ImageButton l_shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (l_shuffleIndicator != null) {
            switch (mMode) {
            case SHUFFLE:
                l_shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                Resources l_res2 = this.getResources();
                Drawable l_drawable2 = l_res2.getDrawable(R.drawable.ic_shuffle_black_24dp);
                l_shuffleIndicator.setImageDrawable(l_drawable2);
                l_shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                Resources l_res3 = this.getResources();
                Drawable l_drawable3 = l_res3.getDrawable(R.drawable.ic_shuffle_black_24dp);
                l_shuffleIndicator.setImageDrawable(l_drawable3);
                l_shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * True only for non-null text that differs from lastBadHtml; null counts as unchanged.
     */
    private boolean hasChanged(String mHtmlContent) {
        return mHtmlContent != null && !mHtmlContent.equals(this.lastBadHtml);
    }

    /**
     * Clears the pending lookup, then, on the main thread, removes the progress dialog, fills the
     * track-info fields and shows the info dialog. Artist, album and year are reset to empty, so
     * those sections stay hidden.
     */
    void showTrackInfo(final AudioItem mItem, final TrackMetadata mMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio460738.this.removeDialog(Audio460738.GET_TRACK_INFO);

                    String shoutcastInfo;

                    TrackMetadata l_metaInfo = mMetadata;
                    // Real metadata is anything other than the shared empty instance, compared by
                    // identity. The title becomes the item title, a blank line and the song title,
                    // so "Radio" and "Tune" give "Radio", an empty line, then "Tune". The status
                    // block has five lines: online state, current and unique listeners, peak,
                    // maximum and bitrate.
                    if (l_metaInfo != null && l_metaInfo != TrackMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        String l_shoutcastName = l_metaInfo.getSongTitle();
                        String l_fileTitle = mItem.title;
                        Audio460738.this.trackInfoTitle = l_shoutcastName.length() > 0
                                ? l_fileTitle + line + line + l_shoutcastName : l_fileTitle;
                        boolean l_isOnline = (l_metaInfo.status != 0);
                        int l_listenerCount = l_metaInfo.currentListeners;
                        int l_listenerLimit = l_metaInfo.uniqueListeners;
                        int l_peakListenerCount = l_metaInfo.peakListeners;
                        int l_listenerMax = l_metaInfo.maxListeners;
                        int l_bitrate = l_metaInfo.bitrate;

                        int l_onlineStringId = R.string.metadata_status_offline;
                        if (l_isOnline) {
                            l_onlineStringId = R.string.metadata_status_online;
                        }
                        String l_onlineString = Audio460738.this
                                .getString(l_onlineStringId);

                        int l_currentStringId = R.string.metadata_current_listeners;
                        String l_currentListenerString = Audio460738.this
                                .getString(l_currentStringId, Integer.valueOf(l_listenerCount),
                                        Integer.valueOf(l_listenerLimit));
                        int l_peakStringId = R.string.metadata_peak_listeners;
                        String l_peakCountString = Audio460738.this
                                .getString(l_peakStringId, Integer.valueOf(l_peakListenerCount));
                        int l_maxStringId = R.string.metadata_max_listeners;
                        String l_maxCountString = Audio460738.this
                                .getString(l_maxStringId, Integer.valueOf(l_listenerMax));
                        int l_bitrateStringId = R.string.metadata_bitrate;
                        String l_bitrateString = Audio460738.this
                                .getString(l_bitrateStringId, Integer.valueOf(l_bitrate));
                        shoutcastInfo = l_onlineString + line + l_currentListenerString + line + l_peakCountString
                                + line + l_maxCountString + line + l_bitrateString;
                    } else {
                        Audio460738.this.trackInfoTitle = mItem.title;
                        shoutcastInfo = "";
                    }
                    Audio460738.this.trackInfoShoutcast = shoutcastInfo;
                    Audio460738.this.trackInfoArtist = "";
                    Audio460738.this.trackInfoAlbum = "";
                    Audio460738.this.trackInfoYear = "";
                    Audio460738.this.trackInfoDescription = mItem.description;

                    Audio460738.this.trackInfoScrollY = 0;
                    Audio460738.this.trackInfoShowing = true;
                    Audio460738.this.showDialog(Audio460738.TRACK_INFO_DIALOG);
                    Audio460738.this.hasChanged(mItem.uri);
                }
            });
        }
    }
}
