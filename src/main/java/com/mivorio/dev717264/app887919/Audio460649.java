/*
 * Shows a list of audio tracks with play, pause, seek, next, previous, shuffle and repeat
 * controls, while playback runs in a bound AudioService and download state lives in a bound
 * AudioCacheService. The playlist is either built in memory from resource arrays or obtained
 * through the Audio460649_PlaylistManager service, which loads, expands and saves a JSON file and
 * answers with local broadcasts that PlaylistManagerReceiver turns into list and service updates.
 * Player changes come back through AudioServiceReceiver broadcasts and a one-second seek bar
 * poller. Shuffle and repeat choices are stored in shared preferences and pushed to both the
 * activity's and the service's playlist. Row context menus set a track as a phone sound after
 * permission round trips, share text, fetch track info into dialogs and drive cache downloads, and
 * services are bound and receivers registered in onStart and released in onStop.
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
 * Acts as the click listener for the control buttons and as the playlist adapter's row-click and
 * context-menu callback, which is why setupList passes this activity to the adapter three times.
 */
public class Audio460649 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sActive = true;
    private int mBackgroundColor;
    int mAppTheme = -1;
    /**
     * Sound request kept across the rationale dialog, the system permission prompt and the
     * write-settings screen: mPendingType holds the menu group (1 ringtone, 2 notification, 3
     * alarm) and mPendingTrack the playlist index. A value of -1 means nothing is pending, and the
     * permission paths below reset both to -1 once the request ends.
     */
    private int mPendingType = -1;
    private int mPendingTrack = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    private Toast mToast = null;
    private AudioService mAudioService;
    /**
     * Accent color for the controls. applyThemeColors replaces it when a color is passed or a
     * toolbar theme attribute resolves; otherwise it keeps this starting value.
     */
    private int mAccentColor = -536870913;
    /**
     * Color for the shuffle and repeat icons in their off state; applyThemeColors sets it equal to
     * the accent color, or to a secondary color derived from the toolbar theme when one resolves.
     */
    private int mInactiveColor = -536870913;
    private View mTrackInfoView;
    private String mStatusText;
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    private LocalBroadcastManager mBroadcastManager;
    private Audio460649.CacheSyncTask mSyncTask;
    /**
     * mServiceBound is set only when the audio connection reports in, while mBindRequested is set
     * as soon as bindService is called. onStart binds only when both are false and onStop unbinds
     * when either is true, so a bind still in flight is neither repeated nor left bound.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. It decides whether
     * onStop saves the list and onRestart reloads or re-expands it, and it is carried across
     * recreation in instance state.
     */
    private boolean mPlaylistExpandable;
    private boolean mAutoPlayPending;
    private MenuItem mRefreshItem;
    /**
     * True when the refresh indicator was asked to start before the refresh menu item existed;
     * onCreateOptionsMenu reads it, and it survives rotation under the key
     * StartProgressWhenActionReady.
     */
    private boolean mProgressActive;
    /**
     * Keeps the refresh entry in the options menu. It is true for expandable playlists; when
     * false, onCreateOptionsMenu removes the entry and clears mRefreshItem.
     */
    private boolean mNeedRefresh;
    private boolean mRetaining;
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareContextEnabled = true;
    private boolean mShareMenuEnabled = true;
    /**
     * Track info dialog contents live in these fields so onPrepareDialog can fill dialog 2 and
     * onSaveInstanceState can carry them across recreation; mTrackInfoScrollY restores the
     * dialog's scroll offset.
     */
    boolean mShowingTrackInfo;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    int mTrackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * and restored in onCreate, and cleared by showTrackInfo, by cancelling the progress dialog or
     * by a failed asset open.
     */
    AudioItem mPendingItem;
    /**
     * Running background fetch for the track info dialog, held so onDestroy and the progress
     * dialog's cancel listener can cancel it.
     */
    TrackInfoTask mInfoTask;
    /**
     * Compared against a stream uri by isNewBadHtml: when equal, dialog 3 skips the network fetch
     * and shows the info dialog with empty metadata. It is carried across recreation under the key
     * LastBad7Html.
     */
    volatile String mLastBadHtml;
    private boolean mBlinkVisible = false;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private Playlist mPlaylist;
    private PlaylistLoader mPlaylistLoader;
    /**
     * Created while the activity is constructed, so runnables posted from the fetch callbacks run
     * on that thread before they touch dialogs and toasts.
     */
    private final Handler mHandler = new Handler();
    private int mLastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever of onServiceConnected or setupList first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int mAutoPlayIndex = -1;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private static MivorioActivity.AdGate sLicenseHelper = new MivorioActivity.AdGate();
    /**
     * Playback service binding. On connect it syncs the controls, reconciles which playlist object
     * the activity and the service share, runs a pending auto-play and refreshes the shuffle and
     * repeat icons.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is reached through the binder's serviceRef; the null checks
            // that follow cover the case where it yields null.
            Audio460649.this.mAudioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio460649.this.mServiceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect the service state
            // even when no playlist has loaded yet.
            Audio460649.this.updatePlaybackUi();
            // A paused service on this playlist starts the time label blinking, matching the
            // Paused case in AudioServiceReceiver.
            if(Audio460649.this.mAudioService != null && Audio460649.this.isPlayingCurrentPlaylist() && Audio460649.this.mAudioService.getState() == AudioService.PlaybackState.Paused && Audio460649.this.mBlinker != null) {
                Audio460649.this.mBlinker.start();
            }

            // When the service already holds the same playlist, the activity adopts the service's
            // object so both work on one current index and state. When the service holds nothing
            // or an empty list, the activity's playlist is handed over instead. A different
            // non-empty service playlist is left alone. Both hand-over paths reset startPosition
            // to 0 and turn auto-play off.
            if(Audio460649.this.mPlaylist != null && Audio460649.this.mAudioService != null) {
                Playlist p = Audio460649.this.mAudioService.getPlaylist();
                if(p != null && p.size() != 0) {
                    if(Audio460649.this.mPlaylist.isSamePlaylist(p)) {
                        Audio460649.this.mPlaylist = p;
                        Audio460649.this.mAudioService.startPosition = 0;
                        Audio460649.this.mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio460649.this.mRecyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    Audio460649.this.mAudioService.setPlaylist(Audio460649.this.mPlaylist);
                    Audio460649.this.mAudioService.startPosition = 0;
                    Audio460649.this.mAudioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 2 while the service is paused on a
                // different playlist, track 2 starts; paused on this same playlist, nothing is
                // restarted. The index is cleared in both cases so the auto-play runs at most
                // once. The track-0 request below plays without that check.
                if(Audio460649.this.mAutoPlayIndex >= 0) {
                    if(Audio460649.this.mAudioService.isStopped() || (Audio460649.this.mAudioService.isPaused()
                            && !Audio460649.this.mPlaylist.isSamePlaylist(Audio460649.this.mAudioService.getPlaylist()))) {
                        Audio460649.this.playTrack(Audio460649.this.mAutoPlayIndex);
                    }
                    Audio460649.this.mAutoPlayIndex = -1;
                    Audio460649.this.mAutoPlayPending = false;
                } else if(Audio460649.this.mAutoPlayPending) {
                    Audio460649.this.playTrack(0);
                    Audio460649.this.mAutoPlayPending = false;
                }
            }

            // Both getters read the stored preference first, so the icons show the saved choice.
            Audio460649.this.updateShuffleIcon(Audio460649.this.getShuffleMode());
            Audio460649.this.updateRepeatIcon(Audio460649.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; mAudioService is nulled in onDestroy.
            Audio460649.this.mServiceBound = false;
        }
    };
    /**
     * Cache service binding. On connect it switches the service to the shared cache file, merges
     * in and deletes the file named for this activity, then runs CacheSyncTask to reconcile cache
     * records with the playlist; onStop cancels that task.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio460649.this.mCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio460649.this.mCacheBound = true;
            Audio460649.this.mCacheService.switchCache("audio_cache.dat");
            Audio460649.this.mCacheService.mergeAndDelete("Audio460649_cache.dat");
            Audio460649.this.mSyncTask = new CacheSyncTask();
            Audio460649.this.mSyncTask.mOwner = Audio460649.this;
            Audio460649.this.mSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460649.this.mCacheBound = false;
            Audio460649.this.mPlaylistLoader = null;
        }
    };
    /**
     * Toggles the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps the layout
     * space, so the controls do not shift while it blinks.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        // mBlinkVisible starts false, so the first tick hides the label; each later tick flips it,
        // alternating hidden and shown at the BlinkTimer's rate.
        @Override
        public final void run() {
            if(Audio460649.this.mCurrentTimeView != null) {
                Audio460649.this.mCurrentTimeView.setVisibility(Audio460649.this.mBlinkVisible?View.VISIBLE:View.INVISIBLE);
                Audio460649.this.mBlinkVisible = !Audio460649.this.mBlinkVisible;
            }

        }
    });
    /**
     * Seek bar poller: reads the service position, updates the bar and the label, and reposts
     * itself one second later only while the service reports playing, so it stops on its own after
     * a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio460649.this.mAudioService != null && Audio460649.this.mSeekBar != null) {
                int pos = Audio460649.this.mAudioService.getCurrentPosition();
                if(pos != -1) {
                    Audio460649.this.mSeekBar.setProgress(pos);
                    Audio460649.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio460649.this.mSeekBar.setProgress(pos);
                    Audio460649.this.setCurrentTimeText("0:00");
                }

                if(Audio460649.this.mAudioService.isPlaying()) {
                    Audio460649.this.mSeekBar.postDelayed(Audio460649.this.mProgressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Expands the refresh item's action view as a progress indicator. Called from expandPlaylist,
     * from onCreate while the manager is expanding, and from onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if(this.mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.mRefreshItem);
            this.mProgressActive = false;
        } else {
            // Started again once the refresh menu item exists.
            this.mProgressActive = true;
        }

    }

    /**
     * Collapses the action view when the item exists and clears the pending flag either way, so a
     * later onCreateOptionsMenu does not restart it. Called on expansion success or error and in
     * onStop.
     */
    private void stopRefreshIndicator() {
        if(this.mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.mRefreshItem);
        }

        this.mProgressActive = false;
    }

    /**
     * Rebuilds the control strip from the service, looking the seek bar up again on each call
     * because onStop drops it. Without a service, or with another playlist playing, it shows a
     * disabled bar, 0:00 times, the no-track title and no blinking, and redraws the list.
     * Otherwise it sets the bar range, position, times, title and play or pause button, installs
     * the seek listener and starts the poller while playing.
     */
    private void updatePlaybackUi() {
        this.mSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.mSeekBar != null) {
            if(this.mAudioService == null || !this.isPlayingCurrentPlaylist()) {
                this.mSeekBar.setEnabled(false);
                this.mSeekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            this.mSeekBar.setEnabled(true);
            // Before the service has prepared a track there is no duration, so only the progress
            // is reset; the range, times and title keep their earlier values.
            if(this.mAudioService.isPrepared()) {
                this.mSeekBar.setMax(this.mAudioService.getDuration());
                // The title is replaced with the service's now-playing text when the view
                // reference was dropped, nothing was shown yet, or the no-track placeholder is up.
                // playTrack nulls mTitleView for this reason, so a newly started track gets its
                // title here.
                if(this.mTitleView == null || this.mStatusText == null || this.mStatusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.mAudioService.getNowPlayingText());
                }

                int pos = this.mAudioService.getCurrentPosition();
                if(pos != -1) {
                    this.mSeekBar.setProgress(pos);
                    this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.mSeekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                // A duration of -1 shows as 0:00, the same as an unknown position above.
                int duration = this.mAudioService.getDuration();
                this.setTotalTime(duration != -1?TimeFormatter.format(duration):"0:00");
                if(this.mAudioService.isPlaying()) {
                    this.mSeekBar.postDelayed(this.mProgressUpdater, 1000L);
                }
            } else {
                this.mSeekBar.setProgress(0);
            }

            // Reacts only to user drags. The seek goes to the service only when this playlist is
            // the one playing, but the time label follows the thumb whenever a service is bound.
            this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        if(Audio460649.this.mAudioService != null) {
                            if(Audio460649.this.isPlayingCurrentPlaylist()) {
                                Audio460649.this.mAudioService.seekTo(progress);
                            }
                            Audio460649.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            this.updatePlayPauseButtons(this.mAudioService.isPlaying());
        }

    }

    /**
     * Passes the playlist through a static setter before starting the manager's SAVE action, so
     * the service finds it when it handles the intent. It uses the same file name as loadPlaylist
     * and expandPlaylist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.action.SAVE", null, this, Audio460649_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460649_playlist.json");
        Audio460649_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
        this.startService(saveIntent);
    }

    /**
     * Resets the label to VISIBLE after stopping, so a stop during a hidden tick does not leave
     * the time invisible. Does nothing when the label has not been looked up yet.
     */
    private void stopBlinking() {
        if(this.mBlinker != null && this.mCurrentTimeView != null) {
            this.mBlinker.stop();
            this.mCurrentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds a share line from an item's fields. With a title, the extras go in parentheses in the
     * order album, artist, year, joined by a comma and space. Example: title Song, empty album,
     * artist Band, year 1999 gives Song (Band, 1999); with none of them it is just Song. A remote
     * item appends a space and its uri. Without a title the uri stands alone. The text is wrapped
     * in the listening_to format string, with empty text for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if(hasAlbum) {
                        text += album;
                        if(hasArtist) {
                            text += ", " + artist;
                        }

                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasArtist) {
                        text += artist;
                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.action.LOAD", null, this, Audio460649_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460649_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service maps the name to; CacheSyncTask uses it to find records whose file is gone.
     */
    private boolean cacheFileExists(String fileName) {
        return this.mCacheService != null && fileName != null && fileName.length() > 0 && new File(this.mCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Completion callback of the info fetch. It clears the task and pending item at once, then on
     * the handler thread removes progress dialog 3, fills the info fields and shows dialog 2.
     * Example: item title Radio with song title Hits gives Radio, two line separators, then Hits.
     * Metadata that is not the empty instance also yields a status block: online or offline by
     * status != 0, current and unique listeners, peak, maximum and bitrate. Artist, album and year
     * are blanked, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.mInfoTask = null;
        this.mPendingItem = null;
        if(this.mHandler != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460649.this.removeDialog(3);
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String shoutcast = null;
                        String nl = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            Audio460649.this.mTrackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            Audio460649.this.mTrackInfoTitle = item.title;
                        }

                        shoutcast = Audio460649.this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + nl + Audio460649.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + nl + Audio460649.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + nl + Audio460649.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + nl + Audio460649.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                        Audio460649.this.mTrackInfoShoutcast = shoutcast;
                    } else {
                        Audio460649.this.mTrackInfoTitle = item.title;
                        Audio460649.this.mTrackInfoShoutcast = "";
                    }

                    Audio460649.this.mTrackInfoArtist = "";
                    Audio460649.this.mTrackInfoAlbum = "";
                    Audio460649.this.mTrackInfoYear = "";
                    Audio460649.this.mTrackInfoDescription = item.description;
                    Audio460649.this.mTrackInfoScrollY = 0;
                    Audio460649.this.mShowingTrackInfo = true;
                    Audio460649.this.showDialog(2);
                    Audio460649.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL restores the shuffle drawable and tints it with the inactive color. SHUFFLE keeps
     * the current drawable and tints it with the accent color. Any other mode takes the inactive
     * path and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.mInactiveColor;
                    break;
                case SHUFFLE:
                    color = this.mAccentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode in three places: the activity's playlist, reshuffled when shuffle turns on;
     * the service's playlist, reshuffled only when there is no activity playlist or hasSameOrder
     * reports a different order; and the PLAYLIST_MODE preference, which getShuffleMode reads
     * first. The toast appears only for a non-empty message, so menu selections change the mode
     * silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.mPlaylist != null) {
            this.mPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.mPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.mAudioService != null) {
            servicePlaylist = this.mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.mPlaylist == null || !servicePlaylist.hasSameOrder(this.mPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Each mode picks its drawable and ends with a SRC_IN tint: OFF shows plain repeat in the
     * inactive color, ONE_TRACK the repeat-one drawable in the accent color, ALL_TRACKS plain
     * repeat in the accent color, which replaces the primary-color filter set just before. Other
     * modes take the inactive path and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.mInactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.mAccentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.mAccentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same three-way update as setShuffleMode: the service, the activity's playlist and the
     * REPEAT_MODE preference, then the icon and an optional toast. Menu selections pass a null
     * message and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.mAudioService != null) {
            this.mAudioService.setRepeatMode(mode);
        }

        if(this.mPlaylist != null) {
            this.mPlaylist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument;
     * back presses and outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap with VISIBLE and GONE. Pause shows only while this activity's playlist
     * is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if(this.mPlayButton == null) {
            this.mPlayButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.mPlayButton != null) {
            if(showPause) {
                this.mPlayButton.setVisibility(View.GONE);
            } else {
                this.mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.mPauseButton == null) {
            this.mPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.mPauseButton != null) {
            if(showPause) {
                this.mPauseButton.setVisibility(View.VISIBLE);
            } else {
                this.mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from mLastBadHtml. Null always gives false, so a live
     * item without a uri goes straight to the empty-metadata dialog.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.mLastBadHtml);
    }

    /**
     * Storage step before a sound is set. Without the write-storage grant it shows the rationale
     * dialog or the system prompt and returns, leaving the request pending. With the grant the
     * sound is set right away and the pending values are cleared.
     */
    private void requestStorageAndSet(int type, int listIndex) {
        this.mPendingType = type;
        this.mPendingTrack = listIndex;
        // Only without the grant is the rationale or the system request shown.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so it lands in the
                                // matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio460649.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio460649.this.mPendingType);
                                return;
                            default:
                                Audio460649.this.mPendingType = -1;
                                Audio460649.this.mPendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460649.this.mPendingType = -1;
                        Audio460649.this.mPendingTrack = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system prompt appears directly, using the same
            // request-code convention as the dialog path.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu group 3 (alarm) maps to ringtone type 4.
        switch(type) {
            case 1:
                this.setItemAsSound(listIndex, 1);
                break;
            case 2:
                this.setItemAsSound(listIndex, 2);
                break;
            case 3:
                this.setItemAsSound(listIndex, 4);
                break;
            default:
                break;
        }

        // Cleared here only on the granted path; the other paths leave the values to the dialog or
        // permission callbacks.
        this.mPendingType = -1;
        this.mPendingTrack = -1;
    }

    /**
     * One toast is reused, so rapid toggles replace the text instead of queuing toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.mToast != null) {
                this.mToast.setText(message);
                this.mToast.show();
            }
        }
    }

    /**
     * Write-settings step, used when canWriteSettings is false. The positive button opens the
     * system screen that grants this package write access to system settings; onActivityResult
     * then checks again and continues to requestStorageAndSet. Negative or cancel drops the
     * request.
     */
    private void requestWriteSettingsAndSet(int type, int listIndex) {
        this.mPendingType = type;
        this.mPendingTrack = listIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        // Result is handled in onActivityResult with request code 50.
                        Audio460649.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio460649.this.mPendingType = -1;
                        Audio460649.this.mPendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio460649.this.mPendingType = -1;
                Audio460649.this.mPendingTrack = -1;
            }
        });
    }

    /**
     * Looks the view up on first use and keeps it; does nothing if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if(this.mTotalTimeView == null) {
            this.mTotalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.mTotalTimeView != null) {
            this.mTotalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means derive: the accent becomes the text color of the toolbar theme when that
     * attribute resolves. The inactive color starts equal to the accent and, with a toolbar theme,
     * becomes that theme's secondary color for this accent. Play, pause, previous, next, the title
     * and both time labels get the accent; shuffle and repeat get the inactive color, and the icon
     * updaters later retint them by mode.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.mAccentColor = color;
            }
        } else {
            this.mAccentColor = color;
        }

        this.mInactiveColor = this.mAccentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.mInactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.mAccentColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.mAccentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.mAccentColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.mAccentColor);
        }
    }

    /**
     * Same lazy lookup as setTotalTime. The view kept here is also the one the blink timer
     * toggles, so blinking has no effect until a time has been set once.
     */
    private void setCurrentTimeText(String text) {
        if(this.mCurrentTimeView == null) {
            this.mCurrentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.mCurrentTimeView != null) {
            this.mCurrentTimeView.setText(text);
        }

    }

    /**
     * Final step of setting a sound. The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and telephony present when the type is 1
     * (ringtone); each failure shows a long toast and stops. On success SetRingtoneService
     * receives the item, the playlist folder and the type, which is 1, 2 or 4.
     */
    private void setItemAsSound(int listIndex, int type) {
        if(isExternalStorageMounted()) {
            Playlist p = this.mPlaylist;
            if(p != null) {
                AudioItem item = p.isValidIndex(listIndex)?p.getItem(listIndex):null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", p.folder);
                    service.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the text in mStatusText even when no view is found, because updatePlaybackUi, the
     * Stopped handling and onSaveInstanceState compare or save that field.
     */
    private void setTrackTitle(String title) {
        this.mStatusText = title;
        if(this.mTitleView == null) {
            this.mTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.mTitleView != null) {
            this.mTitleView.setText(title);
        }

    }

    /**
     * Makes the position current in the activity's playlist, then needs both the adapter's item at
     * that position and a service, doing nothing more without either. It hands the playlist to the
     * service with startPosition 0 and auto-play off, starts the service's play action with
     * TRACK_INDEX, and then either binds or refreshes the controls. mTitleView is nulled so
     * updatePlaybackUi replaces the title with the new now-playing text.
     */
    private void playTrack(int position) {
        if(this.mPlaylist != null) {
            this.mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.mRecyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(position):null;
        if(item != null && this.mAudioService != null) {
            this.mAudioService.setPlaylist(this.mPlaylist);
            this.mAudioService.startPosition = 0;
            this.mAudioService.setAutoPlay(false);
            Intent intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.mTitleView = null;
            // mBindRequested is set first so onStart does not issue a second bind while this one is
            // still connecting.
            if(!this.mServiceBound) {
                this.mBindRequested = true;
                this.bindService(intent, this.mAudioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; 3 and any other value throw
     * IllegalArgumentException. The shown callers pass only 1, 2 or 4, because the alarm menu
     * group 3 is translated before reaching here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case 4:
                id = R.string.alarm_sound;
        }

        return this.getString(id);
    }

    /**
     * Returns audio_event, the lowercased activity type plus a suffix.
     */
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild from resource arrays. A named playlist shell carrying the current shuffle
     * and repeat modes, the source and the owner class is handed to the manager by a static
     * setter, and the intent names the file, title, description and type arrays plus the JSON file
     * to save to afterwards. The refresh indicator runs until PLAYLIST_EXPANDED, or an ERROR with
     * status ERROR_EXPANDING, reaches PlaylistManagerReceiver, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460649_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460649/playlist_90";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio460649_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460649_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460649_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460649_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460649_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460649_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshIndicator();
    }

    /**
     * Installs the adapter on the first call and afterwards swaps its playlist, restores the saved
     * scroll position, then runs a pending auto-play when both playlist and service exist. An
     * explicit index follows the same rule as onServiceConnected; the track-0 request here also
     * needs a stopped service or a pause on another playlist. Both requests are cleared either
     * way.
     */
    private void setupList() {
        if(this.mRecyclerView != null) {
            if(this.mRecyclerView.getAdapter() == null) {
                this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio460649));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.mRecyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.mPlaylist);
                }
            }

            this.restoreListScroll();
            if(this.mPlaylist != null && this.mAudioService != null) {
                if(this.mAutoPlayIndex >= 0) {
                    boolean isSamePlaylist = this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
                    if(this.mAudioService.isStopped() || this.mAudioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.mAutoPlayIndex);
                    }

                    this.mAutoPlayIndex = -1;
                    this.mAutoPlayPending = false;
                } else if(this.mAutoPlayPending) {
                    boolean isSamePlaylist = this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
                    if(this.mAudioService.isStopped() || this.mAudioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }

                    this.mAutoPlayPending = false;
                }
            }

        }
    }

    /**
     * Gives the service a freshly loaded or expanded playlist while keeping its place. With no
     * service playlist, the new one is simply set. When the service's list does not match the
     * activity's and is a different playlist, the method returns and leaves the service untouched.
     * For the same playlist, the now-playing track is located in the new list, the player state
     * copied, and the list handed over with startPosition 0.
     */
    private void attachPlaylistToService(Playlist playlist) {
        if(this.mAudioService != null && playlist != null) {
            Playlist current = this.mAudioService.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                if(!current.matches(this.mPlaylist)) {
                    if(!current.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Keep the track the service is playing selected in the new playlist.
                    int index = current.getCurrentIndex();
                    // Example: the service list is at index 3 and its item agrees with the
                    // service's current item, so index 3 is reused. If they disagree, the
                    // now-playing item is searched in the new list, first by equality and then by
                    // uri, so a track with uri U at position 5 there gives index 5. If it is not
                    // found the index stays -1 and the new list's current index is left as it was.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.mAudioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.mAudioService.getCurrentItem();
                        if(nowPlaying != null) {
                            index = playlist.indexOf(nowPlaying);
                            if(index == -1) {
                                index = playlist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playerState = this.mAudioService.getState();
            }

            this.mAudioService.setPlaylist(playlist);
            this.mAudioService.startPosition = 0;
        }
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference is checked first. loadRepeatPref returns null only when no preferences object
     * is available, because a missing key defaults to OFF, so the playlist and service fallbacks
     * apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if(mode == null) {
            if(this.mPlaylist != null) {
                mode = this.mPlaylist.repeatMode;
            } else if(this.mAudioService != null) {
                mode = this.mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if(mode == null) {
            if(this.mPlaylist != null) {
                mode = this.mPlaylist.shuffleMode;
            } else if(this.mAudioService != null) {
                mode = this.mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The stored text must be a RepeatMode constant name, as setRepeatMode writes it; Enum.valueOf
     * throws IllegalArgumentException for anything else.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPlayerPrefs();
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    /**
     * Same scheme as loadRepeatPref, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPlayerPrefs();
        return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the player file; saveListState
     * writes the same listIndex key.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(this.mLayoutManager != null) {
                this.mLayoutManager.scrollToPosition(pos);
            }
        }

    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when none
     * is fully visible and the layout manager reports -1, plus the playlist's player state and
     * current index when a playlist exists.
     */
    private void saveListState() {
        if(this.mLayoutManager != null) {
            int pos = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.mPlaylist != null) {
                        editor.putString("playerState", this.mPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate: true only with a service whose playlist is the same as this activity's.
     * Buttons, seeking, broadcasts and UI refresh branch on it, so playback of a different
     * playlist does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.mAudioService != null && this.mPlaylist != null && this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime grant for writing system settings, so the
     * check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE does not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The literal mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Color hook: -1 for the background leaves the control strip as it is, while the accent,
     * including -1 for derive-from-theme, goes to applyThemeColors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if(backgroundColor != -1) {
            this.mBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.mBackgroundColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    /**
     * Sets up views and listeners, restores dialog and menu state, reads the auto-play extra, then
     * obtains the playlist: a load request when the manager is idle and the list is expandable, an
     * in-memory build when it is not expandable, or waiting for the manager's broadcast when it is
     * busy. Colors are applied last, after the controls are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio460649_activity_title);
        // The controls layout is inflated in the stub's place, so the findViewById calls below can
        // find play, pause and the other buttons.
        ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if(inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if(this.mPlayButton == null) {
            this.mPlayButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.mPlayButton != null) {
            this.mPlayButton.setOnClickListener(this);
        }

        if(this.mPauseButton == null) {
            this.mPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.mPauseButton != null) {
            this.mPauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it need not relayout its parent for them.
        this.mRecyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        if(this.mAppTheme == -1) {
            this.mAppTheme = AppTheme.getThemeId(this);
        }

        // oriented marks a recreation with the info dialog up or an info fetch pending; it then
        // selects a maximum age of 0 for the load below.
        boolean oriented = false;
        if(savedInstanceState != null) {
            oriented = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.mShowingTrackInfo = oriented;
            this.mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.mPendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.mPendingItem != null) {
                oriented = true;
            }

            this.mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.mStatusText = savedInstanceState.getString("StatusText");
            if(this.mStatusText != null) {
                this.setTrackTitle(this.mStatusText);
            }

            this.mProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only without saved state, so a rotation does not repeat the auto-play.
        if(intent != null && savedInstanceState == null) {
            this.mAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.mAutoPlayPending = false;
        // Example: manager idle and list expandable, a load with a maximum age of 86400000 ms (24
        // hours) on a plain start, or 0 when recreated with the info dialog shown or a fetch
        // pending. Manager idle and not expandable: the list is built here from the four arrays
        // and shown at once. Manager busy: the coming broadcast delivers the list.
        if(!Audio460649_PlaylistManager.isLoadingOrExpanding(this)) {
            this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460649_track_types, R.array.Audio460649_track_files);
            if(this.mPlaylistExpandable) {
                this.mNeedRefresh = true;
                this.loadPlaylist(!this.mShowingTrackInfo && !oriented?86400000L:0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460649/playlist_90";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio460649_track_files, R.array.Audio460649_track_titles, R.array.Audio460649_track_descriptions, R.array.Audio460649_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.mPlaylist = loaded.build();
                this.setupList();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh start, since saved
            // state already restored them; an expansion in progress shows the refresh indicator.
            if(savedInstanceState == null) {
                this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460649_track_types, R.array.Audio460649_track_files);
                this.mNeedRefresh = this.mPlaylistExpandable;
            }

            if(Audio460649_PlaylistManager.isExpanding(this)) {
                this.startRefreshIndicator();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner into contentAdLayout; reloadAds repeats this.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.mLastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sLicenseHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460649_activity_title);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Return from the write-settings screen under request code 50. If the grant is now present and
     * a request is pending, the storage step runs; if not, the request is dropped. Every code also
     * reaches super afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.mPendingType != -1 && this.mPendingTrack != -1) {
                    this.requestStorageAndSet(this.mPendingType, this.mPendingTrack);
                }
            } else {
                this.mPendingType = -1;
                this.mPendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the player type, binds both services once, registers the three local receivers when
     * not already registered, then refreshes the controls, which show the idle state until the
     * audio connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.mPlayerType = PodcastPreferences.getPlayerType(this);
        if(!this.mServiceBound && !this.mBindRequested) {
            this.mBindRequested = true;
            // PLAYER_TYPE 0 is the same value the play intents in this class carry.
            Intent service = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            this.bindService(service, this.mAudioConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the audio flags, so onStop unbinds both together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.mAudioReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            ifilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            ifilter.addCategory("android.intent.category.DEFAULT");
            this.mAudioReceiver = new AudioServiceReceiver();
            if(this.mAudioReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mAudioReceiver, ifilter);
            }
        }

        if(this.mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.mRingtoneReceiver = new SetRingtoneReceiver();
            if(this.mRingtoneReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mRingtoneReceiver, filter);
            }
        }

        if(this.mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.mPlaylistReceiver = new PlaylistManagerReceiver();
            if(this.mPlaylistReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mPlaylistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached title and
     * seek bar views so they are looked up again, and hides the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.mPlaylistExpandable && !Audio460649_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.mSyncTask != null) {
            this.mSyncTask.cancel(true);
            this.mSyncTask = null;
        }

        // Both flags are checked because a bind that has not connected yet still has to be
        // unbound; mBindRequested stays set until here.
        if(this.mServiceBound || this.mBindRequested) {
            this.unbindService(this.mAudioConnection);
            unbindService(mCacheConnection);
            this.mServiceBound = false;
            this.mBindRequested = false;
        }

        if(this.mAudioReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mAudioReceiver);
            this.mAudioReceiver = null;
        }

        if(this.mRingtoneReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mRingtoneReceiver);
            this.mRingtoneReceiver = null;
        }

        if(this.mPlaylistReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mPlaylistReceiver);
            this.mPlaylistReceiver = null;
        }

        this.mTitleView = null;
        this.mSeekBar = null;
        this.stopRefreshIndicator();
    }

    /**
     * On return from the background, an expandable list is refreshed by the manager's stored
     * status: EXPANDED triggers another expansion, SAVED a load with a 24-hour maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460649_PlaylistManager.readStatus(this);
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

    /**
     * Stores the scroll row and player state whenever the screen leaves the foreground; mRetaining
     * is reset here and set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.mRetaining = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.mRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes under the same keys onCreate reads. The dialog's scroll offset is read from the live
     * view only while the info dialog is showing; otherwise TrackInfoScrollY is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.mPendingItem);
        }

        outState.putString("LastBad7Html", this.mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        if(this.mShowingTrackInfo && this.mTrackInfoView != null) {
            View scroll = this.mTrackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                this.mTrackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", this.mTrackInfoArtist);
        outState.putString("TrackInfoYear", this.mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.mProgressActive);
        outState.putBoolean("NeedRefreshAction", this.mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.mPlaylistExpandable);
        outState.putString("StatusText", this.mStatusText);
    }

    /**
     * Cancels any info fetch, drops the pending item and the service reference, and stops the
     * blinker before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(this.mInfoTask != null) {
            this.mInfoTask.cancel(true);
            this.mInfoTask = null;
        }

        this.mPendingItem = null;
        this.mAudioService = null;
        this.mBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options, pins share as an action icon or removes it, keeps the refresh entry
     * only when mNeedRefresh, and starts the indicator now if it was requested earlier.
     * mRefreshItem is kept so later start and stop calls reach the same item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if(this.mShareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                // Share always sits in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.mNeedRefresh) {
            this.mRefreshItem = menu.findItem(R.id.refresh);
            if(this.mProgressActive) {
                this.startRefreshIndicator();
            }
        } else {
            this.mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Fills dialogs before each show. For dialog 2 (track info), each of the artist, album, year,
     * stream status and description sections is shown with its text when non-empty, or has its
     * heading, divider and text set to GONE. For dialog 3 (progress), it starts the fetch that
     * matches the item kind, or removes the dialog when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        TextView tv;
        View heading;
        View line;
        if(id == 2) {
            if(this.mShowingTrackInfo && this.mTrackInfoView != null) {
                tv = (TextView)this.mTrackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // An empty or null title shows the track_has_no_title string.
                    tv.setText(this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0?this.mTrackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                heading = this.mTrackInfoView.findViewById(R.id.artist_heading);
                line = this.mTrackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.mTrackInfoView.findViewById(R.id.artist_text);
                if(this.mTrackInfoArtist != null && this.mTrackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.mTrackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.mTrackInfoView.findViewById(R.id.album_heading);
                line = this.mTrackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.mTrackInfoView.findViewById(R.id.album_text);
                if(this.mTrackInfoAlbum != null && this.mTrackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.mTrackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.mTrackInfoView.findViewById(R.id.year_heading);
                line = this.mTrackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.mTrackInfoView.findViewById(R.id.year_text);
                if(this.mTrackInfoYear != null && this.mTrackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.mTrackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.mTrackInfoView.findViewById(R.id.shoutcast_text);
                if(this.mTrackInfoShoutcast != null && this.mTrackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.mTrackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                line = this.mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.mTrackInfoView.findViewById(R.id.description_text);
                if(this.mTrackInfoDescription != null && this.mTrackInfoDescription.length() > 0) {
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out its content,
                        // when the content height is known.
                        final ScrollView scroll = (ScrollView)this.mTrackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio460649.this.mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Fetch choice: live streams use StreamInfoTask on the uri unless isNewBadHtml rejects
            // it; asset items open a file descriptor from the app assets for AssetInfoTask;
            // anything else goes to RemoteInfoTask with the uri. Each listener ends in
            // showTrackInfo.
            final AudioItem item = this.mPendingItem;
            if(item != null) {
                TrackInfoTask.Listener listener;
                if(item.type.isLiveStream()) {
                    String html = item.uri;
                    if(!this.isNewBadHtml(html)) {
                        this.showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    this.mPendingItem = item;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final TrackMetadata metadata) {
                            Audio460649.this.showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask infoTask = new StreamInfoTask(listener);
                    this.mInfoTask = infoTask;
                    infoTask.execute(new String[]{html});
                } else {
                    this.mPendingItem = item;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final TrackMetadata metadata) {
                            Audio460649.this.showTrackInfo(item, metadata);
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.mInfoTask = infoTask;

                        try {
                            String path = item.uri;
                            // The asset path is the playlist folder plus the uri; for example
                            // folder Audio460649/playlist_90 and uri a.mp3 give
                            // Audio460649/playlist_90/a.mp3. An empty folder leaves the uri as it
                            // is.
                            String directory = this.mPlaylist != null ? this.mPlaylist.folder : "Audio460649/playlist_90";
                            if(directory != null && !"".equals(directory)) {
                                path = directory + "/" + path;
                            }

                            infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset clears the task and the pending item and shows a
                            // long toast naming the track.
                            e.printStackTrace();
                            this.mInfoTask = null;
                            this.mPendingItem = null;
                            if(this.mHandler != null) {
                                this.mHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio460649.this, String.format(Audio460649.this.getString(R.string.could_not_get_track_info_because, new Object[]{Audio460649.this.getString(R.string.assets_or_file_not_found)}), new Object[]{item.title}), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        this.mInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.mHandler != null) {
                // With no pending item, the progress dialog is removed on the next handler turn.
                this.mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio460649.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Dialog 2 inflates the info layout and keeps it in mTrackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads; OK or cancel clears mShowingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int index) {
                        Audio460649.this.mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460649.this.mShowingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio460649.this.mInfoTask != null) {
                            Audio460649.this.mInfoTask.cancel(true);
                            Audio460649.this.mInfoTask = null;
                            Audio460649.this.mPendingItem = null;
                            Audio460649.this.removeDialog(3);
                        }

                    }
                });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Options handler. Refresh stores the list position and restarts expansion. The repeat entries
     * need a playlist and otherwise fall through to super. Share builds its text from the service
     * when prepared, else from the playlist's current item, else the app name. Stop sends the
     * service its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                buildEventKey();
                this.getString(R.string.Audio460649_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String msg = "";
                // Example: now-playing text Song for a remote item with uri U gives the
                // listening_to text for Song, a space, then U. The no-track placeholder is never
                // shared as a title.
                if(this.mAudioService != null && this.mAudioService.isPrepared()) {
                    String title = this.mAudioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem album = this.mAudioService.getCurrentItem();
                    if(album != null && album.isRemote()) {
                        if(msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + album.uri;
                    }
                } else if(this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    msg = this.formatNowPlaying(this.mPlaylist.getCurrentItem());
                }

                if(msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.mAppTheme)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries change the mode but report unhandled, so
            // super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.mAudioService != null) {
                    this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Control strip clicks. Play hands the playlist to the service and starts its play action at
     * the playlist's current index, or 0 without a playlist. Previous and next go through the
     * service when this playlist is playing; otherwise only the local selection moves and the list
     * redraws. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if(v == null) {
            return;
        }

        int id = v.getId();
        if(id == R.id.play) {
            if(this.mAudioService != null) {
                this.mAudioService.setPlaylist(this.mPlaylist);
                this.mAudioService.startPosition = 0;
                intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                int playlistIndex = this.mPlaylist != null?this.mPlaylist.getCurrentIndex():0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                buildEventKey();
                this.getString(R.string.Audio460649_activity_title);
            }
        } else if(id == R.id.pause) {
            if(this.mAudioService != null) {
                intent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
                this.startService(intent);
            }
        } else if(id == R.id.stop) {
            if(this.mAudioService != null) {
                intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                this.startService(intent);
            }
        } else if(id == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.mAudioService.getPreviousAction(), null, this, this.mAudioService.getClass());
                this.startService(intent);
            } else if(this.mPlaylist != null) {
                this.mPlaylist.previous();
                RecyclerView.Adapter listAdapter = this.mRecyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.mAudioService.getNextAction(), null, this, this.mAudioService.getClass());
                this.startService(intent);
            } else if(this.mPlaylist != null) {
                this.mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = this.mRecyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // getRepeatMode reads the preference first, so the cycle continues from the saved mode
            // even before a playlist exists.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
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

    /**
     * Checks the radio item for the current shuffle and repeat modes each time the menu is
     * prepared; repeat modes other than ONE_TRACK and ALL_TRACKS check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu = null;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            submenu = shuffleItem.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem m = submenu.findItem(id);
                if(m != null) {
                    m.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if(shuffleItem != null) {
            submenu = shuffleItem.getSubMenu();
            if(submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem m = submenu.findItem(id);
                if(m != null) {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups: 1 ringtone, 2 notification, and 3 alarm, which is set as
     * type 4. The pending values are cleared after every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, and that counts as
                // denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from mPendingTrack, since the permission callback carries no
                    // index.
                    this.setItemAsSound(this.mPendingTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.mPendingTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.mPendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.mPendingType = -1;
        this.mPendingTrack = -1;
    }

    /**
     * The item id holds the playlist index and the group id the action, as onCreateItemContextMenu
     * adds them. Groups 1 to 3 set a sound, going first to the write-settings step when that grant
     * is missing; 4 shares; 6 opens track info; 11 to 13 download with play, queue a download, or
     * cancel one; 14 and 15 play; 16 and 17 pause or stop the current track; 18 resets the cached
     * size; 19 deletes the cache. Each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent = null;
            switch(item.getGroupId()) {
                case 1:
                    if(this.mRingtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStorageAndSet(1, position);
                        } else {
                            this.requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.mNotificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStorageAndSet(2, position);
                        } else {
                            this.requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.mAlarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStorageAndSet(3, position);
                        } else {
                            this.requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.mShareContextEnabled) {
                        // Share text for a row comes from formatNowPlaying, with the app name as
                        // fallback, the same rules as the options menu.
                        if(this.mPlaylist != null) {
                            AudioItem album = this.mPlaylist.getItem(position);
                            if(album != null) {
                                String msg = this.formatNowPlaying(album);
                                if(msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.mAppTheme)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", msg);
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
                    if(this.mPlaylist != null) {
                        AudioItem selected = this.mPlaylist.getItem(position);
                        if(selected != null) {
                            // The progress dialog's prepare step reads mPendingItem, so it is set
                            // before showDialog(3).
                            this.mPendingItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.mPlaylist != null) {
                        AudioItem playlistIndex = this.mPlaylist.getItem(position);
                        // Only downloadable items that are not live streams are offered for
                        // download here.
                        if(playlistIndex != null && playlistIndex.isDownloadable() && !playlistIndex.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents that differ only in extras would otherwise
                            // resolve to the same one and keep its earlier extras.
                            int requestCode = IdGenerator.next();
                            Playlist service = this.mPlaylist;
                            String downloadIntent = playlistIndex.title;
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if(service != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", service.id);
                            }

                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460649_PlaylistManager.getActionPrefix());
                            if(downloadIntent != null && !downloadIntent.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", downloadIntent);
                            }

                            Intent loadIntent = Audio460649_PlaylistManager.createLoadIntent(this, "Audio460649_playlist.json");
                            // The play intent carries a second PendingIntent that loads this
                            // screen's playlist file, alongside the playlist id, the manager's
                            // action prefix and the track title.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingPlayIntent != null) {
                                // With a bound cache service the download starts directly with the
                                // play intent; otherwise a DOWNLOAD intent with AUTOPLAY true
                                // carries it to the service.
                                if(this.mCacheService != null) {
                                    this.mCacheService.download(playlistIndex.uri, false, true, pendingPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playlistIndex.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    this.startService(intent);
                                }

                                buildEventKey();
                                this.getString(R.string.Audio460649_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.mPlaylist != null) {
                        AudioItem playlistIndex = this.mPlaylist.getItem(position);
                        if(playlistIndex != null && playlistIndex.isDownloadable() && !playlistIndex.type.isLiveStream()) {
                            // Download without auto-play: a direct queueDownload when the cache
                            // service is bound, else a DOWNLOAD intent with AUTOPLAY false.
                            if(this.mCacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playlistIndex.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.mCacheService.queueDownload(playlistIndex.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if(this.mPlaylist != null && this.mCacheService != null) {
                        AudioItem playlistIndex = this.mPlaylist.getItem(position);
                        if(playlistIndex != null) {
                            this.mCacheService.cancelDownload(playlistIndex.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    buildEventKey();
                    this.getString(R.string.Audio460649_activity_title);
                    break;
                case 16:
                    if(this.mAudioService != null && this.mPlaylist != null) {
                        boolean isSamePlaylist = this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        boolean isCurrent = isSamePlaylist && this.mPlaylist.isCurrentIndex(position);
                        if(isCurrent) {
                            this.mAudioService.startPosition = 0;
                            this.mAudioService.setAutoPlay(false);
                            intent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if(this.mAudioService != null && this.mPlaylist != null) {
                        boolean isSamePlaylist = this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
                        boolean isCurrent = isSamePlaylist && this.mPlaylist.isCurrentIndex(position);
                        if(isCurrent) {
                            this.mAudioService.startPosition = 0;
                            this.mAudioService.setAutoPlay(false);
                            intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    if(this.mAudioService != null && this.mPlaylist != null) {
                        boolean isSamePlaylist = this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
                        // Resets the cached size of the row's uri to 0; for the current playing
                        // track the service first seeks to 0. Without a cache service only that
                        // seek happens, and the list redraws whenever something changed.
                        boolean mustTrimCurrentPlayingTrack = isSamePlaylist && this.mPlaylist.isCurrentIndex(position);
                        boolean changed = false;
                        if(mustTrimCurrentPlayingTrack) {
                            this.mAudioService.startPosition = 0;
                            this.mAudioService.setAutoPlay(false);
                            this.mAudioService.seekTo(0);
                            if(this.mCacheService != null) {
                                this.mCacheService.setItemSize(this.mPlaylist.getUri(position), 0);
                            }

                            changed = true;
                        } else if(this.mCacheService != null) {
                            this.mCacheService.setItemSize(this.mPlaylist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.mPlaylist != null) {
                        AudioItem playlistIndex = this.mPlaylist.getItem(position);
                        if(playlistIndex != null) {
                            // Deletion goes directly to a bound cache service, or through a DELETE
                            // intent otherwise.
                            if(this.mCacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playlistIndex.uri);
                                this.startService(intent);
                            } else {
                                this.mCacheService.deleteCache(playlistIndex.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Negative indexes from the adapter are ignored; others start that track through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        buildEventKey();
        this.getString(R.string.Audio460649_activity_title);
    }

    /**
     * Builds a row's context menu: a header with the track title and an info entry when the item
     * exists, then sound and share entries enabled by the feature flags, the ringtone entry only
     * on devices with telephony. Each entry's group id selects the action and its item id carries
     * the index for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.mPlaylist != null && this.mPlaylist.isValidIndex(index)) {
            AudioItem item = this.mPlaylist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.mRingtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.mNotificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.mAlarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.mShareContextEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread. For
     * each playlist item with a record, a downloaded flag without auto-cache or without its file
     * is cleared, and a DOWNLOADED state without the flag becomes downloaded if the file exists
     * and auto-cache is on, else NONE. With a service, queued items are queued again when
     * auto-download is on, stale PLAYING or STREAMING rows become STOPPED, and the current track
     * gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460649 mOwner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.mOwner.mPlaylist;
            boolean changed = false;
            if(playlist != null && this.mOwner.mCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if(this.mOwner.mAudioService != null) {
                    boolean syncCurrentTrack = this.mOwner.mPlaylist.isSamePlaylist(this.mOwner.mAudioService.getPlaylist());
                    // When this playlist is not the service's, nowPlaying is AudioItem.empty() and
                    // syncCurrentTrack is false, so the current-track steps are skipped for every
                    // row.
                    AudioItem nowPlaying = syncCurrentTrack?this.mOwner.mAudioService.getCurrentItem():AudioItem.empty();
                    int n = this.mOwner.mPlaylist.size();

                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // between items.
                    for(int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.mOwner.mPlaylist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(nowPlaying);
                            if(this.mOwner.mCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.mOwner.mCacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    if(!(autoCache && this.mOwner.cacheFileExists(cacheItem.fileName))) {
                                        this.mOwner.mCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(autoCache && this.mOwner.cacheFileExists(cacheItem.fileName)) {
                                        this.mOwner.mCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.mOwner.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.mOwner.mCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!syncCurrentTrack || !isCurrent)) {
                                    // Example: row 2 marked PLAYING while the service plays row 5
                                    // of this playlist; row 2 becomes STOPPED here, and row 5 is
                                    // set to PLAYING or STREAMING below.
                                    this.mOwner.mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(syncCurrentTrack && isCurrent) {
                                if(this.mOwner.mAudioService.isPlaying()) {
                                    if(this.mOwner.mAudioService.isStreaming()) {
                                        this.mOwner.mCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.mOwner.mCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(this.mOwner.mAudioService.isPaused()) {
                                    this.mOwner.mCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file reconciliation without a service; rows needing no change skip
                    // ahead with continue, so changed is set only for rows actually updated.
                    int n = this.mOwner.mPlaylist.size();

                    for(int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.mOwner.mPlaylist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.mOwner.mCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.mOwner.mCacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    if(autoCache && this.mOwner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.mOwner.mCacheService.setItemDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(autoCache && this.mOwner.cacheFileExists(cacheItem.fileName)) {
                                        this.mOwner.mCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.mOwner.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * The result is the Boolean from doInBackground; the list redraws when something changed,
         * unless the task was cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateViews = (Boolean)result;
            if(!this.isCancelled() && updateViews && this.mOwner.mRecyclerView != null) {
                RecyclerView.Adapter listAdapter = this.mOwner.mRecyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager outcomes. LOADED and EXPANDED install the new playlist with the stored
     * repeat and shuffle modes, pass it to the service and rebuild the list and icons; LOADED also
     * saves it and refreshes the controls, and EXPANDED stops the refresh indicator. NOT_LOADED
     * starts an expansion, so a failed load falls back to the resource arrays. An ERROR with
     * status ERROR_EXPANDING stops the indicator, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean hasAutoPlay;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service's list with
                // the previous activity playlist: true when the service holds none or holds that
                // same playlist.
                hasAutoPlay = Audio460649.this.mAudioService != null && (Audio460649.this.mAudioService.getPlaylist() == null || Audio460649.this.mAudioService.getPlaylist().isSamePlaylist(Audio460649.this.mPlaylist));
                repeatMode = Audio460649.this.getRepeatMode();
                shuffleMode = Audio460649.this.getShuffleMode();
                playlist = Audio460649_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio460649.this.mPlaylist = playlist;
                    Audio460649.this.mPlaylist.repeatMode = repeatMode;
                    Audio460649.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio460649.this.attachPlaylistToService(Audio460649.this.mPlaylist);
                    Audio460649.this.setupList();
                    Audio460649.this.updateShuffleIcon(Audio460649.this.getShuffleMode());
                    Audio460649.this.updateRepeatIcon(Audio460649.this.getRepeatMode());
                    Audio460649.this.savePlaylist();
                    if (hasAutoPlay) {
                        Audio460649.this.mAudioService.setPlaylist(Audio460649.this.mPlaylist);
                        Audio460649.this.mAudioService.startPosition = 0;
                    }

                    Audio460649.this.updatePlaybackUi();
                    if (Audio460649.this.mAudioService != null && Audio460649.this.isPlayingCurrentPlaylist() && Audio460649.this.mAudioService.getState() == AudioService.PlaybackState.Paused && Audio460649.this.mBlinker != null) {
                        Audio460649.this.mBlinker.start();
                    }
                }

                return;
            }

            if ("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio460649.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                hasAutoPlay = Audio460649.this.mAudioService != null && (Audio460649.this.mAudioService.getPlaylist() == null || Audio460649.this.mAudioService.getPlaylist().isSamePlaylist(Audio460649.this.mPlaylist));
                repeatMode = Audio460649.this.getRepeatMode();
                shuffleMode = Audio460649.this.getShuffleMode();
                playlist = Audio460649_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio460649.this.mPlaylist = playlist;
                    Audio460649.this.mPlaylist.repeatMode = repeatMode;
                    Audio460649.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio460649.this.attachPlaylistToService(Audio460649.this.mPlaylist);
                    Audio460649.this.setupList();
                    Audio460649.this.updateShuffleIcon(Audio460649.this.getShuffleMode());
                    Audio460649.this.updateRepeatIcon(Audio460649.this.getRepeatMode());
                    if (hasAutoPlay) {
                        Audio460649.this.mAudioService.setPlaylist(Audio460649.this.mPlaylist);
                        Audio460649.this.mAudioService.startPosition = 0;
                    }
                }

                Audio460649.this.stopRefreshIndicator();
                return;
            }

            // The first test excludes SAVED before ERROR is matched; a STATUS extra must name a
            // PlaylistStatus constant for valueOf.
            if (!"com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460649.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio460649.this.stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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

    /**
     * Player broadcasts are ignored unless this activity's playlist is the service's.
     * STATE_CHANGED updates buttons, time, title and blinking per state and then redraws the list
     * so row states follow; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio460649.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
                // null or unknown text.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio460649.this.mAudioService != null) {
                            Audio460649.this.setTrackTitle(Audio460649.this.mAudioService.getNowPlayingText());
                        }

                        Audio460649.this.updatePlayPauseButtons(true);
                        Audio460649.this.stopBlinking();
                        if(Audio460649.this.mSeekBar != null) {
                            Audio460649.this.mSeekBar.setProgress(0);
                        }

                        Audio460649.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have dropped it; a title
                    // other than the no-track text is blanked, while the placeholder is left as it
                    // is.
                    case Stopped:
                        if(Audio460649.this.mSeekBar == null) {
                            Audio460649.this.mSeekBar = (SeekBar)Audio460649.this.findViewById(R.id.seekbar);
                        }

                        if(Audio460649.this.mSeekBar != null) {
                            Audio460649.this.mSeekBar.setProgress(0);
                        }

                        Audio460649.this.setCurrentTimeText("0:00");
                        Audio460649.this.updatePlayPauseButtons(false);
                        Audio460649.this.stopBlinking();
                        if(Audio460649.this.mStatusText != null && !Audio460649.this.mStatusText.equals(Audio460649.this.getString(R.string.no_track))) {
                            Audio460649.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the one-second poller.
                    case Playing:
                        Audio460649.this.updatePlaybackUi();
                        Audio460649.this.updatePlayPauseButtons(true);
                        Audio460649.this.stopBlinking();
                        break;
                    // Paused leaves the position as it is and starts blinking the time label.
                    case Paused:
                        Audio460649.this.updatePlayPauseButtons(false);
                        if(Audio460649.this.mBlinker != null) {
                            Audio460649.this.mBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio460649.this.mRecyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio460649.this.mSeekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    Audio460649.this.mSeekBar.setProgress(position);
                    Audio460649.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track placeholder; non-empty text arriving
                // while the service is stopped is blanked when a non-null title other than the
                // placeholder is showing.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    if(Audio460649.this.mAudioService != null && Audio460649.this.mAudioService.getState() == AudioService.PlaybackState.Stopped && Audio460649.this.mStatusText != null && !Audio460649.this.mStatusText.equals(Audio460649.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio460649.this.getString(R.string.no_track);
                }

                Audio460649.this.setTrackTitle(text);
            } else if(!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio460649.this.setTrackTitle(message);
                }
            }

        }
    }
}
