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
 * Acts as the click listener for every transport button and as both the context-menu and
 * item-click callback of PlaylistAdapter, so one activity instance receives all of them.
 */
public class Audio460760 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * -1 marks an unresolved theme; onCreate swaps it for AppTheme.getThemeId, and the share
     * fallbacks pass it to AppTheme.getAppName.
     */
    int themeColor = -1;
    /**
     * Static, so a single gate is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private static boolean firstRun = true;

    /**
     * Together with pendingTrackIndex, carries a ringtone request across the permission dialogs,
     * the system settings screen and the permission result callback; -1 in either means nothing is
     * pending, and both are reset once a request finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background pass that reconciles each playlist row's cache record with the files actually on
     * disk and, while the audio service is bound, with the live playback state. It is started from
     * cacheServiceConnection and cancelled in onStop; the Boolean result says whether any record
     * changed, and only then does onPostExecute redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Has to be assigned before execute(); doInBackground reads every input through it, and
         * cacheServiceConnection sets it just ahead of the call.
         */
        Audio460760 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean madeChanges = false;
            // Both a playlist and a bound cache service are needed; if either is missing no record
            // is touched and the task returns false, so no redraw follows.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // Both settings are read once per run. With caching disabled, keepDownloads is
                // false, every itemExists below is false, and every downloaded record is treated
                // as having lost its file.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, stale playing states are cleared as well and the
                // current row's status is rewritten; the else branch below only does the file
                // checks.
                if (activity.audioService != null) {
                    // When the service is playing a different playlist, nowItem is
                    // AudioItem.empty(), so isSameAs is false for every row and no row is treated
                    // as current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The isCancelled check lets onStop end a long pass between rows instead of
                    // running it to the end of the list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean equalTo = item.isSameAs(nowItem);
                        // Rows without a cache record skip the reconciliation, but they can still
                        // have their status rewritten by the current-item block further down.
                        if (activity.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record flagged as downloaded whose file cannot be found, or any
                            // such record while caching is disabled, loses the flag. For example,
                            // keepDownloads false with the file present still clears the flag.
                            if (cacheItem.downloaded) {
                                boolean itemExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                if (!itemExists) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    madeChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean itemExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                if (itemExists) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }
                            CacheItem.CacheState audioCacheState = cacheItem.state;
                            // With auto-download on, records left QUEUED are handed back to the
                            // download queue, but only for downloadable items that are not live
                            // streams; this alone does not set madeChanges.
                            if (resumeQueued && audioCacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((audioCacheState == CacheItem.CacheState.PLAYING
                                    || audioCacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !equalTo)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                madeChanges = true;
                            }
                        }
                        // The row the service is on gets its status from the live player: playing
                        // and streaming gives STREAMING, playing otherwise gives PLAYING, and
                        // paused gives PAUSED. In any other state, continue leaves the record as
                        // it is and does not count a change.
                        if (isCurrentPlaylist && equalTo) {
                            CacheItem.CacheState audioCacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                audioCacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri, audioCacheState);
                            madeChanges = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag reconciliation runs, and
                    // playing or streaming statuses are left alone because there is no current
                    // item to compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasCacheItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A flagged record whose file still exists, with caching enabled, needs
                        // nothing and skips the madeChanges step.
                        if (cacheItem.downloaded) {
                            boolean itemExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                            if (itemExists) {
                                continue;
                            }
                            activity.audioCacheService.setItemDownloaded(uri, false);
                        } else {
                            // Only unflagged records in the DOWNLOADED state need settling; every
                            // other state is skipped.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean itemExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                            if (itemExists) {
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after one of the two updates above, so the count of changes
                        // never includes untouched rows.
                        madeChanges = true;
                    }
                }
            }
            // Autoboxed into a Boolean; onPostExecute unboxes it.
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean madeChanges = (Boolean) obj;
            // A redraw happens only when the pass finished uncancelled, changed at least one
            // record, and the list still exists.
            if (!isCancelled() && madeChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; it is null until the
     * bind completes, which is why almost every caller checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on each cache-service connection and cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog, are written just before
     * showDialog(DIALOG_TRACK_INFO), and are saved and restored with the instance state so that a
     * recreated dialog shows the same content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched. It is saved as a parcelable, and onCreate treats
     * its restored presence as a pending dialog.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a uri by hasNewHtml; a live stream whose uri equals it is shown without
     * starting a stream metadata fetch. Volatile because track info listeners can touch this state
     * off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built inline; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set while the framework retains the non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu has not been built yet or the action was
     * removed because needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * A request to animate the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Icon colours used by the transport controls and the shuffle/repeat indicators;
     * applyThemeColors recomputes both.
     */
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private int backgroundColor;

    /**
     * The activity's own playlist. When the service already holds the same playlist,
     * audioServiceConnection replaces this with the service's instance so both share one cursor
     * and one order.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    /**
     * serviceBindRequested guards against a second bindService in the window between the bind call
     * and onServiceConnected; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private TextView trackTitleText;
    private TextView timeCurrentText;
    private TextView timeTotalText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The row to auto-play, taken from the launching intent only on a fresh start. It is consumed,
     * whether or not it played, by whichever of audioServiceConnection or refreshList first sees
     * both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        // -1 means keep the current background; the control strip is recoloured only when it is
        // found.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        // The icon colour is applied on every call, and -1 there lets applyThemeColors derive it
        // from the toolbar theme.
        applyThemeColors(iconColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // The row position is stored as each entry's item id and the action as its group id, and
        // onContextItemSelected reads both back. Out-of-range positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                // The track info entry appears only when the row actually has an item; otherwise
                // the menu gets a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(POS_MENU_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio, matching
            // the check setAsRingtone makes again later.
            if (ringtoneEnabled && hasTelephony())
                menu.add(POS_MENU_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(POS_MENU_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(POS_MENU_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(POS_MENU_SHARE, i, 0, R.string.audio_context_menu_share);
        }
    }

    private void startRefreshAnimation() {
        // Expanding the action view shows the refresh progress. If the menu is not built yet, the
        // request is recorded instead, and onCreateOptionsMenu starts it once refreshItem exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start once the refresh action is available.
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when there is no menu item, so a later onCreateOptionsMenu does not start a
        // stale animation.
        refreshAnimating = false;
    }

    /**
     * Brings the control strip in line with the service. The seek bar is looked up anew on each
     * call because onStop nulls the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without a bound service, or when the service is on another playlist, every control is
        // shown idle: bar disabled at 0, play button visible, both times at 0:00, and the
        // placeholder title.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeCurrent();
            // recyclerView is assumed non-null here; onCreate assigns it before any caller can
            // run.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Until the service reports it is prepared, only the bar is enabled and reset; duration
        // and position are not read.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The now-playing text is filled in only when the title is empty or shows the
            // placeholder, so an error message or stream text already shown is not overwritten.
            if (trackTitleText == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means the position is unknown, and the display falls back
            // to 0 and 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTimeTotal(TimeFormatter.format(duration));
            } else {
                setTimeTotal("0:00");
            }
            if (audioService.isPlaying()) {
                // Starts the one-second poll, and progressUpdater keeps re-posting itself while
                // playback continues. Each call of this method while playing posts one more
                // runnable.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every refresh. Only user drags act, and they seek only when
        // the service is on this playlist; the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekbar, int progress, boolean isFromUser) {
                if (isFromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setTimeCurrent(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {
            }
        });

        // This final update of the buttons reflects the service even in the not-prepared branch
        // above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The save request carries only a file name; the playlist itself is handed over through
        // the static setLastPlaylist below.
        Intent saveIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.SAVE",
                null,
                this,
                Audio460760_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460760_playlist.json");

        // This must come before startService so that the manager finds the playlist when it
        // handles the SAVE action.
        Audio460760_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void showTimeCurrent() {
        // Stopping the blink can leave the label hidden mid-cycle, so it is forced visible
        // afterwards.
        if (blinkHelper != null && timeCurrentText != null) {
            blinkHelper.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "listening to" text for a row. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and a remote item also gets " " plus its uri. With no title
     * the uri alone is used, and the result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracketed part lists the non-empty fields among artist, album and year in
                // that order, joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) metadata += ", " + album;
                        if (hasYear) metadata += ", " + year;
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) metadata += ", " + year;
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    nowPlayingText = metadata;
                } else {
                    nowPlayingText = title;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillisecs goes along as an extra for
     * the manager to interpret, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.LOAD",
                null,
                this,
                Audio460760_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460760_playlist.json");
        intent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        String eventName = getEventName();
        String label = getString(R.string.Audio460760_activity_title);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Can be called from a task callback, so it clears the fetch state at once and posts all
     * dialog work to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String content;
                    // TrackMetadata.empty() is compared by identity, so only the shared empty
                    // instance counts as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the dialog title becomes the item title,
                        // a blank line, and then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online string; the listener counts and the
                        // bitrate each follow on their own line.
                        content = getString(
                                metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + lineSeparator + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSeparator + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        content = "";
                    }
                    // Stream details go into the shoutcast section, and artist, album and year are
                    // blanked so that sections from an earlier track are hidden.
                    trackInfoShoutcast = content;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed only when the shared gate permits them under the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460760_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity class names comes from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // On top of the base reload, the banner inside contentAdLayout is refilled.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives the manager's result broadcasts. For loaded and expanded playlists it swaps in the
     * new playlist object, re-applies the current modes, and re-points the service if it was on
     * the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the swap: true when the service has no playlist yet or holds
                // the one this activity is about to replace.
                boolean wasPlayingThisPlaylist = (audioService != null) && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so that the new playlist takes the user's
                // current settings, not whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio460760_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called while the field still holds the new object, since the assignment
                    // above has already run.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back with the current modes applied.
                    savePlaylist();

                    if (wasPlayingThisPlaylist) {
                        // The service is re-pointed to the new instance from the start, so its
                        // later broadcasts compare equal to this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist starts the time label blinking as soon as
                    // the list appears.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist exists, it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED but does not save again here;
                // expandPlaylist already asks the manager to save after expanding.
                boolean wasPlayingThisPlaylist = (audioService != null) && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio460760_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only expansion failures stop the spinner; other statuses leave the UI as
                        // it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone result actions, but neither action leads to any UI
     * change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the control strip. Nothing happens unless the service
     * is on this playlist, so broadcasts from other playlists leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // The pause button is shown while the track is still preparing, so a tap can
                    // stop it before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTimeCurrent();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Clears the title unless it already shows the placeholder, so the placeholder
                    // survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeCurrent();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh re-reads the duration and position and starts the progress
                    // poll again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        break;
                    // Paused keeps the last position and blinks the elapsed time until a later
                    // state calls showTimeCurrent.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, since a row's look can depend on the player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // When the extra is absent the position defaults to 0.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field. Empty text becomes the placeholder, and text that
                // arrives while the service is stopped is blanked unless the placeholder is
                // already showing.
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped && Audio460760.this.statusText != null) {
                    if (!Audio460760.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a missing extra leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play always re-points the service at this playlist from the start and asks it to
            // play the playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio460760.this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                String eventName = getEventName();
                String label = getString(R.string.Audio460760_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are delegated to the service whatever playlist it holds; they do
                // nothing before the bind completes.
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio460760.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio460760.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, it moves the cursor itself. Otherwise only the
            // local cursor moves and the rows are redrawn, and no playback starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio460760.this,
                        audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio460760.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                // The local cursor advances with reason MANUAL, and the rows are redrawn to show
                // the new current row.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position written by onCreateItemContextMenu; -1 marks an entry
        // not created there, and such entries go to the base class.
        int positionId = item.getItemId();
        if (positionId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case POS_MENU_TRACK_INFO:
                // Only the target item is recorded here; showing the progress dialog makes
                // onPrepareDialog start the actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case POS_MENU_RINGTONE:
                // Setting a sound needs two grants. Without write-settings access, the user is
                // sent to that screen first, and onActivityResult then moves on to the storage
                // permission, after which setAsRingtone runs.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_REQUEST_PERMISSION, positionId);
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_REQUEST_PERMISSION,
                                positionId);
                    }
                }
                break;
            case POS_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_REQUEST_PERMISSION, positionId);
                    } else {
                        requestWriteSettingsPermission(
                                NOTIFICATION_REQUEST_PERMISSION,
                                positionId);
                    }
                }
                break;
            case POS_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_REQUEST_PERMISSION, positionId);
                    } else {
                        requestWriteSettingsPermission(
                                ALARM_REQUEST_PERMISSION,
                                positionId);
                    }
                }
                break;
            // Shares the row's now-playing text as plain text through the system chooser; a
            // missing item or playlist shows a toast and sends nothing.
            case POS_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        AppTheme.getAppName(Audio460760.this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(
                                    Audio460760.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                Audio460760.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a track and arranges for it to play when done. The play intent names this
            // track, playlist id, manager prefix and title, and carries a nested PendingIntent
            // that reloads the playlist file.
            case POS_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one and overwrite each other.
                        int addToCacheIntentId = IdGenerator.next();

                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", positionId);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460760_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio460760_PlaylistManager.createLoadIntent(
                                this,
                                "Audio460760_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                addToCacheIntentId,
                                playIntent,
                                0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String label = getString(R.string.Audio460760_activity_title);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Adds a downloadable, non-live item to the cache without autoplay, either by queueing
            // it on the bound service or by sending a DOWNLOAD intent with AUTOPLAY false.
            case POS_MENU_START_CACHING:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService == null) {
                            Intent addToCacheIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            addToCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            addToCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(addToCacheIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case POS_MENU_STOP_CACHING:
                // Cancelling is possible only through a bound cache service; when it is not bound,
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(positionId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case POS_MENU_CLEAR_CACHE:
                // Deletes the row's cached copy, directly when the service is bound and otherwise
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService == null) {
                            Intent clearCacheIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            clearCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(clearCacheIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            case POS_MENU_PLAY:
            case POS_MENU_PLAY_TO_CACHE: {
                // Both play entries lead to the same playTrack call.
                playTrack(positionId);
                String eventName = getEventName();
                String label = getString(R.string.Audio460760_activity_title);
                break;
            }
            case POS_MENU_PAUSE:
                // Pause and stop act only when the row is the current item of the playlist the
                // service holds, and they turn off autoplay so the service does not move on by
                // itself.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(positionId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio460760.this,
                            audioService.getClass()));
                }
                break;
            case POS_MENU_STOP:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(positionId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio460760.this,
                            audioService.getClass()));
                }
                break;

            case POS_MENU_RESTART: {
                // On the playing row this seeks to 0 and also zeroes the cached size. On any other
                // row only the cached size is zeroed, and only when the cache service is bound.
                // The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(positionId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(positionId), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(positionId), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, including cases that ended up doing
        // nothing.
        return true;
    }

    /**
     * Colours the controls. With -1, the icon colour is the text colour of the toolbar theme, or
     * stays as it was when the app defines no toolbar theme. The shuffle/repeat indicator colour
     * is the theme's secondary colour for that icon colour, or the icon colour itself.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarStyleAttr = ThemeUtils.getAttrResourceId(Audio460760.this, R.attr.toolbar_theme);
            if (toolbarStyleAttr != 0) {
                Context toolbarStyle = ThemeUtils.getThemedContext(Audio460760.this, toolbarStyleAttr);
                iconColor = ThemeUtils.getTextColor(toolbarStyle);
            }
        } else {
            iconColor = color;
        }
        indicatorColor = iconColor;

        int toolbarStyleAttr = ThemeUtils.getAttrResourceId(Audio460760.this, R.attr.toolbar_theme);
        if (toolbarStyleAttr != 0) {
            Context toolbarStyle = ThemeUtils.getThemedContext(Audio460760.this, toolbarStyleAttr);
            indicatorColor = ThemeUtils.getSecondaryColor(toolbarStyle, iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched right after super so that onStart can register
        // receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460760_activity_title);

        // The control strip is inflated from its stub. NO_ID lets the inflated root keep its own
        // layout id, which later findViewById(R.id.music_controls) lookups depend on.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // No null check here: several later methods call recyclerView.getAdapter() directly, so
        // the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        // Becomes true when the saved state shows a track info dialog open or a fetch in flight,
        // and that changes the load's max age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // The restored title is put back on screen before the service reconnects.
            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity, for
        // example on rotation, does not trigger playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading: an expandable playlist is requested from it,
        // and a fixed one is built inline from the resource arrays and shown at once.
        if (!Audio460760_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio460760_track_types,
                    R.array.Audio460760_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; it drops to 0 when a track info dialog has to be
                // restored.
                long playlistMaxAge = 86400000;
                if (showingTrackInfo || trackInfoPending) {
                    playlistMaxAge = 0;
                }
                loadPlaylist(playlistMaxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460760/playlist_187";
                expander = expander.addTracks(this,
                        R.array.Audio460760_track_files,
                        R.array.Audio460760_track_titles,
                        R.array.Audio460760_track_descriptions,
                        R.array.Audio460760_track_types);
                // The inline playlist is marked automatic and takes the current shuffle/repeat
                // modes and this class as its owner.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already in flight and its broadcast will deliver the playlist. Only a
            // fresh start needs the refresh flags recomputed, since recreation restored them from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460760_track_types,
                        R.array.Audio460760_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio460760_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(Audio460760.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The initial colours come from the theme; applyColors can override them later.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists need nothing on restart.
        if (!playlistExpandable) return;

        AdManager.refresh();
        // After the activity returns, the playlist is fetched again according to the manager's
        // last status: EXPANDED re-expands, SAVED loads with a one-day max age, and any other
        // status does nothing.
        PlaylistStatus status = Audio460760_PlaylistManager.loadStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and the
     * preferences. commit() writes synchronously, so getRepeatMode sees the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes use the muted indicator colour, while ONE_TRACK and ALL_TRACKS use the
     * full icon colour; ONE_TRACK also switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The last setColorFilter call wins, so the icon colour is what shows.
                    imageView.setColorFilter(primaryColor);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle keeps the current drawable and only switches to the icon colour.
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is shuffled when the mode turns on. The service's playlist is shuffled
     * too, unless its order already matches the local one, which is the case when both are the
     * same object.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The preference key for the shuffle mode is PLAYLIST_MODE; loadShuffleMode reads
                // the same key.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Managed dialogs are created once and then reused. onPrepareDialog runs before every show, so
     * content and fetch start live there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                // Both OK and cancel clear the flag, so the dialog is not
                                // recreated after a configuration change.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels a running fetch and drops the dialog so
                        // that its late result is not shown.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the app bar with its own icon, or removed altogether.
        if (showShareAction) {
            MenuItem embeddedShareItem = menu.findItem(R.id.share);
            if (embeddedShareItem != null) {
                embeddedShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (embeddedShareItem != null) {
                    embeddedShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    embeddedShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. An animation requested before
        // the menu existed starts once refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class's createOptionsMenu rather than onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and clears the service reference, so no late
        // callback reaches a destroyed activity through them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries still return unhandled after applying the mode, so the base
                // class sees them too.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only while a playlist exists; otherwise they go to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh: {
                // The scroll position is stored first, so refreshList can return to it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String label = getString(R.string.Audio460760_activity_title);
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // Share prefers the service's now-playing text, ignoring the placeholder, and
                // appends the uri of a remote current item. Without a prepared service it
                // describes the playlist's current row, and in the end it falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            AppTheme.getAppName(Audio460760.this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio460760.this,
                            audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                // The goto-current-track action only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current index whenever the activity leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Filling happens only while the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider and text only when its text is non-empty, and is otherwise
                // removed with GONE.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the new text has not been laid out yet, and
                        // scrollTo would clamp to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch for the item chosen in the context menu. Live streams use
                // StreamInfoTask, assets use AssetInfoTask on an opened file descriptor, and other
                // items use RemoteInfoTask; each result ends in showTrackInfo or the dialog setup
                // below.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml is shown with empty metadata and
                        // no fetch.
                        if (!hasNewHtml(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackMetadata metadata) {
                                    if (metadata == TrackMetadata.empty()) {
                                        showTrackInfo(item, TrackMetadata.empty());
                                        return;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
                            // Stored so that cancelling the spinner or destroying the activity can
                            // cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener assetInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata trackMetadata) {
                                // No metadata: the dialog still opens if the item has a
                                // description; otherwise a toast explains that info is not
                                // available.
                                if (trackMetadata == TrackMetadata.empty()) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                if (item.description != null && item.description.length() > 0) {
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                } else {
                                                    showToast(getString(
                                                            R.string.track_info_not_available,
                                                            item.title));
                                                }
                                            }
                                        });
                                    }
                                    return;
                                }
                                // The callback may run off the main thread, so the fields are set
                                // inside a runnable posted to the handler.
                                final TrackMetadata metaData = trackMetadata;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (metaData == null) {
                                                return;
                                            }
                                            trackInfoScrollY = 0;
                                            String album = metaData.album;
                                            // A null album becomes empty; a null artist or year is
                                            // handled by the null checks in onPrepareDialog.
                                            trackInfoAlbum = (album != null) ? album : "";
                                            trackInfoArtist = metaData.artist;
                                            trackInfoYear = metaData.year;
                                            // An embedded song title wins over the playlist's
                                            // title.
                                            if (metaData.getSongTitle().length() > 0) {
                                                trackInfoTitle = metaData.getSongTitle();
                                            } else {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask trackTask = new AssetInfoTask(assetInfoListener);
                            trackInfoTask = trackTask;
                            String assetUri = item.uri;
                            try {
                                // The asset path is the playlist folder plus "/" plus the item
                                // uri, for example folder "x" and uri "a.mp3" give "x/a.mp3"; an
                                // empty folder leaves the uri as it is.
                                String assetFolder = playlist != null ? playlist.folder : "Audio460760/playlist_187";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetUri = assetFolder + "/" + assetUri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);
                                trackTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (item.description != null && item.description.length() > 0) {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            } else {
                                                showToast(getString(
                                                        R.string.track_info_not_available,
                                                        item.title));
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask trackTask = new RemoteInfoTask(assetInfoListener);
                            trackInfoTask = trackTask;
                            trackTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog is prepared again without
                    // a restored item, the spinner is dropped and a generic toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.track_info_not_available));
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu radio items to match the current modes; a repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = shuffleModeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the pending request type, so each code maps to its sound type.
        // Only the first grant result is checked, and the pending fields are reset after any
        // result, including codes passed to the base class.
        switch (requestCode) {
            case RINGTONE_REQUEST_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case ALARM_REQUEST_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in flight; onCreate's null check relies
        // on that.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread on every start, so a changed preference takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both services once per start. serviceBindRequested blocks a second bind before the
        // audio connection calls back, and BIND_AUTO_CREATE creates each service if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev717264.app887919.audio.action.START",
                    null,
                    Audio460760.this,
                    AudioService.class);
            startServiceIntent.putExtra(
                    "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                    0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually shows the idle state, because the service reference is filled in later by
        // audioServiceConnection.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio460760_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The reconciliation pass is cancelled so that it does not outlive the bindings it reads.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds both connections even when only a bind was requested; the pair was bound
        // together in onStart.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped and looked up again on next use.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the audio service. Once bound, it syncs the UI, shares or hands over the playlist,
     * and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceRef.get(), and the result can still
            // be null, which is why the next steps check it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this one without autoplay. If
                // it already holds the same playlist, the activity adopts the service's instance
                // so that cursor and order stay shared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not restarted. The requested
                // track is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It switches to the shared cache file audio_cache.dat, merges
     * this activity's own cache file into it, and then starts a reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460760_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio460760.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; showTimeCurrent stops
     * it and forces the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    /**
     * Created on the main thread with the activity, so posted runnables run on the main thread,
     * where dialog and view calls belong.
     */
    private final Handler handler = new Handler();

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a phone radio when the type is ringtone. The copy itself is left to
     * SetRingtoneService, which gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int positionId, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(positionId)) {
                    item = playlist.getItem(positionId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a ringtone type to its display name; any value other than the three type constants
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(
                        ringtoneType));
        }
        return getString(resId);
    }

    private boolean hasNewHtml(String htmlUri) {
        // True for any non-null uri that differs from lastBadHtml; a null uri gives false.
        return (htmlUri != null) && !htmlUri.equals(lastBadHtml);
    }

    /**
     * The text goes into the statusText field first, because the placeholder checks and the saved
     * state read it even when the view is missing.
     */
    private void setTrackTitle(String statusText) {
        Audio460760.this.statusText = statusText;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(statusText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play or pause is visible. Pause needs both a playing state and the
        // service being on this playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * False when the cache service is unbound or the file name is null or empty; otherwise the
     * name is resolved to a path by the service and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null)
                && (fileName != null) && (fileName.length() > 0)
                && (new File(audioCacheService.getItemPath(fileName)).exists());
    }

    // Brings the loaded playlist in line with the one the audio service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing until both a service and a new playlist are present.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // The field still refers to the previous playlist. If the service playlist no longer
            // matches it but is the same logical playlist as the new one, the service's current
            // track is located in the new one.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // A service on an unrelated playlist is left alone, and this return also skips
                    // setPlaylist below.
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is not trusted when it is -1 or no longer points at the
                // service's current item. The new playlist is then searched by item and then by
                // uri; no match gives -1.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new playlist's cursor as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's player state so that the rows draw the
            // right status.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached also when the service had no playlist, so the new one is handed over in that
        // case too.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Moves the cursor, looks the row up through the adapter, and asks the service to play that
     * index. Without an adapter item or a bound service it stops after moving the cursor.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem == null) return;

        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                Audio460760.this,
                audioService.getClass());
        intent.putExtra(
                "com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                trackIndex);

        startService(intent);
        // The title view is dropped so that the next setTrackTitle finds it again.
        trackTitleText = null;
        // If the service is not bound yet, the play intent is reused to bind it, and the
        // connection callback then refreshes the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setTimeCurrent(String timeText) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(timeText);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The single test, based on isSamePlaylist, that decides whether service state belongs to
        // this screen.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so rapid mode changes replace its text instead of queueing up a
            // series of toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * getPreferences is this activity's private preference file. A list index never saved
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with 0 when none is. The player state and
            // current index go into the same activity-private preferences, not the shared getPrefs
            // file.
            int value = layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstItem = (value != RecyclerView.NO_POSITION ? value : 0);
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    int displayRotation = -1;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio460760);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Uses the same autoplay rule as audioServiceConnection; whichever of the two sees
            // both a playlist and a service first consumes the request.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file shared by every activity that uses this name, holding the
        // shuffle and repeat modes.
        return getSharedPreferences(
                "com.mivorio.dev717264.app887919.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when getPrefs does; otherwise a never-saved mode reads
        // as OFF, and the playlist and service fallbacks are not used.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * The body of the one-second poll. It re-posts itself through the seek bar only while the
     * service is playing, so it ends on pause, on stop, or when onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * These keys live in the activity-private preferences that saveListPosition and
     * restoreListPosition use.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * These keys live in the shared file returned by getPrefs.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of context menu entries.
     */
    private static final int POS_MENU_RINGTONE = 1;
    /**
     * Group ids are distinct, so onContextItemSelected can switch on the group alone while the
     * item id carries the row.
     */
    private static final int POS_MENU_NOTIFICATION_SOUND = 2;
    private static final int POS_MENU_ALARM_SOUND = 3;
    private static final int POS_MENU_SHARE = 4;
    private static final int POS_MENU_TRACK_INFO = 6;

    private static final int POS_MENU_DOWNLOAD = 11;
    private static final int POS_MENU_START_CACHING = 12;
    private static final int POS_MENU_STOP_CACHING = 13;
    private static final int POS_MENU_CLEAR_CACHE = 19;

    private static final int POS_MENU_PLAY = 14;
    private static final int POS_MENU_PLAY_TO_CACHE = 15;
    private static final int POS_MENU_PAUSE = 16;
    private static final int POS_MENU_STOP = 17;
    private static final int POS_MENU_RESTART = 18;

    /**
     * Internal sound types; getRingtoneTypeName maps them to labels, and setAsRingtone passes them
     * on to SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * These codes serve as the pending request type, as the permission request code, and as the
     * cases in onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_PERMISSION = 1;
    private static final int NOTIFICATION_REQUEST_PERMISSION = 2;
    private static final int ALARM_REQUEST_PERMISSION = 3;

    /**
     * The request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SET_PERMISSION_REQUEST_CODE = 50;
    /**
     * The last title text set through setTrackTitle. It is also compared against the placeholder
     * string and saved across recreation.
     */
    String statusText;

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share the one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(Audio460760.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        return mExternalStorageAvailable;
    }

    /**
     * Records the request, then acts. If storage writing is already granted, the sound is set at
     * once; otherwise a rationale dialog or the system prompt follows, and the answer comes back
     * through onRequestPermissionsResult with requestType as its code.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read rather than the parameter; it still
                                        // holds the request type unless the user cancelled.
                                        ActivityCompat.requestPermissions(
                                                Audio460760.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case RINGTONE_REQUEST_PERMISSION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_PERMISSION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case ALARM_REQUEST_PERMISSION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 (M) there is no runtime write-settings check, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio460760.this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the outcome
     * is read in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, SET_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case SET_PERMISSION_REQUEST_CODE:
                // The permission itself is checked instead of the result code. If granted and a
                // request is still pending, the chain goes on to the storage permission; otherwise
                // the pending request is dropped.
                if (canWriteSettings()) {
                    // Ringtone setting granted.
                    if ((pendingPermissionType != -1)
                            && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Ringtone setting denied.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the name, the current modes and the owner is handed over first through
     * setLastPlaylist; the manager saves after expanding and answers with PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio460760_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460760/playlist_187";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio460760_PlaylistManager.setLastPlaylist(expander.build());

        expandIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460760_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460760_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460760_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460760_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460760_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }
}
