/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar, backed by a bound
 * AudioService that plays and an AudioCacheService that downloads. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Audio460731_PlaylistManager, which
 * hands it over through setLoadedPlaylist and getLoadedPlaylist and reports by local broadcast to
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver and a one-second
 * progressUpdater loop. onStart binds and registers, onStop saves, unbinds and unregisters;
 * service, playlist and the autoplay fields are shared by these callbacks. Shuffle and repeat
 * modes persist in SharedPreferences.
 */
package com.mivorio.dev717264.app887919;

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
 * The activity is its own listener three ways: onClick serves the control bar buttons wired in
 * onCreate, onCreateItemContextMenu builds the long-press menu for a row, and onItemClick starts
 * the tapped row through playTrack. The adapter is created in refreshPlaylistView with this
 * activity passed for each listener.
 */
public class Audio460731 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean initialized = true;
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist can be expanded and is kept across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Remembers that startProgress was asked for before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshItem has been found, and stopProgress
     * clears it.
     */
    private boolean startProgressWhenReady;
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a title may be overwritten or blanked, and it is saved as "StatusText" so the
     * title survives recreation.
     */
    private String statusText;
    private int barColor;
    private boolean playlistExpandable;
    private AudioService service;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Together with pendingTrackIndex this carries one set-as-sound request across the confirm
     * dialog, the write-settings screen and the permission callback; -1 in either means no request
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * The info* fields below hold the contents of track-info dialog 2. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * every section whose text is null or empty.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View infoView;
    int infoScrollY;
    /**
     * isNewBadHtml compares a stream URI with this value; onPrepareDialog starts a live-stream
     * info fetch only when the two differ. It is restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. Group 6 of the context menu sets it before
     * showDialog(3), onPrepareDialog reads it, and it is saved as a parcelable so a recreated
     * activity shows the progress dialog and fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The two tints used for icons and text until applyThemeColors replaces them; primaryTint
     * marks active controls and indicatorTint marks the shuffle and repeat indicators in their off
     * state.
     */
    private int primaryTint = 0xdfffffff;
    private int indicatorTint = 0xdfffffff;
    /**
     * serviceBinding is true from the bindService call until onStop, so onStart does not bind
     * twice and onStop still unbinds when the connection has not been delivered yet; serviceBound
     * is true only after onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Starts at -1 and is filled from AppTheme.getThemeId in onCreate; the share paths pass it to
     * AppTheme.getAppName when no track text is available.
     */
    int themeColor = -1;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * showShareAction decides whether the share item is promoted to the action bar or removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader pendingLoader;
    private Audio460731.CacheSyncTask cacheTask;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio460731.PlaylistManagerReceiver playlistReceiver;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef yields the AudioService. After controls
        // refresh, the playlist handover runs, and only then the pending autoplay, because
        // playTrack sends the activity's playlist to the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder mBinder = (ServiceBinder)binder;
            Audio460731.this.service = (AudioService)mBinder.serviceRef.get();
            Audio460731.this.serviceBound = true;
            Audio460731.this.updateControls();
            // When the service is paused on this screen's playlist, the blinker is stopped here,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if(Audio460731.this.service != null && Audio460731.this.isPlayingPlaylist() && Audio460731.this.service.getState() == AudioService.PlaybackState.Paused && Audio460731.this.blinker != null) {
                Audio460731.this.blinker.stop();
            }

            Playlist servicePlaylist;
            if(Audio460731.this.playlist != null && Audio460731.this.service != null) {
                servicePlaylist = Audio460731.this.service.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent non-empty playlist, the
                    // activity adopts the service's instance so both share one current index and
                    // player state; the adapter is pointed at that instance too. A service holding
                    // a different playlist is left untouched, so another list keeps playing.
                    if(Audio460731.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio460731.this.playlist = servicePlaylist;
                        Audio460731.this.service.startPosition = 0;
                        Audio460731.this.service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio460731.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist or an empty one in the service, this screen's playlist is
                    // handed over without autoplay, so the service is ready for the play button.
                    Audio460731.this.service.setPlaylist(Audio460731.this.playlist);
                    Audio460731.this.service.startPosition = 0;
                    Audio460731.this.service.setAutoPlay(false);
                }

                // Autoplay only fires when the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this list, is not interrupted.
                // Example: launched with AutoPlayTrack 3 while the service plays another list,
                // nothing starts and the value is still reset to -1, so the request is dropped.
                if(Audio460731.this.autoPlayTrack >= 0) {
                    if(Audio460731.this.service.isStopped() || (Audio460731.this.service.isPaused() && !Audio460731.this.playlist.isSamePlaylist(Audio460731.this.service.getPlaylist()))) {
                        Audio460731.this.playTrack(Audio460731.this.autoPlayTrack);
                    }
                    Audio460731.this.autoPlayTrack = -1;
                    Audio460731.this.autoPlayPending = false;
                } else if(Audio460731.this.autoPlayPending) {
                    Audio460731.this.playTrack(0);
                    Audio460731.this.autoPlayPending = false;
                }
            }

            // Indicators are redrawn from getShuffleMode and getRepeatMode, which read the stored
            // preferences first, so they show the saved choice whatever the service holds.
            Audio460731.this.updateShuffleIndicator(Audio460731.this.getShuffleMode());
            Audio460731.this.updateRepeatIndicator(Audio460731.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here; the service field keeps its last value.
            Audio460731.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is switched to the shared "audio_cache.dat" file and the
        // per-screen "Audio460731_cache.dat" is merged into it, in that order, before
        // CacheSyncTask reads cache entries. The task is handed this activity through its activity
        // field rather than a constructor argument.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder mBinder = (ServiceBinder)binder;
            Audio460731.this.cacheService = (AudioCacheService)mBinder.serviceRef.get();
            Audio460731.this.cacheBound = true;
            Audio460731.this.cacheService.switchCache("audio_cache.dat");
            Audio460731.this.cacheService.mergeAndDelete("Audio460731_cache.dat");
            Audio460731.this.cacheTask = new CacheSyncTask();
            Audio460731.this.cacheTask.activity = Audio460731.this;
            Audio460731.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // pendingLoader is dropped along with the bound flag; cacheService itself keeps its
            // last value.
            Audio460731.this.cacheBound = false;
            Audio460731.this.pendingLoader = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible; blinkOn holds the phase
     * for the next tick. It does nothing until setCurrentTime or the stubs have looked the view
     * up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio460731.this.currentTimeView != null) {
                Audio460731.this.currentTimeView.setVisibility(Audio460731.this.blinkOn?View.VISIBLE:View.INVISIBLE);
                Audio460731.this.blinkOn = !Audio460731.this.blinkOn;
            }

        }
    });
    /**
     * Reads the service position once per second and mirrors it in the seek bar and time label. It
     * reschedules itself on the seek bar only while the service reports isPlaying, so a pause or
     * stop ends the loop, and it returns early once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio460731.this.service != null) {
                if(Audio460731.this.seekBar == null) {
                    return;
                }

                int position = Audio460731.this.service.getCurrentPosition();
                // A position of -1 means the service has none; the label then reads 0:00.
                if(position != -1) {
                    Audio460731.this.seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    Audio460731.this.setCurrentTime(timeString);
                } else {
                    Audio460731.this.seekBar.setProgress(position);
                    Audio460731.this.setCurrentTime("0:00");
                }

                if(Audio460731.this.service.isPlaying()) {
                    Audio460731.this.seekBar.postDelayed(Audio460731.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Expands the refresh action view as a busy indicator. If the options menu has not been
     * created yet, the request is stored in startProgressWhenReady for onCreateOptionsMenu to
     * replay.
     */
    private void startProgress() {
        boolean pending = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the busy indicator and cancels any stored request; called when expansion finishes
     * or fails and in onStop.
     */
    private void stopProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the field. The first
     * branch runs only when the service is playing this screen's playlist and fills the bar from
     * the service; the second resets everything to the idle "no track" state and refreshes the
     * rows.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.service != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration, position and total time are read only after the service reports
                // isPrepared; before that the bar stays enabled at 0.
                if(this.service.isPrepared()) {
                    this.seekBar.setMax(this.service.getDuration());
                    // The title is overwritten only when no title view is cached, no status text
                    // exists, or the status is still no_track; playTrack clears trackTitleView so
                    // a new track's text gets through.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String nowPlaying = this.service.getNowPlayingText();
                        this.setTrackTitle(nowPlaying);
                    }

                    int position = this.service.getCurrentPosition();
                    String timeString;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTime(timeString);
                    // position is reused for the duration; -1 again shows 0:00.
                    position = this.service.getDuration();
                    String timeText = "0:00";
                    if(position != -1) {
                        timeText = TimeFormatter.format(position);
                    }

                    this.setTotalTime(timeText);
                    // Starts the one-second progressUpdater loop when playback is running.
                    if(this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed anew on every call. Only changes made by the user
                // seek, and only while this screen's playlist is the active one; otherwise just
                // the time label follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio460731.this.service != null) {
                            if(Audio460731.this.isPlayingPlaylist()) {
                                Audio460731.this.service.seekTo(progress);
                            }

                            String timeString = TimeFormatter.format(progress);
                            Audio460731.this.setCurrentTime(timeString);
                        }

                    }
                });
                // Buttons follow isPlaying, filtered again by isPlayingPlaylist inside
                // updatePlayPauseButtons.
                this.updatePlayPauseButtons(this.service.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startBlinking();
                // Row redraw so any playing-track highlight in the adapter is cleared.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist object is handed to the manager through its static setter before the SAVE
     * intent starts, so the service finds it when the intent arrives; only the file name travels
     * in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.SAVE", null, this, Audio460731_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460731_playlist.json");
        Audio460731_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and forces the current-time view visible, so the time cannot stay hidden
     * on an invisible phase. It does nothing until currentTimeView has been looked up.
     */
    private void startBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds "title (album, artist, year)" leaving out empty parts and the brackets when all three
     * are empty, then appends a space and the URI for remote items; an untitled item falls back to
     * its URI. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". The text is then placed in the listening_to format, with an empty argument for a
     * null item.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder result = new StringBuilder();
        boolean success = false;
        if(item != null) {
            success = true;
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean addComma = false;
                result.append(title);
                if(hasAlbum || hasArtist || hasYear) {
                    result.append(" (");
                    if(hasAlbum) {
                        result.append(album);
                        addComma = true;
                    }

                    if(hasArtist) {
                        // A separator goes in only after an earlier part was written, so a lone
                        // year never starts with ", ".
                        if(addComma) {
                            result.append(", ");
                            addComma = false;
                        }

                        result.append(artist);
                        addComma = true;
                    }

                    if(hasYear) {
                        if(addComma) {
                            result.append(", ");
                        }

                        result.append(year);
                    }

                    result.append(")");
                }

                if(item.isRemote()) {
                    if(result.length() > 0) {
                        result.append(" ");
                    }

                    result.append(item.uri);
                }
            } else {
                title = item.uri;
                if(title != null && title.length() > 0) {
                    result.append(item.uri);
                }
            }
        }

        String text;
        if(!success) {
            text = "";
        } else {
            text = result.toString();
        }

        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Starts the manager's LOAD action for the playlist file with a maximum age in milliseconds.
     * onCreate passes 0 while track info is being restored and 86400000 (24 hours) otherwise, and
     * onRestart passes 86400000. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.LOAD", null, this, Audio460731_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460731_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives the info task's result and turns it into dialog 2. The fields are cleared at once
     * so a state save no longer restarts the fetch; the dialog work is posted through handler,
     * which was created with the activity, so it runs on that thread after the current callback
     * returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed first; artist, album and year are reset to
                    // empty, so those sections are hidden in the info dialog after a fresh fetch.
                    Audio460731.this.removeDialog(3);
                    Audio460731.this.infoArtist = "";
                    Audio460731.this.infoAlbum = "";
                    Audio460731.this.infoYear = "";
                    Audio460731.this.infoDescription = item.description;
                    String shoutcastText = "";
                    // Null metadata, or the shared TrackMetadata.empty() instance, gives a
                    // title-only dialog with the stream section hidden.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            // Two line separators leave a blank line between the item title and
                            // the stream's current song title.
                            Audio460731.this.infoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            Audio460731.this.infoTitle = item.title;
                        }

                        // A nonzero status selects the online text. The block that follows has one
                        // line each for status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        StringBuilder sb = new StringBuilder(Audio460731.this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline));
                        sb.append(crlf);
                        sb.append(Audio460731.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
                        sb.append(crlf);
                        sb.append(Audio460731.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}));
                        sb.append(crlf);
                        sb.append(Audio460731.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}));
                        sb.append(crlf);
                        sb.append(Audio460731.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                        shoutcastText = sb.toString();
                    } else {
                        Audio460731.this.infoTitle = item.title;
                    }

                    Audio460731.this.infoShoutcast = shoutcastText;
                    Audio460731.this.infoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when it is set.
                    Audio460731.this.showingTrackInfo = true;
                    Audio460731.this.showDialog(2);
                    Audio460731.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Sequential mode gets the shuffle icon in indicatorTint and shuffle mode gets primaryTint, so
     * an active shuffle stands out against the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int indicatorColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.indicatorTint;
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorColor = this.primaryTint;
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist, both shuffled
     * when SHUFFLE is chosen, then drawn and stored under PLAYLIST_MODE with a synchronous commit;
     * the toast is shown only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled again only when hasSameOrder reports that it
                // differs from the freshly shuffled activity playlist, so an instance adopted in
                // onServiceConnected is not shuffled twice.
                boolean equivalent = false;
                if(this.playlist != null) {
                    equivalent = servicePlaylist.hasSameOrder(this.playlist);
                }

                if(!equivalent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                // The enum name is stored and loadShuffleMode parses it with valueOf, so renaming
                // a ShuffleMode constant makes a saved value throw IllegalArgumentException on the
                // next read.
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if(toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    /**
     * OFF shows the plain repeat icon in indicatorTint, ONE_TRACK the repeat-one icon in
     * primaryTint, and ALL_TRACKS the plain icon in primaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int indicatorColor;
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = this.indicatorTint;
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = this.primaryTint;
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = this.primaryTint;
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service gets the mode through its own setter, the activity playlist through its field,
     * and the choice is stored under REPEAT_MODE with the same valueOf rule as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if(this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if(toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel both call the same listener, which tells them apart by the which argument;
        // the cancel listener covers the back key and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * At most one of play and pause is visible. Pause shows only when playing is true and the
     * service runs this screen's playlist; both buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists;
     * false without a bound cache service or for a null or empty name. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean result;
        if(html != null && !html.equals(this.lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The request is stored before anything else because the answer comes back later, in a dialog
     * callback or in onRequestPermissionsResult. Request codes 1, 2 and 3 become the ringtone,
     * notification and alarm sound types. The pending pair returns to -1 whenever the request
     * finishes or is declined.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED takes the permission request path; a grant
        // sets the sound at once.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first, and the request is made only
            // from its positive button. That request uses pendingRequestCode rather than the
            // parameter.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460731.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio460731.this.pendingRequestCode);
                                return;
                            default:
                                Audio460731.this.pendingRequestCode = -1;
                                Audio460731.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460731.this.pendingRequestCode = -1;
                        Audio460731.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // Without a rationale the system prompt is requested at once with the caller's code,
            // and onRequestPermissionsResult reads pendingTrackIndex for the track.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // The pending pair is cleared after a direct grant, just as the callbacks clear it
            // after an answer.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
     * receivers assign this.playlist before calling, so the first test compares the service's
     * playlist with the new one; when they do not match and are not the same playlist, the service
     * is left alone and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.service != null && newPlaylist != null) {
            Playlist current = this.service.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                if(!current.matches(this.playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's current index is carried over as a number when it
                    // still points at the service's current item. Otherwise the item is searched
                    // in the new playlist, first as an item, then by URI; example: old index -1
                    // and the playing item found at 5 gives index 5. The index is applied only
                    // when isValidIndex accepts it.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.service.getCurrentItem())) {
                        AudioItem currentItem = this.service.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist, with startPosition reset to 0.
                newPlaylist.playerState = this.service.getState();
            }

            this.service.setPlaylist(newPlaylist);
            this.service.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queueing several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Explains the need in a confirm dialog; OK opens the system screen for this package's
     * write-settings permission with request code 50, which onActivityResult handles. Declining or
     * cancelling clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        Audio460731.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio460731.this.pendingRequestCode = -1;
                        Audio460731.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio460731.this.pendingRequestCode = -1;
                Audio460731.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the total-time view up lazily and keeps it; a layout without the view is ignored.
     */
    private void setTotalTime(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * A primary of -1 means the text colour of the theme named by the toolbar_theme attribute;
     * without that attribute primaryTint keeps its value. indicatorTint is the theme's secondary
     * colour derived from primaryTint, or primaryTint itself. Both are then applied to the control
     * bar views that exist.
     */
    private void applyThemeColors(int primary) {
        if(primary == -1) {
            int pendingTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(pendingTheme != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, pendingTheme));
                this.primaryTint = primary;
            }
        } else {
            this.primaryTint = primary;
        }

        this.indicatorTint = this.primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.indicatorTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryTint);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryTint);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.primaryTint);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryTint);
        }

    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for TYPE_RINGTONE the isWifiOnly check. Only then is SetRingtoneService started, with the
     * item, the playlist folder and the type. Each failure shows a long toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem selected = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    selected = this.playlist.getItem(trackIndex);
                }

                if(selected != null) {
                    if(selected.type.isLiveStream()) {
                        // soundTypeName throws IllegalArgumentException for any but the three
                        // RingtoneManager types, so only those may reach this method.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type travel to
                        // SetRingtoneService; its RINGTONE_SET and ERROR broadcasts are registered
                        // for in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // This branch formats the sound type name too, so it carries the same type limit as
            // the live-stream toast.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the current-time view up lazily; the blinker and startBlinking act only on the view
     * cached here.
     */
    private void setCurrentTime(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Marks the index as current in the activity playlist, checks the row through the adapter,
     * then hands the playlist to the service and sends its play action with TRACK_INDEX. While
     * service is still null only the index changes. When not yet bound, the play intent is reused
     * for binding and onServiceConnected refreshes the controls; otherwise they are refreshed
     * here.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem mediaItem = null;
        if(adapter != null) {
            mediaItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(mediaItem != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.startPosition = 0;
            this.service.setAutoPlay(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                // startService keeps the service running after an unbind. The bind reuses the
                // play intent.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * statusText is stored even when no view is found, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(newTitle);
        }

    }

    /**
     * Maps the RingtoneManager types to the ringtone, notification and alarm names, the same
     * numbering setAsSound sends to SetRingtoneService.
     */
    private String soundTypeName(int type) {
        int typeNameId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(typeNameId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the name, AUTOMATIC source, current modes and owner
     * class, hands it to the manager and starts EXPAND with the four track resource arrays and the
     * file name. SAVE_AFTER_EXPANDING asks the manager to write the result; the busy indicator
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460731_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460731/playlist_166";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio460731_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460731_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460731_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460731_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460731_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460731_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the scroll position. A pending autoplay runs only when the service is stopped, or paused on
     * another playlist; example: autoPlayTrack 2 with a stopped service plays track 2 and resets
     * the field to -1.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460731);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.service != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean same = this.playlist.isSamePlaylist(this.service.getPlaylist());
                    if(this.service.isStopped() || this.service.isPaused() && !same) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    boolean same = this.playlist.isSamePlaylist(this.service.getPlaylist());
                    if(this.service.isStopped() || this.service.isPaused() && !same) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    /**
     * Fixed file name shared by everything that opens it, unlike getPreferences below, which
     * Android keys by activity class; modes live here, list position there.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF whenever preferences exist, so the playlist, service and OFF
     * fallbacks are reached only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.service != null) {
                repeatMode = this.service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first, defaulting to SEQUENTIAL, then playlist,
     * service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.service != null) {
                shuffleMode = this.service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches no RepeatMode
            // constant.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPosition);
            }
        }

    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example an empty list; that is stored as 0. The player state and current track are written as
     * well. Nothing is written while layoutManager is null.
     */
    private void saveListPosition() {
        int listPosition = 0;
        if(this.layoutManager != null) {
            listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if(e != null) {
                    e.putInt("listIndex", listPosition);
                    if(this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }

    }

    /**
     * True only when both service and playlist exist and the service's playlist isSamePlaylist as
     * this one; seek, prev, next, play/pause display and the broadcast receiver all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if(this.service != null) {
            if(this.playlist != null) {
                playing = this.playlist.isSamePlaylist(this.service.getPlaylist());
            }
        }

        return playing;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything but
     * PHONE_TYPE_NONE. It gates the ringtone menu entry and setAsSound for TYPE_RINGTONE.
     */
    private boolean isWifiOnly() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state returns false.
     */
    private static boolean isStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state)) {
            result = true;
        }

        return result;
    }

    @Override
    protected final void applyColors(int theme, int textColor) {
        // A theme of -1 leaves the control bar background as it is; textColor goes on to
        // applyThemeColors, where -1 means derive from the theme.
        if(theme != -1) {
            this.barColor = theme;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.barColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the row position and the group id the action; onContextItemSelected
        // reads both back. An invalid position leaves the menu empty, and the track-info entry
        // appears only for a non-null track.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs showRingtoneMenu and a true isWifiOnly(), the same test
            // setAsSound applies to TYPE_RINGTONE.
            if(this.showRingtoneMenu && this.isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index is ignored; any other index goes to playTrack.
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
            getEventName();
            this.getString(R.string.Audio460731_activity_title);
        }

    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460731_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started by requestSettingsPermission. The
        // result code is not consulted; canWriteSettings is checked again, and when it now passes
        // the saved request continues with the storage permission step.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play hands the playlist to the service first so the TRACK_INDEX extra, the
            // playlist's current index or 0 without a playlist, refers to this list.
            if(id == R.id.play) {
                if(this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.startPosition = 0;
                    Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getString(R.string.Audio460731_activity_title);
                }
            } else if(id == R.id.pause) {
                if(this.service != null) {
                    this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            } else {
                // Prev and next go through the service only while it plays this playlist;
                // otherwise the selection moves in the local playlist and the rows redraw, and
                // without a playlist an error toast appears.
                if(id == R.id.prev) {
                    if(this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL counts as on.
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 marks a non-row item and goes to the base class; otherwise the id is
        // the row position and the group id selects the action.
        boolean result = true;
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            result = super.onContextItemSelected(item);
        } else {
            boolean listChanged = false;
            int requestCode;
            switch(item.getGroupId()) {
                // Groups 1 to 3 use the group number as request code. Write-settings permission
                // comes first: if it is missing the settings route runs, and onActivityResult
                // later calls requestStoragePermission.
                case 1:
                    if(this.showRingtoneMenu) {
                        requestCode = 1;
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(requestCode, trackIndex);
                        } else {
                            this.requestSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.showNotificationMenu) {
                        requestCode = 2;
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(requestCode, trackIndex);
                        } else {
                            this.requestSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.showAlarmMenu) {
                        requestCode = 3;
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(requestCode, trackIndex);
                        } else {
                            this.requestSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if(this.showShareMenu) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            // Share uses describeTrack for the row and falls back to the app name
                            // inside listening_to when the text is empty.
                            AudioItem selected = this.playlist.getItem(trackIndex);
                            if(selected != null) {
                                String sharedText = this.describeTrack(selected);
                                if(sharedText.length() == 0) {
                                    sharedText = this.getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.themeColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingItem to start the fetch.
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        // Download and play applies only to downloadable items that are not live
                        // streams.
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. PendingIntent matching
                            // ignores extras, so with flags 0 a second download for another track
                            // would otherwise get back the first one's intent with its old track
                            // index.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackName = selected.title;
                            Intent pendingAction = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            pendingAction.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                            pendingAction.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                pendingAction.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            pendingAction.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460731_PlaylistManager.getKeyPrefix());
                            if(trackName != null && !trackName.isEmpty()) {
                                pendingAction.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackName);
                            }

                            // A second PendingIntent for the manager's load intent travels inside
                            // the play action; it uses a separate request code for the same
                            // reason.
                            Intent loadIntent = Audio460731_PlaylistManager.createLoadIntent(this, "Audio460731_playlist.json");
                            pendingAction.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestId, pendingAction, 0);
                            if(pi != null) {
                                // A bound cache service downloads directly with the completion
                                // intent; without a binding the same request goes as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                if(this.cacheService != null) {
                                    this.cacheService.download(selected.uri, false, true, pi);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selected.uri);
                                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pi);
                                    this.startService(serviceIntent);
                                }

                                getEventName();
                                this.getString(R.string.Audio460731_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        // Queue-download follows the same item rules, with AUTOPLAY false when the
                        // request goes by intent.
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.queueDownload(selected.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the choice has no
                    // effect.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if(selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getString(R.string.Audio460731_activity_title);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if(this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.service.startPosition = 0;
                        this.service.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.service.startPosition = 0;
                        this.service.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    if(this.service != null && this.playlist != null) {
                        boolean isCurrent = false;
                        // For the current track the service seeks to 0; in both cases the cache
                        // entry's recorded size is set to 0 when a cache service is bound, and the
                        // rows redraw only if something changed.
                        if(this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            isCurrent = true;
                        }

                        if(isCurrent) {
                            this.service.startPosition = 0;
                            this.service.setAutoPlay(false);
                            this.service.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            }

                            listChanged = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            listChanged = true;
                        }

                        if(listChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if(selected != null) {
                            // Without a binding the cache service is started with a DELETE intent;
                            // with one it deletes directly.
                            if(this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCache(selected.uri);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated and wired, the list is set up, saved state is
        // restored, the launch extras are read, and only then is the playlist loaded or built,
        // because that step uses restoringTrackInfo.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio460731_activity_title);
        // The player controls live in a ViewStub and must be inflated before the button lookups
        // below. With NO_ID the inflated layout keeps its own id.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden, and the button lookups below find
            // nothing and attach no listeners.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppTheme.getThemeId(this);
        }

        // restoringTrackInfo becomes true when the info dialog was open or an info fetch was
        // pending at save time.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file, and a fixed
        // one is built at once from the resource arrays and shown without any broadcast.
        if(!Audio460731_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460731_track_types, R.array.Audio460731_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // Maximum age 0 while track info is being restored, otherwise 86400000 ms (24
                // hours).
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460731/playlist_166";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio460731_track_files, R.array.Audio460731_track_titles, R.array.Audio460731_track_descriptions, R.array.Audio460731_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy the flags are computed only on a fresh start; a recreated
            // activity keeps its restored values and waits for the manager's broadcast, showing
            // progress during an expansion.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460731_track_types, R.array.Audio460731_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio460731_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save no longer
                        // asks for the dialog to be restored.
                        Audio460731.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460731.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and drops the pending
                        // item, so onSaveInstanceState no longer stores it and no fetch restarts
                        // after recreation.
                        if(Audio460731.this.trackInfoTask != null) {
                            Audio460731.this.trackInfoTask.cancel(true);
                            Audio460731.this.trackInfoTask = null;
                            Audio460731.this.pendingItem = null;
                            Audio460731.this.removeDialog(3);
                        }

                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share goes to the action bar with its icon when showShareAction is set and is removed
        // otherwise.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if(shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is wanted; a startProgress requested
        // before this point is replayed now that the item exists.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and references dropped before the base class tears down; the
        // blinker is stopped so it no longer touches the view.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.service = null;
        if(this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set bHandled; everything else goes to the base class.
        int itemId = item.getItemId();
        boolean bHandled = false;
        Intent intent;
        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio460731_activity_title);
                bHandled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the base class.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies its now-playing text, with the no_track text treated
                // as empty, plus the URI for remote items. Otherwise the playlist's current item
                // is described, and with no text at all the app name goes into listening_to.
                if(this.service != null && this.service.isPrepared()) {
                    String trackName = this.service.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackName});
                    }

                    AudioItem currentItem = this.service.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(currentItem);
                }

                String sharedText = shareText;
                if(shareText.length() == 0) {
                    sharedText = this.getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.themeColor)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sharedText);
                this.startActivity(intent);
                bHandled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items set the mode without a toast and leave bHandled false, so the
                // base class also sees them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.service != null) {
                    intent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    this.startService(intent);
                }

                bHandled = true;
                break;
            default:
                break;
        }

        if(!bHandled) {
            bHandled = super.onOptionsItemSelected(item);
        }

        return bHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written on every pause, so any later return finds it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown, and only while showingTrackInfo is set and
        // the view exists. Each section has a heading, a rule and a text view, shown together when
        // the text is non-empty and hidden together otherwise.
        if(id == 2) {
            if(this.showingTrackInfo && this.infoView != null) {
                TextView titleView = (TextView)this.infoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String title;
                    if(this.infoTitle != null && this.infoTitle.length() > 0) {
                        title = this.infoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View headingView = this.infoView.findViewById(R.id.artist_heading);
                View lineView = this.infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.infoView.findViewById(R.id.artist_text);
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.infoView.findViewById(R.id.album_heading);
                lineView = this.infoView.findViewById(R.id.album_line);
                textView = (TextView)this.infoView.findViewById(R.id.album_text);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.infoView.findViewById(R.id.year_heading);
                lineView = this.infoView.findViewById(R.id.year_line);
                textView = (TextView)this.infoView.findViewById(R.id.year_text);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.infoView.findViewById(R.id.shoutcast_heading);
                lineView = this.infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.infoView.findViewById(R.id.description_heading);
                lineView = this.infoView.findViewById(R.id.description_line);
                textView = (TextView)this.infoView.findViewById(R.id.description_text);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; infoScrollY holds the
                        // position captured in onSaveInstanceState, or 0 after a fresh fetch.
                        final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio460731.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Showing dialog 3 starts the fetch for pendingItem. Live streams use StreamInfoTask
            // only when isNewBadHtml accepts the URI and otherwise show empty metadata at once;
            // assets use AssetInfoTask; all other items use RemoteInfoTask. Each task's listener
            // calls showTrackInfo.
            final AudioItem pending = this.pendingItem;
            if(pending != null) {
                if(pending.type.isLiveStream()) {
                    if(this.isNewBadHtml(pending.uri)) {
                        this.pendingItem = pending;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                Audio460731.this.showTrackInfo(pending, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                    } else {
                        this.showTrackInfo(pending, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = pending;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            Audio460731.this.showTrackInfo(pending, metadata);
                        }
                    };
                    if(pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetPath = pending.uri;
                            // Asset paths get the playlist folder as prefix, or
                            // "Audio460731/playlist_166" without a playlist; example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3", and an empty folder
                            // leaves the URI alone.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio460731/playlist_166";
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio460731.this.showTrackInfo(pending, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pending.uri});
                    }
                }
            } else if(this.handler != null) {
                // With no pending item the progress dialog is removed by a post, so the removal
                // happens after the showDialog call that triggered this preparation.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio460731.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus' checked entries are set from the stored modes each time the menu opens;
        // any shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem repeatMenu;
        if(shuffleMenu != null) {
            subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int checkId = R.id.shuffle_mode_off;
                if(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(checkId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch(repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(checkId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones passed by requestStoragePermission. An empty grantResults
     * array, as when the request is interrupted, counts as denied. The pending pair is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status leads to expanding again,
        // SAVED to a reload with the 24-hour maximum age, and any other status to nothing.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460731_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the reads in onCreate, "LastBad7Html" spelling
        // included.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is showing; otherwise the last
        // value is not written.
        if(this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound in one step guarded by the flags, and onStop unbinds both
        // together, so they always come and go as a pair.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered with the local broadcast manager only when its field is
        // null; onStop unregisters them and nulls the fields, so each start registers exactly
        // once.
        if(this.serviceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if(this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The controls are drawn from whatever state exists now; if the service connects later,
        // onServiceConnected draws them again.
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(this.playlistExpandable) {
            boolean busy = Audio460731_PlaylistManager.isSavingOrExpanding(this);
            if(!busy) {
                this.savePlaylist();
            }
        }

        // Cancelling with interruption lets the sync loop stop at its next isCancelled check.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so updateControls and the setters look them up again, and a
        // null seekBar ends the progressUpdater loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            // The decision to update the service is made before this.playlist is replaced, so it
            // compares the service's playlist with the old one. The service is updated only when
            // it exists and either has no playlist or holds this screen's previous one.
            if("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updateService = true;
                if(Audio460731.this.service == null || Audio460731.this.service.getPlaylist() != null && !Audio460731.this.service.getPlaylist().isSamePlaylist(Audio460731.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio460731.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460731.this.getShuffleMode();
                Playlist loaded = Audio460731_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    // Stored modes override those in the file, then the playlist goes to the
                    // service, the list and the indicators, and is saved back through the manager
                    // with those modes.
                    Audio460731.this.playlist = loaded;
                    Audio460731.this.playlist.repeatMode = repeatMode;
                    Audio460731.this.playlist.shuffleMode = shuffleMode;
                    Audio460731.this.syncServicePlaylist(Audio460731.this.playlist);
                    Audio460731.this.refreshPlaylistView();
                    Audio460731.this.updateShuffleIndicator(Audio460731.this.getShuffleMode());
                    Audio460731.this.updateRepeatIndicator(Audio460731.this.getRepeatMode());
                    Audio460731.this.savePlaylist();
                    if(updateService) {
                        Audio460731.this.service.setPlaylist(Audio460731.this.playlist);
                        Audio460731.this.service.startPosition = 0;
                    }

                    Audio460731.this.updateControls();
                    // After a load, a service paused on this playlist gets the blinker stopped, as
                    // in onServiceConnected.
                    if(Audio460731.this.service != null && Audio460731.this.isPlayingPlaylist() && Audio460731.this.service.getState() == AudioService.PlaybackState.Paused && Audio460731.this.blinker != null) {
                        Audio460731.this.blinker.stop();
                    }
                }
            } else if("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is available, the list is rebuilt from the resource
                // arrays.
                Audio460731.this.expandPlaylist();
            } else if("com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = true;
                if(Audio460731.this.service == null || Audio460731.this.service.getPlaylist() != null && !Audio460731.this.service.getPlaylist().isSamePlaylist(Audio460731.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio460731.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460731.this.getShuffleMode();
                Playlist expanded = Audio460731_PlaylistManager.getLoadedPlaylist();
                if(expanded != null) {
                    // The expanded playlist is handled like a loaded one, except that it is not
                    // saved here, since expandPlaylist already asked the manager to save after
                    // expanding, and the busy indicator is stopped at the end.
                    Audio460731.this.playlist = expanded;
                    Audio460731.this.playlist.repeatMode = repeatMode;
                    Audio460731.this.playlist.shuffleMode = shuffleMode;
                    Audio460731.this.syncServicePlaylist(Audio460731.this.playlist);
                    Audio460731.this.refreshPlaylistView();
                    Audio460731.this.updateShuffleIndicator(Audio460731.this.getShuffleMode());
                    Audio460731.this.updateRepeatIndicator(Audio460731.this.getRepeatMode());
                    if(updateService) {
                        Audio460731.this.service.setPlaylist(Audio460731.this.playlist);
                        Audio460731.this.service.startPosition = 0;
                    }
                }

                Audio460731.this.stopProgress();
            } else if(!"com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws for an unknown status name; of the known ones only
                    // ERROR_EXPANDING has an effect, ending the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio460731.this.stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves these controls alone.
            if(Audio460731.this.isPlayingPlaylist()) {
                if("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name that matches no PlaybackState, and also for
                    // a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch(state) {
                        // Preparing shows the new now-playing text and pause button and resets
                        // position to 0; Playing redraws everything from the service; Paused shows
                        // play; Stopped resets to 0:00 and blanks a real title.
                        case Preparing:
                            if(Audio460731.this.service != null) {
                                Audio460731.this.setTrackTitle(Audio460731.this.service.getNowPlayingText());
                            }

                            Audio460731.this.updatePlayPauseButtons(true);
                            Audio460731.this.startBlinking();
                            if(Audio460731.this.seekBar != null) {
                                Audio460731.this.seekBar.setProgress(0);
                            }

                            Audio460731.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio460731.this.updateControls();
                            Audio460731.this.updatePlayPauseButtons(true);
                            Audio460731.this.startBlinking();
                            break;
                        case Paused:
                            Audio460731.this.updatePlayPauseButtons(false);
                            if(Audio460731.this.blinker != null) {
                                Audio460731.this.blinker.stop();
                            }
                            break;
                        case Stopped:
                            if(Audio460731.this.seekBar == null) {
                                Audio460731.this.seekBar = (SeekBar)Audio460731.this.findViewById(R.id.seekbar);
                            }

                            if(Audio460731.this.seekBar != null) {
                                Audio460731.this.seekBar.setProgress(0);
                            }

                            Audio460731.this.setCurrentTime("0:00");
                            Audio460731.this.updatePlayPauseButtons(false);
                            Audio460731.this.startBlinking();
                            if(Audio460731.this.statusText != null && !Audio460731.this.statusText.equals(Audio460731.this.getString(R.string.no_track))) {
                                Audio460731.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the rows redraw so the current-track display follows.
                    RecyclerView.Adapter adapter = Audio460731.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio460731.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                        Audio460731.this.seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        Audio460731.this.setCurrentTime(timeText);
                    }
                } else if("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track; while the service is stopped and
                    // a real title is shown, new text is blanked instead.
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Audio460731.this.service != null && Audio460731.this.service.getState() == AudioService.PlaybackState.Stopped && Audio460731.this.statusText != null && !Audio460731.this.statusText.equals(Audio460731.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio460731.this.getString(R.string.no_track);
                    }

                    Audio460731.this.setTrackTitle(nowPlaying);
                } else if(!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; the broadcast carries no other effect
                    // here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio460731.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Reconciles every playlist item's cache entry off the main thread, stopping early when
     * cancelled. It reads the activity's fields directly, through the activity field set by
     * cacheConnection. It returns whether anything changed, and onPostExecute redraws the rows
     * only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460731 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String track;
                int count;
                if(this.activity.service != null) {
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.service.getPlaylist());
                    // When another playlist is active, the comparison target is AudioItem.empty(),
                    // and isCurrentTrack is in any case acted on only together with isPlaying.
                    AudioItem currentTrack = isPlaying ? this.activity.service.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            track = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if(this.activity.cacheService.hasCacheItem(track)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(track);
                                // A downloaded flag survives only when keeping downloads is
                                // enabled and the file exists; example: downloaded with
                                // keepDownloads false clears the flag even though the file is
                                // there. A DOWNLOADED state without the flag becomes downloaded
                                // again or drops to NONE.
                                if(cacheItem.downloaded) {
                                    if(!(keepDownloads && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemDownloaded(track, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepDownloads && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(track, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // With auto-download on, QUEUED items that may be downloaded are
                                // queued again; PLAYING or STREAMING left on an item that is not
                                // the current track of the active playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(track, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry then takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if(isPlaying && isCurrentTrack) {
                                if(this.activity.service.isPlaying()) {
                                    if(this.activity.service.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(track, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(track, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.service.isPaused()) {
                                    this.activity.cacheService.setItemStatus(track, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; continue skips
                    // entries that already agree, so changed stays false for them.
                    count = this.activity.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            track = audioItem.uri;
                            if(this.activity.cacheService.hasCacheItem(track)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(track);
                                if(cacheItem.downloaded) {
                                    if(keepDownloads && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemDownloaded(track, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepDownloads && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(track, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }

                return Boolean.valueOf(changed);
            } else {
                if(this.activity.playlist != null) {
                    ;
                }

                return Boolean.valueOf(changed);
            }
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if(!this.isCancelled() && changed.booleanValue()) {
                if(this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
