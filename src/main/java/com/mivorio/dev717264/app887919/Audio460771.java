/*
 * Runs a playlist screen. It lists tracks in a RecyclerView, mirrors the state of a bound
 * AudioService in the music controls, and lets the user set a track as ringtone, notification or
 * alarm sound, share it, download it or view its info. A fixed playlist is built straight from
 * resource arrays. An expandable one goes through Audio460771_PlaylistManager, which is started
 * with LOAD, EXPAND or SAVE intents and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes all of it, so the service fields can be null between those calls.
 * Auto-play and the playlist hand-over to the service run in whichever of updateList or the
 * service connection finds both the playlist and the service present.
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
 * Implements the control-button click listener and both adapter callbacks, so updateList passes
 * this activity to the adapter as context, context-menu listener and item-click listener. Dialog
 * ids 2 (track info) and 3 (lookup progress) are managed through showDialog, onCreateDialog and
 * onPrepareDialog. Request code 50 marks the system write-settings screen, and permission request
 * codes 1 to 3 carry the sound type.
 */
public class Audio460771 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * -1 means not yet resolved. onCreate fills it from AppTheme.getThemeId, and both share paths
     * pass it to AppTheme.getAppName to build the fallback text when nothing describes the track.
     */
    int defaultTitleIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PlaylistLoader pendingTask;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its only visible
     * effect on this screen is a full list redraw when it reports a change.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index of a
     * request while the user answers a permission dialog or the system settings screen. -1 in both
     * means no request is waiting. Each dialog outcome and each permission result resets them.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    // Index of a track to play automatically once the playlist is ready, or -1.
    private int autoPlayTrack = -1;
    // When set, the first item of the playlist is played once the playlist is ready.
    private boolean autoPlayPending;

    /**
     * The running track info lookup. It is kept so that cancelling the progress dialog, or
     * destroying the activity, can cancel it. showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI in differsFromLastHtml. When they are equal, the stream
     * lookup is skipped and the info dialog opens without metadata. It survives recreation through
     * the bundle. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo runs, and it is saved in the bundle so that a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingItem;

    /**
     * The track info fields below are the content of dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and the instance state bundle carries them
     * across recreation so the dialog can be rebuilt with the same text.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated anew each time onCreateDialog builds dialog 2. onPrepareDialog fills its child
     * views, and onSaveInstanceState reads the ScrollView scroll offset from it.
     */
    private View trackInfoView;

    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the visible toast instead of queueing another toast behind it.
     */
    private Toast statusToast = null;

    /**
     * Icon tints. applyThemeColor, called from onCreate, overwrites both. The two indicator update
     * methods choose between them to show a mode as on or off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private int musicControlsColor;

    /**
     * serviceBound is set only by the connection callback. bindRequested marks a bind in flight,
     * so onStart does not bind twice and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The last text given to setTrackTitle, saved as StatusText. updateControls and the receivers
     * compare it with the no_track string to decide whether a real title is showing.
     */
    private String currentTrackTitle;

    private AudioService audioService;

    // Controls whether or not selecting Ringtone appears in the context menu.
    private boolean showRingtoneOption = true;

    // Controls whether or not selecting Notification sound appears in the context menu.
    private boolean showNotificationOption = true;

    // Controls whether or not selecting Alarm sound appears in the context menu.
    private boolean showAlarmOption = true;

    // Controls whether or not selecting Share appears in the context menu.
    private boolean showShareOption = true;

    // Controls whether or not the Share option appears on the action bar instead
    // of the overflow menu.
    private boolean showShareMenuItem = true;

    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * decides whether onStop saves the list, whether onRestart reloads it and whether the refresh
     * menu action is offered.
     */
    private boolean playlistExpandable;

    private boolean retaining;

    /**
     * refreshItem is the refresh menu item, whose expanded action view serves as the progress
     * indicator. needRefreshAction keeps the item in the menu. refreshInProgress records a
     * progress start that came before the menu existed, and it is saved as
     * StartProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean refreshInProgress;

    private boolean titleVisible = false;
    /**
     * Each run of the runnable flips the current-time label between visible and invisible, then
     * inverts titleVisible for the next run. showCurrentTime stops the timer and forces the label
     * back to visible, so a stop never leaves the time hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private int displayRotation = -1;

    private static boolean initialized = true;
    /**
     * Shared by all instances of the activity. shouldShowAds asks it whether ads may show.
     */
    private static AdGate accessChecker = new AdGate();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and the time label. It reposts itself one
     * second later only while the service is playing, so on pause or stop the updates end after
     * one more pass.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int displayPosition = audioService.getCurrentPosition();

            // A position of -1 still goes to the seek bar unchanged but is shown as 0:00, while a
            // real position such as 65000 is formatted by TimeFormatter.
            if (displayPosition != -1) {
                seekBar.setProgress(displayPosition);
                setCurrentTime(TimeFormatter.format(displayPosition));
            } else {
                seekBar.setProgress(displayPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service out of the binder's serviceRef and refreshes the controls. It then
        // reconciles playlists: an empty service receives this activity's list, and a service
        // already holding the same playlist becomes the source, so the adapter shows the service's
        // copy with its current index.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Stop blinking the current time while the service's playlist is paused.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // The blinker is started here exactly as a Paused state broadcast does in
                // AudioServiceReceiver, so the label behaves the same whether pause was seen live
                // or found on binding.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // No playlist in the service yet, so ours is handed over with auto-play off.
                // Playback then starts only on an explicit play request.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameList = playlist.isSamePlaylist(serviceList);

                    // Adopting the service's own Playlist object means later index and state
                    // changes made by the service show in this list without copying.
                    if (sameList) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play runs here when the playlist arrived before the service, and updateList
                // covers the reverse order. The requested track starts only if the service is
                // stopped, or paused on a different list, so a paused session of this same list is
                // not restarted. Both auto-play markers are consumed either way.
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

            // Indicators are refreshed after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy sets it to
        // null.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the service to the shared audio_cache.dat file and passes this activity's own
        // cache file name to mergeAndDelete. It then starts a CacheSyncTask, with this activity as
        // owner, to reconcile cache entries with the current playlist.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460771_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio460771.this;
            cacheSyncTask.execute();
        }

        // pendingTask is cleared here. cacheService keeps its reference after the disconnect.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Expands the refresh item's action view as a progress indicator and clears the deferred flag.
     * If the options menu has not been built, the request is only stored, and onCreateOptionsMenu
     * calls this method again once refreshItem exists.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // Start the progress once the refresh action exists.
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when it exists and always clears the deferred flag, so a progress
     * start still waiting for the menu is dropped as well.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The Playlist object reaches the manager through its static setCurrentPlaylist, not through
     * the intent, so it must be set before startService. The intent carries only the JSON file
     * name that LOAD later reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.SAVE", null,
                this, Audio460771_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460771_playlist.json");
        Audio460771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty helper playlist carrying name, source, modes and owner class. It hands the
     * manager the resource array ids for files, titles, descriptions and types to fill that
     * playlist. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and
     * both paths stop the progress started at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460771_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio460771/playlist_194";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist helperList = expander.build();
        Audio460771_PlaylistManager.setCurrentPlaylist(helperList);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460771_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460771_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460771_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460771_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460771_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file, so a later
        // loadPlaylist finds it.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgress();
    }

    /**
     * Builds the share text. It takes the title, then the non-empty fields among album, artist and
     * year in parentheses with commas between them, then the URI for remote items. For title Song,
     * album A, empty artist and year 1999 it gives Song (A, 1999). A null item still yields the
     * listening_to string with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String exAlbum = item.album;
                String exArtist = item.artist;
                String exTitle = item.year;
                boolean haveAlbum = exAlbum != null && exAlbum.length() > 0;
                boolean haveArtist = exArtist != null && exArtist.length() > 0;
                boolean haveTitle = exTitle != null && exTitle.length() > 0;

                if (haveAlbum || haveArtist || haveTitle) {
                    title += " (";

                    if (haveAlbum) {
                        title += exAlbum;
                        if (haveArtist) {
                            title += ", " + exArtist;
                        }
                        if (haveTitle) {
                            title += ", " + exTitle;
                        }
                    } else if (haveArtist) {
                        title += exArtist;
                        if (haveTitle) {
                            title += ", " + exTitle;
                        }
                    } else if (haveTitle) {
                        title += exTitle;
                    }

                    title += ")";
                }

                // The URI is added only for remote items and only on the titled path. An untitled
                // item already uses its URI as the whole description in the branch below.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An untitled item with an empty or null URI ends as an empty argument to the
                // format string.
                title = "";
                String location = item.uri;

                if (location != null && location.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * maxAge is passed in milliseconds as MAX_AGE_MILLISECS; callers pass 86400000 (one day) or 0.
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver rebuild the list through expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.LOAD", null,
                this, Audio460771_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460771_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the lookup listeners and by the asset-open failure path. It clears the task and
     * the pending item at once, then does all dialog work in a posted runnable on the handler's
     * thread, replacing the progress dialog 3 with the info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String description;

                    // A null result and the TrackMetadata.empty() instance both mean no stream
                    // data. In that case the dialog shows only the item's title and description.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        // With metadata, the stream's current song title goes under the item title
                        // after a blank line, using the platform line separator.
                        String eol = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online. The stream section then lists
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        description = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // On this path only the title, the stream section and the description can
                    // appear.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top. Only a restored instance brings back
                    // a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // views, because it returns early while the flag is false.
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist, shuffling it when SHUFFLE is chosen, and then
     * to the service's playlist. The service list is reshuffled only when there is no local list
     * or hasSameOrder reports a different order. The mode is stored as PLAYLIST_MODE, which
     * getShuffleMode reads first, and an optional toast confirms it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list may be another object than ours, so it gets the mode separately. Its
        // playback order then follows the new setting as well.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so a getShuffleMode call straight after this method already
        // sees the new mode.
        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes to the service through its own setter and to our playlist's field. It is then
     * persisted as REPEAT_MODE, so getRepeatMode returns it even before any playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the button up on each call because the controls come from an inflated stub and may be
     * absent. SHUFFLE keeps the current drawable and tints it activeColor. SEQUENTIAL and any
     * other mode show the shuffle icon tinted inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon tinted inactiveColor. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, and both end with the activeColor SRC_IN filter
     * applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view == null) {
            return;
        }

        int color;

        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Stops the blinking and leaves the time visible. It is called whenever playback stops, starts
     * or is prepared, so the label is never left hidden by the last blink.
     */
    private void showCurrentTime() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the scroll position and playlist state in this activity's own preferences.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully shown, and
     * that is stored as 0. Player state and current track are written only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing. The Toast is created lazily on the first message and
     * reused after that.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * False for a null URI, so an item without a URI never starts a stream lookup and gets the
     * no-metadata dialog instead.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the service holds a list that isSamePlaylist reports as ours. Control clicks,
     * seek handling and the service receiver are gated on it, so playback of another list does not
     * drive this screen's controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Marshmallow on, the user has to grant writing settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from the stored
     * fields. Cancel, the negative button and a dismissal all drop the stored request.
     */
    private void requestSettingsWrite(int type, int trackIndex) {
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(settings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A localTheme of -1 leaves the music controls background unchanged. The global theme always
     * goes through applyThemeColor, where -1 means derive the colors from the toolbar theme.
     */
    @Override protected final void applyColors(int localTheme, int globalTheme) {
        if (localTheme != -1) {
            musicControlsColor = localTheme;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColor(globalTheme);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * reports none, and that hides the ringtone menu entry and makes setAsSound refuse
     * TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With -1, activeColor becomes the toolbar theme's text color. When no toolbar theme attribute
     * resolves, activeColor keeps its previous value. Play, pause, previous and next icons and the
     * three text labels get activeColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getTextColor(themed);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary color
        // derived from it when a toolbar theme exists. The shuffle and repeat indicators are
        // tinted with it until the indicator update methods set their real state.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            inactiveColor = ThemeUtils.getSecondaryColor(themed, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Always returns audio_event, the fixed word lower-cased with the suffix appended.
     */
    private static String eventName() {
        String event = "Audio";

        return event.toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or absent external storage reports another state, and
     * setAsSound then refuses with a toast naming the sound type.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The common step for ringtone, notification and alarm requests. The type (1, 2 or 3) doubles
     * as the permission request code, so onRequestPermissionsResult can map the answer back; an
     * alarm request, for instance, uses code 3 and ends in setAsSound with TYPE_ALARM. With the
     * permission already granted, the sound is applied at once and the pending fields are cleared.
     */
    private void requestWriteStorage(int type, int trackIndex) {
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not yet been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, an explanation dialog comes first. Its
                // OK button uses pendingSoundType, set to type just above, as the request code.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460771.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1 to 3 do nothing here but still clear the pending request.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * type is a RingtoneManager constant. The checks run in order: external storage mounted, a
     * playlist present, a valid index, then the item kind, and each failure gets its own long
     * toast. SetRingtoneService does the actual work, receiving the item, the playlist's asset
     * folder and the type, and it reports to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    Intent intent;

                    // Live streams have no fixed file, so they cannot become a sound.
                    // soundTypeName supplies the sound's name for the message.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter once, with this activity as context and as both listeners, and
     * afterwards only gives it the new list. It then restores the scroll position and runs the
     * auto-play logic it shares with the service connection, so whichever of the two finds both
     * the playlist and the service ready starts the track.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460771));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring after every list change keeps the user's scroll place when a reloaded or
        // expanded list replaces the old one.
        restoreListPosition();

        // Play a requested track once both the playlist and the service are ready.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed even when playback does not start, so a later list update
            // cannot trigger it again.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // An early return leaves autoPlayPending as it is. When it is set, the first track
                // plays under the same stopped-or-other-list condition, and the flag is then
                // cleared.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. Because getString is given SEQUENTIAL as default,
     * loadShuffleMode returns null only when no preference object is available, and only then do
     * the playlist, service and SEQUENTIAL fallbacks apply.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE, then the playlist, then the service,
     * and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * A stored value must be the name of a RepeatMode constant, since Enum.valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    defaultValue));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    defaultValue));
        }

        return shuffleMode;
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over. The service then keeps
        // whatever list it has.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // Both callers assign the new list to playlist before calling, so the matches check below
        // compares the service list with the new list itself.
        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            Playlist.prepare();

            // When the lists do not match, the service list must still be the same playlist by
            // isSamePlaylist. Otherwise the service keeps its own list and the method returns
            // without handing over. When they match, the new list's index is left unchanged.
            if (!serviceList.matches(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service list's index is trusted only when its item there is the item the
                // service is playing. Otherwise the playing item is searched in the new list by
                // indexOf, then by URI; if it moved from index 3 to 5, the lookup finds 5. An
                // index that isValidIndex rejects, including -1, is not applied.
                int currentIndex = serviceList.getCurrentIndex();

                if (currentIndex == -1 ||
                        !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        currentIndex = newPlaylist.indexOf(serviceItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes the service's playback state whenever the service had a list, so
            // the adapter rows show the right state.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no list or the lists correspond. startPosition is reset to
        // 0 on every hand-over.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play first hands our playlist to the service, so pressing play here takes over from
            // any other list. It then asks for the current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio460771_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays our list, previous and next go to the service. Otherwise
            // only the local cursor moves and the adapter redraws the highlighted row. With no
            // playlist at all, a toast reports it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(intent);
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);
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
            // Shuffle toggles between the two modes, and any mode other than SEQUENTIAL counts as
            // on.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() {
        return "Audio";
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio460771_activity_title);
    }

    /**
     * Ads show only when the shared AdGate allows them for this activity.
     */
    @Override protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override public final void reloadAds() {
        super.reloadAds();

        // After the base reload, the banner is reloaded into the same content ad layout that
        // onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry's item id is the row position and its group id the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes them that way.
     * Track info appears only for rows with an item, and ringtone only when hasTelephony is true.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio460771_activity_title);
    }

    /**
     * Moves our cursor to the track, then fetches the item through the adapter, so nothing plays
     * before updateList has created an adapter. The service gets our playlist with auto-play off
     * and an explicit PLAY intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateControls take the title from the
                // service's now-playing text.
                trackTitleView = null;

                // If the service is not bound yet, the same PLAY intent is used to bind, and the
                // connection callback refreshes the controls. Otherwise they are refreshed right
                // away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // getItemId is the playlist index.
        int trackIndex = menuItem.getItemId();

        // An item id of -1 is not a playlist row and goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent;

        switch (groupId) {
            case 1:	// Ringtone
                if (! showRingtoneOption) {
                    return true;
                }

                // Ringtone, notification and alarm first need write-settings access. Without it,
                // requestSettingsWrite detours through the system screen. With it,
                // requestWriteStorage checks the storage permission before applying the sound.
                if (canWriteSettings()) {
                    requestWriteStorage(1, trackIndex);
                } else {
                    requestSettingsWrite(1, trackIndex);
                }
                return true;
            case 2:	// Notification
                if (! showNotificationOption) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestWriteStorage(2, trackIndex);
                } else {
                    requestSettingsWrite(2, trackIndex);
                }
                return true;
            case 3:	// Alarm
                if (! showAlarmOption) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestWriteStorage(3, trackIndex);
                } else {
                    requestSettingsWrite(3, trackIndex);
                }
                return true;
            case 4:	// Share
                if (! showShareOption) {
                    return true;
                }

                // Share text comes from describeItem, with a fallback built from the app name.
                // Errors end in a toast and no share activity starts.
                intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        String text = describeItem(item);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppTheme.getAppName(this, defaultTitleIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        String message = getString(R.string.error_could_not_get_selected_item);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case 6:	// Track info
                // Track info stores the item and shows progress dialog 3. onPrepareDialog for that
                // dialog starts the lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Download-and-play builds a PLAY intent for AudioService carrying the index,
                    // player type, playlist id, manager prefix, title and a PendingIntent that
                    // reloads the playlist file. It then wraps that intent in a PendingIntent to
                    // be fired once the download completes. Live streams and non-downloadable
                    // items are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not treat it as the same PendingIntent as one made for an
                        // earlier download.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                                AudioService.class);

                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460771_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460771_PlaylistManager.createLoadIntent(this, "Audio460771_playlist.json");

                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent to the service.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio460771_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // A plain download makes the same choice between a direct call and an intent,
                    // but with AUTOPLAY false and no PendingIntent, so nothing plays when it
                    // finishes.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Don't Download
                if (playlist != null && cacheService != null) {
                    // Cancelling a download needs a bound cache service. With none bound, the
                    // choice has no effect.
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both ids play the track exactly as a tap on the row does.
            case 14:
            case 15:
                // Play
                playTrack(trackIndex);

                eventName();
                getString(R.string.Audio460771_activity_title);

                return true;
            case 16:
                // Pause
                if (audioService != null) {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing, so choosing them on any other row does nothing.
                    boolean isPlaying = (playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)));

                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null) {
                    boolean isPlaying = (playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)));

                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    // Rewind seeks to 0 only for the playing track. In both branches the cache
                    // service is told the item size is 0. The list is redrawn whenever either step
                    // ran.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean uiDirty = false;

                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        uiDirty = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        uiDirty = true;
                    }
                    if (uiDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Remove the downloaded file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Removal goes through a DELETE intent when the cache service is not
                        // bound, and through a direct call otherwise.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460771_activity_title);

        // The music controls come from a ViewStub. Setting NO_ID as the inflated id keeps the
        // layout's own root id, so later lookups such as applyColors can still find the controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated, and each one is optional, so a
        // controls layout missing some of them still works.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to its content never resize the list
        // view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoring = false;

        if (defaultTitleIndex == -1) {
            defaultTitleIndex = AppTheme.getThemeId(this);
        }
        // Restores the track info state and the pending lookup saved by onSaveInstanceState under
        // the same keys. restoring is true if the dialog was open or a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");

            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }
            // The progress and expandability flags come back so onCreateOptionsMenu rebuilds the
            // same menu and resumes a deferred progress indicator.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable list is loaded from its saved file and
        // arrives later by broadcast, while a fixed list is built here from the four resource
        // arrays and shown at once. When the manager is busy, its broadcast will deliver the list.
        if (!Audio460771_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460771_track_types,
                    R.array.Audio460771_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when restoring track info, otherwise accept a day-old copy.
                loadPlaylist(!showingTrackInfo && !restoring ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460771/playlist_194";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio460771_track_files,
                        R.array.Audio460771_track_titles, R.array.Audio460771_track_descriptions,
                        R.array.Audio460771_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                updateList();
            }
        } else {
            // The playlist manager broadcasts when the playlist is ready.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460771_track_types, R.array.Audio460771_track_files);
            }

            // An expansion already running shows progress right away. startProgress defers it
            // until the menu exists.
            if (Audio460771_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel, so a recreated
     * activity does not reopen it. Dialog 3 is an indeterminate spinner whose cancel aborts a
     * running lookup and removes the dialog. Other ids go to the base class.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The spinner's cancel acts only while infoTask is set. Once showTrackInfo has
                // cleared it, removing the dialog is left to showTrackInfo's runnable.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the lookup so its listener does not open dialogs for a destroyed activity.
     * audioService is dropped here, not in onStop.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * For expandable lists, returning to the screen refreshes from the manager's last status.
     * EXPANDED starts a new expansion, and SAVED reloads the file, accepting a copy up to one day
     * old. Other statuses leave the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460771_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsWrite. Its resultCode is not
     * used; canWriteSettings checks the grant directly, and a granted request with both pending
     * fields set moves on to the storage check.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestWriteStorage(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the player type, binds both services under one flag, registers the receivers and
     * refreshes the controls.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same flags, so onStop unbinds them together.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers take local broadcasts from the audio service, the ringtone service and the
        // playlist manager. Each is created only after onStop has cleared it, so repeated onStart
        // calls do not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter manageFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_LOADED");

            manageFilter.addAction("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageFilter.addAction("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageFilter.addAction("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageFilter.addAction("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.ERROR");
            manageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, manageFilter);
            }
        }

        // Called before the binding completes, so with no service yet the controls show the idle
        // state until onServiceConnected refreshes them.
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * sync task, unbinds both services and unregisters all three receivers.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio460771_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs for both connections whenever a bind was requested, matching the
        // paired bindService calls in onStart.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next updateControls or broadcast
        // looks them up again. Any refresh progress is then stopped.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * The seek bar is looked up anew on every call, and nothing happens when the controls layout
     * lacks one.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Unless the service is playing our list, every control resets to the idle state with
        // no_track as title, and the rows are redrawn to drop any playing mark.
        if (audioService == null || ! isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Once the player is prepared, the seek range becomes the duration, and the position and
        // total time are copied. A -1 from the service shows as 0:00. The one-second progress
        // updater starts only while playing.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when no title view is cached, no title is
            // set, or the no_track text is showing, so a title set by a broadcast is kept.
            if (trackTitleView == null || currentTrackTitle == null ||
                    currentTrackTitle.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String currentTime;
            int displayPosition = audioService.getCurrentPosition();

            if (displayPosition != -1) {
                seekBar.setProgress(displayPosition);
                currentTime = TimeFormatter.format(displayPosition);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            String totalTime;
            int duration = audioService.getDuration();

            if (duration != -1) {
                totalTime = TimeFormatter.format(duration);
            } else {
                totalTime = "0:00";
            }
            setTotalTime(totalTime);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on each call. User drags seek the service only while it
        // plays our list, but the time label follows the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on our list, play in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean visible = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String text) {
        currentTrackTitle = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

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
     * Uses a fixed preference file name, unlike getPreferences, which is private to this
     * activity. Shuffle and repeat live here; the list position lives in the per-activity file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the index saved by saveListPosition, 0 when none was saved, and jumps there with
     * scrollToPosition.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Maps the three RingtoneManager constants to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the types setAsSound receives.
     */
    private String soundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before any extra is read, so broadcasts about another screen's
            // playback never change these controls.
            if (!isPlayingPlaylist()) {
                // Not playing audio service's active playlist.
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // rejects any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new track's title, the pause button and a zeroed
                    // position while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again. A
                    // real title is replaced by an empty one, while the no_track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showCurrentTime();
                        if (currentTrackTitle != null &&
                                !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full controls refresh, which also restarts the progress
                    // updater, then forces pause visible and the time steady.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        showCurrentTime();
                        break;
                    // Paused shows the play button and starts the blinker on the time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row's indicator matches
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while no seek bar is cached, for instance between
                // onStop and the next updateControls.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, a real title on
                // screen is blanked instead of being replaced by the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (currentTrackTitle != null &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String errorString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both outcomes of the ringtone service are received without changing the screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // samePlaylists and the saved modes are read before playlist is replaced, because both
            // depend on the old list. The modes can fall back to its fields, and the comparison
            // tells whether the service was following the old list or had none.
            if ("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylists = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Keep the user's repeat and shuffle settings on the loaded playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncServicePlaylist first carries the service's current track over into the
                    // new list. If the service was following the old list, it is then handed the
                    // new one.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the playlist file right away.
                    savePlaylist();

                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Stop blinking the current time while the service's playlist is paused.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources through the manager,
                // which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without a save here, since the expansion
                // request already asked for one, and without a controls refresh.
                boolean samePlaylists = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Keep the user's repeat and shuffle settings on the expanded playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops even when the manager returned no list, so the spinner cannot
                // outlive the expansion.
                stopProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING changes the
                    // screen, by stopping the progress that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A raw AsyncTask that reconciles AudioCacheService entries with the files on disk and with
     * the service's playback state, for every track of the owner's playlist. It returns whether
     * any entry changed. owner must be set before execute; its fields are read from the background
     * thread, and the loops stop between items once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460771 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean changed = false;

            // Nothing is checked without a playlist and a cache service, and the task then reports
            // no change.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean diskCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service, the task also marks the playing track's state and resets
                // stale PLAYING or STREAMING marks on other tracks. Without it, only the disk
                // checks run.
                if (owner.audioService != null) {
                    boolean audioPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row counts as current.
                    AudioItem audioItem = audioPlaying ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    changed = false;

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean audioIsCurrent = playlistItem.isSameAs(audioItem);

                        if (owner.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                            // An entry flagged as downloaded keeps the flag only if disk caching
                            // is on, its file name is non-empty and that file exists under the
                            // cache path. Otherwise the flag is removed and a change is reported.
                            if (cacheItem.downloaded) {
                                boolean ok = diskCache &&
                                        (owner.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists());

                                if (!ok) {
                                    // The saved file is gone or disk caching is off.
                                    owner.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = diskCache &&
                                        (owner.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists());

                                if (fileExists) {
                                    owner.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued entries for downloadable, non-live
                            // tracks are queued again on the cache service.
                            if (autoDownload &&
                                    state ==
                                            CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() &&
                                        !playlistItem.type.isLiveStream()) {
                                    owner.cacheService.queueDownload(playlistItem.uri);
                                }
                            } else if (
                                    (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!audioPlaying || !audioIsCurrent)) {
                                // A track still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED.
                                owner.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused. A stopped service leaves the mark as it is.
                        // Because this runs on every pass, a playing or paused current track
                        // always reports a change.
                        if (audioPlaying && audioIsCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(
                                        uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, the task runs the same disk checks only.
                    changed = false;
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;

                        if (owner.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                            // Mirrors the disk checks above, but uses continue to skip entries
                            // that need no update, so changed is set only after an actual update.
                            if (cacheItem.downloaded) {
                                boolean ok = diskCache &&
                                        (owner.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists());

                                if (!ok) {
                                    owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = diskCache &&
                                        (owner.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists());

                                if (fileExists) {
                                    owner.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }

            // The boolean is boxed to Boolean and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedObject) {
            Boolean changed = (Boolean) changedObject;

            // A cancelled task skips the refresh. Otherwise any change redraws every row, because
            // the task does not track which rows changed.
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        CacheSyncTask() {
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores under the same keys. refreshInProgress is stored as
     * StartProgressWhenActionReady, and the title as StatusText.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll offset is read from its ScrollView only while the dialog is
        // showing. Otherwise no offset is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", currentTrackTitle);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved on every pause, and restoreListPosition applies it on the next
     * list update.
     */
    @Override public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestWriteStorage. A grant applies the
     * stored track with the matching RingtoneManager type. A denial, or an empty result from a
     * cancelled request, does nothing. The pending request is cleared afterwards in every case,
     * including codes passed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs before each show. For dialog 2 it fills the views from the track info fields. For
     * dialog 3 it starts the lookup for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (! showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }

            TextView textView;
            final ScrollView scrollView;

            // A missing or empty title shows track_has_no_title.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headerView;
            View lineView;

            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text together when the field is non-empty, and hides all three
            // otherwise.
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the dialog has been laid out.
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 without a pending item has nothing to fetch. Posting the removal makes it
            // run after the current showDialog call has returned, not during preparation.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            final String httpHtml = pendingItem.uri;
            final AudioItem item = pendingItem;

            // Live streams query the stream through StreamInfoTask unless their URI equals
            // lastBadHtml, in which case the dialog opens at once without metadata. Other items
            // use AssetInfoTask for packaged assets and RemoteInfoTask otherwise. Every listener
            // ends in showTrackInfo.
            if (item.type.isLiveStream()) {
                if (differsFromLastHtml(httpHtml)) {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            if (metadata == TrackMetadata.empty()) {
                                Audio460771.this.showTrackInfo(item, TrackMetadata.empty());
                                return;
                            }
                            Audio460771.this.showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
            } else {
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        if (metadata == TrackMetadata.empty()) {
                            Audio460771.this.showTrackInfo(item, TrackMetadata.empty());
                            return;
                        }
                        Audio460771.this.showTrackInfo(item, metadata);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String trackAssetUri = item.uri;
                        // Assets open relative to the playlist folder, or the default folder when
                        // there is no playlist: folder Audio460771/playlist_194 and uri a.mp3 give
                        // Audio460771/playlist_194/a.mp3. The descriptor is opened on the calling
                        // thread and handed to the task.
                        String audioFolder = playlist != null ? playlist.folder : "Audio460771/playlist_194";

                        if (audioFolder != null && !"".equals(audioFolder)) {
                            trackAssetUri = audioFolder + "/" + trackAssetUri;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(trackAssetUri);

                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            final AudioItem failedItem = item;

                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(failedItem, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed from the menu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A progress start deferred
        // by startProgress is replayed now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the current shuffle and repeat modes as the checked items.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = R.id.shuffle_mode_on;

                // Any mode other than SEQUENTIAL checks the shuffle_mode_on item.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                // OFF, and any mode not listed, checks repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set found are consumed here. The two shuffle items apply their mode but leave
     * found false, so they continue to the base class, as do repeat items when there is no
     * playlist.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean found = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                // Without a playlist, a repeat item changes nothing, neither the service nor the
                // stored preference.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;
            // This item only shows a toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                found = true;
                break;
            case R.id.share:
                found = true;

                String text = "";

                // Share prefers the prepared service's now-playing text, unless it is the no_track
                // text, and appends the URI for remote items. Without a prepared service it
                // describes our current track.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the text names the app through the listening_to format
                // string.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppTheme.getAppName(this, defaultTitleIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            case R.id.refresh:
                found = true;
                // The scroll position is saved before expanding, so the rebuilt list returns to it
                // in updateList.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio460771_activity_title);
                break;
            case R.id.stop:
                found = true;
                // Stop is sent to the service whatever list it is playing. It is not gated on
                // isPlayingPlaylist as the control buttons are.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;
        }

        if (found) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
