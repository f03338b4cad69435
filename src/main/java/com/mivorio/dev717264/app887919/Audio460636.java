/*
 * Shows a fixed playlist of audio tracks in a list and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by the playlist
 * manager service, whose answers arrive as local broadcasts. onStart binds both services and
 * registers receivers, and onStop saves, unbinds and unregisters. The connection callbacks
 * reconcile this screen's playlist with the service's copy and run any pending auto-play. Shuffle
 * and repeat modes persist in shared preferences and are copied onto both playlist objects.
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
 * Receives row taps and row context-menu requests from PlaylistAdapter, which is created with this
 * activity as its listeners, and clicks from the control buttons wired up in onCreate; most
 * visible playback state is read back from the bound service through updatePlaybackControls.
 */
public class Audio460636
    extends MivorioActivity
    implements View.OnClickListener
    , PlaylistAdapter.ContextMenuListener
    , PlaylistAdapter.ItemClickListener
{
    /**
     * Theme id, -1 until onCreate fills it from AppTheme.getThemeId; it is also used to look up
     * the app name for share text when no track label is available.
     */
    int mLayoutTheme = -1;

    private static boolean sReady = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads may be shown for this screen.
     */
    private static AdGate sAdGate = new AdGate();


    /**
     * Last background color applied to the music controls by applyColors; passing -1 there leaves
     * both this field and the background unchanged.
     */
    private int mBackgroundColor;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private TextView mTimeCurrentView;
    private TextView mTimeTotalView;
    private TextView mTrackTitleView;
    private SeekBar mSeekBar;
    private String mStatusText;

    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, -1 when none.
     * Whichever of the service connection or refreshPlaylistView first has both a playlist and the
     * service consumes it and resets it to -1, so the request fires at most once.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the playlist and service are both available; onCreate
     * sets it false and it is cleared after being acted on.
     */
    private boolean mAutoPlayPending;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * This screen's playlist. When the service already holds the same playlist, the connection
     * callback replaces this with the service's object, so both sides share one instance and one
     * current index.
     */
    private Playlist mPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader mPendingSyncTask;

    /**
     * True when the track resources call for expansion by the playlist manager; it selects the
     * load, save and expand paths in onCreate, onRestart and onStop, and is kept across
     * recreation.
     */
    private boolean mPlaylistExpandable;
    
    /**
     * Contents of the track info dialog, filled by showTrackInfo, saved in onSaveInstanceState and
     * read by onPrepareDialog; a null or empty field hides that section of the dialog.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoDescription;
    String mTrackInfoShoutcast;

    /**
     * Playlist position and PERMISSION_ASSIGN_* type of a ringtone request waiting on a permission
     * answer, -1 when none. They carry the request across the settings screen and the permission
     * prompt, and the accept, decline and cancel paths reset both to -1.
     */
    private int mPendingItemIndex = -1;
    private int mPendingPermissionType = -1;
    /**
     * Metadata fetch started by onPrepareDialog for dialog 3; cancelled from the progress dialog's
     * cancel listener and in onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask mInfoTask;

    /**
     * Cache service reference and bound flag, set in mCacheConnection; several context-menu
     * actions fall back to starting the service with an intent when the reference is null.
     */
    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    /**
     * Local broadcast receivers registered in onStart and unregistered and nulled in onStop; the
     * null checks in onStart keep a second call from registering them twice.
     */
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;

    /**
     * Background cache reconciliation started each time the cache service connects; cancelled in
     * onStop.
     */
    private CacheSyncTask mCacheTask;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast mToast = null;

    /**
     * Colors for active and inactive control icons and text; these defaults hold until
     * applyThemeColors replaces them from the theme or a given text color.
     */
    private int mActiveColor = 0xDFFFFFFF;
    private int mInactiveColor = 0xDFFFFFFF;

    /**
     * mServiceBound turns true only in onServiceConnected. mBindRequested is set before
     * bindService so that onStart and playTrack do not bind again while a connection is pending;
     * onStop clears both after unbinding.
     */
    private AudioService mAudioService;
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share entries; each is checked both when
     * building the context menu and again when handling the choice.
     */
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = true;
    /**
     * Decides whether the share action is pinned to the action bar or removed from the options
     * menu.
     */
    private boolean mShareActionEnabled = true;

    /**
     * Current phase of the blinking current-time label; flipped on every tick of mBlinker.
     */
    private boolean mBlinkVisible = false;

    /**
     * Created on the main thread together with the activity, so runnables posted to it from task
     * callbacks run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * mRefreshItem is the refresh menu item, null before the menu exists or when it was removed.
     * If progress is asked for before the menu exists, mProgressShowing records the request and
     * onCreateOptionsMenu starts it once the item is found.
     */
    private MenuItem mRefreshItem;
    private boolean mProgressShowing;

    /**
     * Whether the refresh menu item is kept in the options menu; saved across recreation.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while a non-configuration instance is being retained; reset to false on each pause.
     */
    private boolean mRetainingInstance;

    /**
     * Connection to AudioService. Once bound it shows the service's state, adopts or hands over
     * the playlist and runs any pending auto-play.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder;
            binder = (ServiceBinder) service;

            // The binder holds a reference whose get may return null, so every use below checks
            // mAudioService first.
            mAudioService = (AudioService) binder.serviceRef.get();
            mServiceBound = true;
            // Controls are refreshed first so the seek bar, title and buttons match whatever the
            // service is already doing.
            updatePlaybackControls();

            // A paused track from this playlist is shown by blinking the current time, as in the
            // Paused broadcast case.
            if (mAudioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = mAudioService.getState();

                if (state == AudioService.PlaybackState.Paused)
                {
                    if (mBlinker != null) mBlinker.start();
                }
            }

            if (mPlaylist != null && mAudioService != null)
            {
                Playlist existing = mAudioService.getPlaylist();

                if (existing == null || existing.size() == 0)
                {
                    // Service has no playlist assigned, so apply ours
                    mAudioService.setPlaylist(mPlaylist);
                    // Start position 0 and auto-play off, so handing the playlist over does not
                    // start playback by itself.
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                }
                else if (mPlaylist.isSamePlaylist(existing))
                {
                    // Same playlist - adopt the service's copy
                    mPlaylist = existing;
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);

                    PlaylistAdapter pa;
                    // The adapter is pointed at the adopted object so the rows show the service's
                    // current index and order.
                    pa = (PlaylistAdapter) mRecyclerView.getAdapter();

                    if (pa != null)
                    {
                        pa.setPlaylist(existing);
                    }
                }

                // A requested track plays only when the service is stopped, or paused on some
                // other playlist; if it is playing, or paused on this playlist, the request is
                // dropped. Example: launched with AutoPlayTrack 2 while the service is stopped
                // plays index 2, while anything playing leaves it untouched. The request is
                // cleared either way.
                if (mAutoPlayTrack >= 0)
                {
                    if (mAudioService.isStopped() || (mAudioService.isPaused()
                            && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist())))
                    {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending)
                {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            // The icons reflect the stored modes, which take precedence over the playlist's own
            // fields in currentShuffleMode and currentRepeatMode.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; mAudioService keeps its old value until onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound it prepares the cache and starts a CacheSyncTask
     * that brings cache entries in line with files on disk and with the player.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder;

            binder = (ServiceBinder) service;
            mCacheService = (AudioCacheService) binder.serviceRef.get();
            mCacheBound = true;

            // Both cache calls run before the sync task starts, so the task reads entries from the
            // cache the service has just been switched to.
            mCacheService.switchCache("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio460636_cache.dat");
            // The task reads this activity's fields from its background thread, so activity must
            // be set before execute.
            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Audio460636.this;
            mCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            mCacheBound = false;
            mPendingSyncTask = null;
        }
    };

    /**
     * Ticks come from BlinkTimer; start is called when playback of this playlist is paused, and
     * stop by resetTimeBlink and onDestroy.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (mTimeCurrentView != null)
            {
                // Each tick flips the visibility, so one full on-off cycle of the label takes two
                // ticks.
                mTimeCurrentView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Polls the service for the play position once a second. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop; updatePlaybackControls starts it
     * again, including from the Playing broadcast.
     */
    private Runnable mProgressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (mAudioService == null)
                return;

            // Local copy because onStop sets mSeekBar to null; the rest of the run keeps using the
            // view it started with.
            SeekBar seekbar = mSeekBar;

            if (seekbar != null)
            {
                String pos;

                int position = mAudioService.getCurrentPosition();
                // A position of -1 means the service has none, and the label then shows 0:00
                // instead of a formatted time.
                if (position != -1)
                {
                    seekbar.setProgress(position);
                    pos = TimeFormatter.format(position);
                }
                else
                {
                    seekbar.setProgress(position);
                    pos = "0:00";
                }

                setCurrentTimeText(pos);
                
                if (mAudioService.isPlaying())
                {
                    seekbar.postDelayed(mProgressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view to show work in progress. Without a menu item yet
     * only mProgressShowing is set, and onCreateOptionsMenu calls back here once the item exists;
     * after a successful expansion the flag is cleared.
     */
    private void startRefreshProgress()
    {
        if (mRefreshItem != null)
        {
            MenuItemCompat.expandActionView(mRefreshItem);
            mProgressShowing = false;
        }
        else
        {
            mProgressShowing = true;
        }
    }

    /**
     * Collapses the refresh item's action view if there is one and clears the pending flag, so a
     * menu created later does not start progress either.
     */
    private void stopRefreshProgress()
    {
        if (mRefreshItem != null)
        {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mProgressShowing = false;
    }

    /**
     * The Playlist object goes to the manager through the static setCurrentPlaylist rather than
     * the intent, so it is set before the SAVE request is started; the extra names the file to
     * write.
     */
    private void savePlaylist()
    {
        Intent save;

        save = new Intent("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.action.SAVE", null, this, Audio460636_PlaylistManager.class);
        save.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460636_playlist.json");
        Audio460636_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(save);
    }

    /**
     * Called when a metadata fetch finishes, possibly off the main thread. The task and pending
     * item are cleared at once so a new fetch can start, and the dialog work is posted to
     * mHandler, where the spinner dialog 3 is removed and the info dialog 2 shown with title,
     * listener summary and description.
     */
    void showTrackInfo(final AudioItem af, final TrackMetadata info)
    {
        // Finished with metadata query
        mInfoTask = null;
        mPendingItem = null;

        if (mHandler != null)
            mHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed rather than dismissed, so the next request creates a
                    // fresh progress dialog.
                    removeDialog(3);
                    String summary;

                    // TrackMetadata.empty() is compared by reference; a result that is that object
                    // takes the title-only branch.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        // Example: item title Morning Mix with song title Blue gives Morning Mix,
                        // two line separators, then Blue; an empty song title leaves just Morning
                        // Mix.
                        String nl = System.getProperty("line.separator");
                        StringBuilder sb;

                        // Track title plus any summary from the metadata
                        if (info.getSongTitle().length() > 0)
                            mTrackInfoTitle = af.title + nl + nl + info.getSongTitle();
                        else
                            mTrackInfoTitle = af.title;

                        // The summary has five lines: online or offline from status, then current
                        // and unique listeners, peak, maximum and bitrate, each formatted by its
                        // string resource.
                        sb = new StringBuilder();

                        // Make shoutcast listener information
                        if (info.status != 0)
                            sb.append(getString(R.string.metadata_status_online));
                        else
                            sb.append(getString(R.string.metadata_status_offline));

                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));

                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));

                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        summary = sb.toString();
                    }
                    else
                    {
                        // Track title only
                        mTrackInfoTitle = af.title;
                        summary = "";
                    }

                    mTrackInfoShoutcast = summary;

                    // Artist, album and year are always emptied here, so their dialog sections
                    // stay hidden; only title, summary and description can show.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = af.description;

                    // New info starts scrolled to the top; onPrepareDialog applies this offset
                    // after layout.
                    mTrackInfoScrollY = 0;
                    // The flag is saved in onSaveInstanceState, so the info survives recreation,
                    // and cleared when the dialog is closed.
                    mShowingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(af.uri);
                }
            });
    }

    /**
     * True only when the service reference is set, this screen has a playlist and the service
     * holds the same one by isSamePlaylist. Controls, broadcasts and seeking are ignored
     * otherwise, so playback started from another screen does not drive this one's UI.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (mAudioService != null)
            && (mPlaylist != null)
            && (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAge in milliseconds as
     * the limit on its age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAge)
    {
        Intent load;

        load = new Intent("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.action.LOAD", null, this, Audio460636_PlaylistManager.class);
        load.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460636_playlist.json");
        load.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(load);
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index is ignored; any other index goes to playTrack.
        if (index < 0)
            return;

        playTrack(index);

        getLogEventName();
        getString(R.string.Audio460636_activity_title);
    }

    /**
     * Shows a status or track title under the controls and keeps it in mStatusText, which is saved
     * across recreation and compared against no_track elsewhere. The view is looked up lazily
     * because playTrack and onStop drop the cached reference.
     */
    private void playTrackTitle(String title)
    {
        mStatusText = title;

        if (mTrackTitleView == null)
        {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (mTrackTitleView != null)
        {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * Builds share text for one item: the title followed by whichever of artist, album and year
     * are non-empty, bracketed and comma-separated. Example: title Song, artist Band, no album,
     * year 1999 gives Song (Band, 1999); with none of the three it is just Song. Remote items get
     * a space and their URI appended, an untitled item uses its URI alone, and a null item yields
     * an empty title. The result is the listening_to string with that title inserted.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String m_title = item.title;

            if (m_title != null && m_title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean has_artist = (artist != null) && (artist.length() > 0);
                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_year = (year != null) && (year.length() > 0);

                if (has_artist || has_album || has_year)
                {
                    title = m_title + " (";

                    if (has_artist)
                    {
                        title += artist;

                        if (has_album)
                        {
                            title += ", " + album;
                        }

                        if (has_year)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (has_album)
                    {
                        title += album;

                        if (has_year)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (has_year)
                    {
                        title += year;
                    }

                    title += ")";
                }
                else
                {
                    title = m_title;
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            }
            else
            {
                m_title = item.uri;

                if (m_title != null && m_title.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void setCurrentTimeText(String time)
    {
        // The view is looked up lazily, since the layout may not have been searched yet when the
        // first time arrives.
        if (mTimeCurrentView == null)
        {
            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (mTimeCurrentView != null)
        {
            mTimeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (mTimeTotalView == null)
        {
            mTimeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (mTimeTotalView != null)
        {
            mTimeTotalView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor to index, then, if the adapter has an item there and the service
     * is known, hands the whole playlist to the service and sends its play action with that index.
     * Without a service or item only the cursor moves.
     */
    private void playTrack(int index)
    {
        AudioItem item = null;

        if (mPlaylist != null)
        {
            mPlaylist.setCurrentIndex(index);
        }

        // mRecyclerView is set in onCreate, so this relies on onCreate having run.
        PlaylistAdapter pa = (PlaylistAdapter) mRecyclerView.getAdapter();

        if (pa != null)
        {
            item = (AudioItem) pa.getItem(index);
        }

        if (item != null && mAudioService != null)
        {
            Intent play;

            mAudioService.setPlaylist(mPlaylist);
            // Start position 0 and auto-play off, so the explicit play intent decides which track
            // plays.
            mAudioService.startPosition = 0;
            mAudioService.setAutoPlay(false);

            play = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            play.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            // startService keeps the service running after this screen unbinds in onStop.
            startService(play);

            // Look the title view up again on the next update
            mTrackTitleView = null;

            // If the connection has not come up yet, bind with the play intent and let
            // onServiceConnected refresh the controls; otherwise refresh them now.
            if (!mServiceBound)
            {
                mBindRequested = true;
                bindService(play, mAudioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Builds an empty playlist shell with this screen's name, current modes and owner class,
     * publishes it through setCurrentPlaylist before the request, then asks the manager to fill it
     * from the four track resource arrays and save it to the playlist file. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460636_PlaylistManager.class);
        Playlist playlist;

        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);

        b.name = "Audio460636/playlist_78";
        b.source = Playlist.PlaylistSource.AUTOMATIC;

        b.shuffleMode = currentShuffleMode();
        b.repeatMode = currentRepeatMode();
        b.ownerClassName = getClass().getName();

        playlist = b.build();
        Audio460636_PlaylistManager.setCurrentPlaylist(playlist);

        expand.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460636_track_files);
        expand.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460636_track_titles);
        expand.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460636_track_descriptions);
        expand.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460636_track_types);
        expand.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460636_playlist.json");
        expand.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        startRefreshProgress();
    }

    /**
     * Mode preferences live in a named file that any code using the same name shares, separate
     * from the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf requires the stored text to be an exact
     * RepeatMode constant name, as written by setRepeatMode; anything else throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;

        if (prefs != null)
        {
            String value;

            value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
     * when readRepeatModePref returns null, which happens only without a preferences object, since
     * a missing key already yields OFF.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode result = readRepeatModePref();

        if (result == null)
        {
            if (mPlaylist != null)
            {
                result = mPlaylist.repeatMode;
            }
            else if (mAudioService != null)
            {
                result = mAudioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same pattern as readRepeatModePref for PLAYLIST_MODE, defaulting to SEQUENTIAL;
     * setShuffleMode writes the constant name it reads back.
     */
    private Playlist.ShuffleMode readShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;

        if (prefs != null)
        {
            String value;

            value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(value);
        }

        return result;
    }

    /**
     * Falls back to the playlist, the service, then SEQUENTIAL only when no preference could be
     * read.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = readShuffleModePref();

        if (result == null)
        {
            if (mPlaylist != null)
            {
                result = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null)
            {
                result = mAudioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls to the listIndex stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as on an empty list.
     * With a playlist it also stores the player state name and current index; commit writes
     * synchronously before returning.
     */
    private void saveListPosition()
    {
        if (mLayoutManager != null)
        {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (mPlaylist != null)
                    {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, or gives the
     * existing one the current playlist, then restores the scroll position and handles auto-play.
     * Example: AutoPlayTrack 4 with the service stopped plays index 4, while with the service
     * paused on this playlist nothing plays; the track request is cleared whenever the service and
     * playlist are both present.
     */
    private void refreshPlaylistView()
    {
        if (mRecyclerView == null)
            return;

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

        if (adapter == null)
        {
            PlaylistAdapter pa;

            pa = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio460636);
            mRecyclerView.setAdapter(pa);
        }
        else
        {
            PlaylistAdapter pa;
            pa = (PlaylistAdapter) adapter;
            if (pa != null)
            {
                pa.setPlaylist(mPlaylist);
            }
        }

        // Restore old list scroll position
        restoreListPosition();

        // Deal with auto-play requests
        if (mPlaylist != null && mAudioService != null)
        {
            boolean isSame = false;

            if (mAutoPlayTrack >= 0)
            {
                Playlist playlist = mAudioService.getPlaylist();

                isSame = mPlaylist.isSamePlaylist(playlist);

                if (mAudioService.isStopped())
                {
                    playTrack(mAutoPlayTrack);
                }
                else if (mAudioService.isPaused() && !isSame)
                {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            }
            else if (mAutoPlayPending)
            {
                Playlist playlist = mAudioService.getPlaylist();

                isSame = mPlaylist.isSamePlaylist(playlist);

                if (mAudioService.isStopped())
                {
                    playTrack(0);
                }
                else if (mAudioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            // Reached only from the two auto-play branches; with no request the method has already
            // returned.
            mAutoPlayPending = false;
        }
    }

    /**
     * Shows the repeat mode on the indicator: the repeat-one drawable for ONE_TRACK and the plain
     * repeat drawable otherwise, with the active color for ALL_TRACKS and ONE_TRACK and the
     * inactive color for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView v;

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            int color;

            switch (mode)
            {
            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = mActiveColor;
                break;
            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mActiveColor;
                break;
            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mInactiveColor;
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE only switches to the
     * active color and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton v;

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            int color;

            switch (mode)
            {
            case SEQUENTIAL:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mInactiveColor;
                break;
            case SHUFFLE:
                color = mActiveColor;
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                v.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's copy, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows message if one is given. The
     * options menu passes null, so only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Keep playlist object in sync
        if (mPlaylist != null)
        {
            mPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;

        if (mAudioService != null)
        {
            playlist = mAudioService.getPlaylist();
        }

        // Keep service playlist object in sync
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // A second shuffle is skipped when hasSameOrder reports the service copy in the same
            // order as this screen's playlist, as can happen when both references are one object
            // adopted on connection.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (mPlaylist == null || !playlist.hasSameOrder(mPlaylist))
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Store the new mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reports false only when TelephonyManager says PHONE_TYPE_NONE; without that service it
     * assumes telephony. Ringtone entries and ringtone assignment depend on this.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony;
        boolean result = true;

        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null)
        {
            int type = telephony.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state; read-only and other
     * states fail.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the cache service is bound, path is non-empty and a file exists at the path the
     * service resolves for it.
     */
    private boolean cacheFileExists(String path)
    {
        return mCacheService != null && path != null && path.length() > 0
            && new File(mCacheService.getItemPath(path)).exists();
    }

    /**
     * Each entry's item id is the playlist position and its group id the action, which
     * onContextItemSelected decodes. A missing playlist or out-of-range position leaves the menu
     * empty; the track info entry needs a real item, and the ringtone entry a device with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (mPlaylist == null)
            return;

        if (!mPlaylist.isValidIndex(position))
            return;

        item = mPlaylist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(GROUP_GO_TO_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (mRingtoneMenuEnabled && hasTelephony())
        {
            menu.add(GROUP_SET_RINGTONE, position, 0,  R.string.audio_context_menu_ringtone);
        }

        if (mNotificationMenuEnabled)
        {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (mAlarmMenuEnabled)
        {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (mShareMenuEnabled)
        {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Return a string representation of the type of ringtone with the given
     * ID, or throw an IllegalArgumentException if it's not a valid type.
     *
     * @param id ID to convert to type name
     * @return string representation of ID
     */
    private String getRingtoneTypeLabel(int id)
    {
        int resid;

        switch (id)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            resid = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resid = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resid = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + id);
        }

        return getString(resid);
    }

    /**
     * Validates in order: storage mounted, playlist present, a valid non-null item, not a live
     * stream, and for TYPE_RINGTONE a device with telephony; the first failure shows a long toast
     * and returns. Otherwise the item, playlist folder and type go to SetRingtoneService.
     * getRingtoneTypeLabel throws for any type other than the three RingtoneManager types the
     * callers pass.
     */
    private void setTrackAsRingtone(int position, int ringtoneType)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (mPlaylist.isValidIndex(position))
        {
            item = mPlaylist.getItem(position);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }


        Intent assign = new Intent(this, SetRingtoneService.class);

        assign.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        assign.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
        assign.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(assign);
    }

    /**
     * Before Android M write-settings access is granted at install, so only M and later need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the request, explains it, and on OK opens the system write-settings screen for
     * this package with request code 50. onActivityResult picks up the answer and continues with
     * requestStoragePermission; the negative button and cancel drop the request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        mPendingPermissionType = type;
        mPendingItemIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request)
            , new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingPermissionType = -1;
                        mPendingItemIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    mPendingPermissionType = -1;
                    mPendingItemIndex = -1;
                }
            });
    }

    /**
     * The type is one of the PERMISSION_ASSIGN_* values. It is also used as the permission request
     * code, which lets onRequestPermissionsResult map the answer back to the action. When
     * permission is already held, the action runs at once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int index)
    {
        mPendingPermissionType = type;
        mPendingItemIndex = index;
        String permission;
        int perm;

        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        perm = ContextCompat.checkSelfPermission(this, permission);

        // Already granted: the assignment runs now and the pending values are cleared, since no
        // permission answer will follow.
        if (perm == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
            case PERMISSION_ASSIGN_RINGTONE:
                setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_ASSIGN_NOTIFICATION:
                setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ASSIGN_ALARM:
                setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            mPendingPermissionType = -1;
            mPendingItemIndex = -1;

            return;
        }

        // When the system says an explanation is due, the dialog comes first and OK then requests
        // the permission with the pending type as request code; otherwise the system prompt is
        // shown directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    String permission;

                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                        ActivityCompat.requestPermissions(Audio460636.this, new String[] { permission }, mPendingPermissionType);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingPermissionType = -1;
                        mPendingItemIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    mPendingPermissionType = -1;
                    mPendingItemIndex = -1;
                }
            });
        }
        else
        {
            String[] permissions = new String[] { permission };

            ActivityCompat.requestPermissions(this, permissions, type);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position set by
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass; handled
     * groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        AudioItem item;

        if (itemId == -1)
        {
            return super.onContextItemSelected(menuitem);
        }

        int groupId = menuitem.getGroupId();

        switch (groupId)
        {
        // Records the item and shows the progress dialog; onPrepareDialog for dialog 3 then starts
        // the metadata fetch.
        case GROUP_GO_TO_TRACK_INFO:
            if (mPlaylist != null)
            {
                item = mPlaylist.getItem(itemId);

                if (item != null)
                {
                    mPendingItem = item;
                    showDialog(3);
                }
            }
            break;

        // Each assignment passes up to two gates in order, write-settings access and then storage
        // permission, either of which may prompt the user before setTrackAsRingtone runs.
        case GROUP_SET_RINGTONE:
            if (mRingtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(PERMISSION_ASSIGN_RINGTONE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_ASSIGN_RINGTONE, itemId);
                }
            }
            break;

        case GROUP_SET_NOTIFICATION_SOUND:
            if (mNotificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(PERMISSION_ASSIGN_NOTIFICATION, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_ASSIGN_NOTIFICATION, itemId);
                }
            }
            break;

        case GROUP_SET_ALARM_SOUND:
            if (mAlarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(PERMISSION_ASSIGN_ALARM, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_ASSIGN_ALARM, itemId);
                }
            }
            break;

        // Shares the item's label as plain text, using the app name when the label is empty;
        // without a playlist or item a toast is shown and nothing is started.
        case GROUP_SHARE:
            if (mShareMenuEnabled)
            {
                Intent share = null;

                if (mPlaylist != null)
                {
                    item = mPlaylist.getItem(itemId);

                    if (item != null)
                    {
                        String label = buildTrackLabel(item);

                        if (label.length() == 0)
                        {
                            label = getString(R.string.listening_to, AppTheme.getAppName(this, mLayoutTheme));
                        }

                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");

                        share.putExtra(Intent.EXTRA_TEXT, label);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (share != null)
                {
                    startActivity(share);
                }
            }
            break;

        // Only downloadable, non-live items. A play intent for AudioService is wrapped in a
        // PendingIntent and handed with the URI to the cache service, directly when bound or in a
        // DOWNLOAD intent with auto-play otherwise. The play intent also carries a PendingIntent
        // that loads this screen's saved playlist file.
        case GROUP_SAVE_FOR_LATER_AND_PLAY:
            if (mPlaylist != null)
            {
                item = mPlaylist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    int playRequestCode;
                    PendingIntent audioServicePlayIntent;
                    Playlist playlist;
                    String title;

                    // Each PendingIntent gets a fresh request code from IdGenerator, so it is not
                    // merged with an earlier one built from an intent that differs only in its
                    // extras.
                    playRequestCode = IdGenerator.next();

                    playlist = mPlaylist;

                    title = item.title;

                    Intent play = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                    play.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                    // Player type 0, the same value sent in onStart and by the play button.
                    play.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                    if (playlist != null)
                    {
                        play.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                    }

                    play.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460636_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                    {
                        play.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                    }

                    // Lets the service reload this playlist when it starts playing
                    Intent load = Audio460636_PlaylistManager.createLoadIntent(this, "Audio460636_playlist.json");
                    play.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

                    audioServicePlayIntent = PendingIntent.getService(this, playRequestCode, play, 0);

                    if (audioServicePlayIntent != null)
                    {
                        if (mCacheService != null)
                        {
                            mCacheService.download(item.uri, false, true, audioServicePlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", audioServicePlayIntent);
                            startService(downloadIntent);
                        }

                        getLogEventName();
                        getString(R.string.Audio460636_activity_title);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues a download without playing; when the cache service is not bound the DOWNLOAD
        // intent says AUTOPLAY false.
        case GROUP_QUEUE_DOWNLOAD:
            if (mPlaylist != null)
            {
                item = mPlaylist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    if (mCacheService == null)
                    {
                        Intent action = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        action.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                        action.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        startService(action);
                    }
                    else
                    {
                        mCacheService.queueDownload(item.uri);
                    }
                }
            }
            break;

        case GROUP_REMOVE_FROM_CACHE:
            // Needs both a playlist and a bound cache service; otherwise nothing happens.
            if (mPlaylist != null && mCacheService != null)
            {
                AudioItem cf = mPlaylist.getItem(itemId);

                if (cf != null)
                {
                    mCacheService.cancelDownload(cf.uri);
                }
            }
            break;

        case GROUP_PLAY:
        case GROUP_RESUME:
            playTrack(itemId);

            getLogEventName();
            getString(R.string.Audio460636_activity_title);
            break;

        case GROUP_PAUSE:
            // Pause, and stop below, act only on the service's current track and only while it
            // plays this playlist, so choosing them on any other row does nothing.
            if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId))
            {
                mAudioService.startPosition = 0;
                mAudioService.setAutoPlay(false);

                startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
            }
            break;

        case GROUP_STOP:
            if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId))
            {
                mAudioService.startPosition = 0;
                mAudioService.setAutoPlay(false);

                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
            break;

        // For the service's current track of this playlist it also seeks to 0; in both branches
        // the cache entry's size is set to 0 when the cache service is bound. The rows redraw
        // whenever either branch ran.
        case GROUP_MARK_AS_UNPLAYED:
            if (mAudioService != null && mPlaylist != null)
            {
                boolean changed = false;

                if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId))
                {
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                    mAudioService.seekTo(0);

                    if (mCacheService != null)
                    {
                        mCacheService.setItemSize(mPlaylist.getUri(itemId), 0);
                    }

                    changed = true;
                }
                else if (mCacheService != null)
                {
                    mCacheService.setItemSize(mPlaylist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached copy through the bound service, or with a DELETE intent when the
        // service is not bound.
        case GROUP_DELETE_CACHED:
            if (mPlaylist != null)
            {
                item = mPlaylist.getItem(itemId);

                if (item != null)
                {
                    if (mCacheService == null)
                    {
                        Intent action = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        action.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                        startService(action);
                    }
                    else
                    {
                        mCacheService.deleteCache(item.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }

        return true;
    }

    /**
     * Returns audio_event, the lowercased type name with a suffix.
     */
    private static String getLogEventName()
    {
        String event_name;

        event_name = "Audio".toLowerCase();
        return event_name + "_event";
    }

    /**
     * After the superclass reloads, the banner is loaded again into contentAdLayout, as in
     * onCreate.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries follow changes
     * made with the indicator buttons. Any shuffle mode other than SEQUENTIAL checks
     * shuffle_mode_on, and repeat falls back to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle;
        SubMenu submenu;

        shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            submenu = shuffle.getSubMenu();

            if (submenu != null)
            {
                MenuItem item;
                Playlist.ShuffleMode mode;
                int id;

                mode = currentShuffleMode();

                id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            submenu = repeat.getSubMenu();

            if (submenu != null)
            {
                MenuItem item;
                Playlist.RepeatMode mode;
                int id;

                mode = currentRepeatMode();

                id = R.id.repeat_mode_off;

                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, pins or removes the share action, and keeps the refresh item only
     * when a refresh action is needed, starting its progress if that was asked for before the menu
     * existed. The superclass helper receives the same inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction)
        {
            mRefreshItem = menu.findItem(R.id.refresh);

            if (mProgressShowing)
            {
                startRefreshProgress();
            }
        }
        else
        {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handled items set result true and anything still false goes to the superclass. The shuffle
     * entries leave result false, so they are also passed on; repeat entries act only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_all:
            if (mPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                result = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (mPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (mPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                result = true;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // once PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();

            getLogEventName();
            getString(R.string.Audio460636_activity_title);

            result = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        // Prefers the service's now-playing text, skipped when it equals no_track, plus the URI of
        // a remote current item. Without a prepared service it uses the label of the playlist's
        // current item, and with neither the app name.
        case R.id.share:
            {
                String listening_to = "";

                if (mAudioService != null && mAudioService.isPrepared())
                {
                    // Use the track title as reported by the service
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        listening_to = getString(R.string.listening_to, title);
                    }

                    AudioItem current = mAudioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (listening_to.length() > 0)
                            listening_to += " ";

                        listening_to += current.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                {
                    // The audio service isn't available, so use the playlist's
                    // current item
                    AudioItem af = mPlaylist.getCurrentItem();

                    listening_to = buildTrackLabel(af);
                }

                if (listening_to.length() == 0)
                {
                    listening_to = getString(R.string.listening_to, AppTheme.getAppName(this, mLayoutTheme));
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");

                send.putExtra(Intent.EXTRA_TEXT, listening_to);

                startActivity(send);

                result = true;
                break;
            }
        case R.id.stop:
            if (mAudioService != null)
            {
                Intent stop = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(stop);
            }
            result = true;
            break;
        }

        // We handled the item, or the super-class did
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Shows exactly one of play and pause: pause while this playlist is playing, play in every
     * other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null)
        {
            if (playing)
            {
                mPlayButton.setVisibility(View.GONE);
            }
            else
            {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null)
        {
            if (playing)
            {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. For this playlist it
     * sets the bar's maximum to the duration, fills the title only when none is shown or it shows
     * no_track, polls the position while playing and installs a seek listener. Otherwise
     * everything is reset to 0:00 and no_track, blinking stops and the rows redraw.
     */
    private void updatePlaybackControls()
    {
        String title;

        // Looked up on every call because onStop clears mSeekBar.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar == null)
            return;

        if (mAudioService != null && isPlayingThisPlaylist())
        {
            mSeekBar.setEnabled(true);

            if (mAudioService.isPrepared())
            {
                mSeekBar.setMax(mAudioService.getDuration());

                if (mTrackTitleView == null || mStatusText == null ||
                    mStatusText.equals(getString(R.string.no_track)))
                {
                    title = mAudioService.getNowPlayingText();
                    playTrackTitle(title);
                }

                String pos;
                int position = mAudioService.getCurrentPosition();
                if (position != -1)
                {
                    mSeekBar.setProgress(position);
                    pos = TimeFormatter.format(position);
                }
                else
                {
                    mSeekBar.setProgress(0);
                    pos = "0:00";
                }

                setCurrentTimeText(pos);

                position = mAudioService.getDuration();
                if (position != -1)
                {
                    pos = TimeFormatter.format(position);
                }
                else
                {
                    pos = "0:00";
                }

                setTotalTimeText(pos);

                if (mAudioService.isPlaying())
                {
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            }
            else
            {
                mSeekBar.setProgress(0);
            }

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Not used
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                {
                    // Only user drags seek, and only while this playlist is the one playing; the
                    // time label follows the thumb either way.
                    if (!fromUser || mAudioService == null)
                        return;

                    if (isPlayingThisPlaylist())
                    {
                        mAudioService.seekTo(progress);
                    }
                    String pos = TimeFormatter.format(progress);
                    setCurrentTimeText(pos);
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                    //  Not used
                }
            });

            updatePlayPauseButtons(mAudioService.isPlaying());
        }
        else
        {
            // Not playing this list
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            playTrackTitle(getString(R.string.no_track));

            resetTimeBlink();

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, so a stop during the hidden phase does not leave
     * it blank; nothing happens until the time view has been found.
     */
    private void resetTimeBlink()
    {
        if (mBlinker != null)
        {
            if (mTimeCurrentView != null)
            {
                mBlinker.stop();
                mTimeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (mToast == null)
            {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null)
            {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * A color of -1 leaves the controls' background alone; textcolor is passed on, where -1 means
     * take it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int color, int textcolor)
    {
        if (color != -1)
        {
            mBackgroundColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(mBackgroundColor);
        }

        applyThemeColors(textcolor);
    }

    /**
     * The active color is the given textcolor or, for -1, the toolbar theme's text color; the
     * inactive color is a secondary color derived from the toolbar theme and the active color, or
     * the active color when there is no toolbar theme. Play, pause, previous, next, title and
     * times get the active color, and the shuffle and repeat indicators start with the inactive
     * one until their update methods recolor them.
     */
    private void applyThemeColors(int textcolor)
    {
        if (textcolor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                int toolbarTextColor;

                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                mActiveColor = toolbarTextColor;
            }
        }
        else
        {
            mActiveColor = textcolor;
        }

        mInactiveColor = mActiveColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            int toolbarBackgroundColor;

            toolbarBackgroundColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), mActiveColor);

            mInactiveColor = toolbarBackgroundColor;
        }

        ImageView v;

        v = (ImageView) findViewById(R.id.play);

        if (v != null)
        {
            v.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);

        if (v != null)
        {
            v.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(mActiveColor);

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(mActiveColor);

        v = (ImageView) findViewById(R.id.prev);

        if (v != null)
        {
            v.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);

        if (v != null)
        {
            v.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);

        if (v != null)
        {
            v.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);

        if (v != null)
        {
            v.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(mActiveColor);
    }

    /**
     * Applies a repeat mode to the service and to this screen's playlist, updates the indicator,
     * stores the mode name under REPEAT_MODE and shows message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (mAudioService != null)
        {
            mAudioService.setRepeatMode(mode);
        }

        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Brings the service's copy of the playlist in line with the given one
    private void syncServicePlaylist(Playlist playlist)
    {
        // With no service playlist the new one is handed over directly. If the service's list
        // neither matches mPlaylist nor is the same playlist, the service is left untouched.
        // Otherwise the service's current item is located in the new list so the cursor survives
        // the swap, the service's state is copied, and the new list goes to the service with start
        // position 0.
        if (mAudioService == null || playlist == null)
            return;

        Playlist servicePlaylist = mAudioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.prepare();

            if (!servicePlaylist.matches(mPlaylist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                // The service's own index is kept while it still points at the item the service is
                // playing; otherwise that item is searched in the new list by item and then by
                // URI. Example: if the service's index no longer matches and its current item sits
                // at position 5 of the new list, the new cursor becomes 5. An index of -1 or out
                // of range leaves the cursor unchanged.
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
                {
                    // Find the service's current item in the new list
                    AudioItem currentItem = mAudioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        index = playlist.indexOf(currentItem);

                        if (index == -1)
                        {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }

            // The new list carries the service's playback state, which saveListPosition later
            // stores.
            playlist.playerState = mAudioService.getState();
        }

        mAudioService.setPlaylist(playlist);
        mAudioService.startPosition = 0;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Reads the class list from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460636_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared gate with the key none.
        return sAdGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main holds the ViewStub that onCreate inflates into the music controls, plus the
        // list and banner views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once
     * access is granted and a request is still pending, the flow moves on to the storage
     * permission; otherwise the request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (mPendingPermissionType != -1 && mPendingItemIndex != -1)
                {
                    requestStoragePermission(mPendingPermissionType, mPendingItemIndex);
                }
            }
            else
            {
                mPendingPermissionType = -1;
                mPendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores dialog and status state, reads any auto-play
     * request, then starts getting the playlist: through the manager when the resources are
     * expandable, or built at once from the resource arrays otherwise. When the manager is already
     * loading, no new request is made and only expansion progress is shown again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean needRefresh = false;

        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460636_activity_title);

        ViewStub layoutStub;

        // The controls come from a ViewStub; NO_ID as the inflated id lets the inflated layout
        // keep its own root id, and if inflation yields nothing the stub is hidden.
        layoutStub = (ViewStub) findViewById(R.id.music_controls);

        if (layoutStub != null)
        {
            layoutStub.setLayoutResource(R.layout.music_controls);
            layoutStub.setInflatedId(View.NO_ID);

            View inf = layoutStub.inflate();

            if (inf == null)
            {
                layoutStub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton v;

        v = (ImageButton) findViewById(R.id.prev);

        if (v != null)
        {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.next);

        if (v != null)
        {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (v != null)
        {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_repeat);

        if (v != null)
        {
            v.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not affect the RecyclerView's own size.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mLayoutTheme == -1)
        {
            mLayoutTheme = AppTheme.getThemeId(this);
        }

        // A saved pending item means a metadata fetch was under way; needRefresh then lifts the
        // saved playlist age limit below.
        if (savedInstanceState != null)
        {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastFailedHtml = savedInstanceState.getString("LastBad7Html");
            mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (mPendingItem != null)
            {
                needRefresh = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
            {
                playTrackTitle(mStatusText);
            }

            mProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so recreation does not replay the launch
        // request.
        if (intent != null && savedInstanceState == null)
        {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;
        
        // Playlist work starts only when the manager is not already loading for this screen, so no
        // second request is issued.
        if (!Audio460636_PlaylistManager.isLoading(this))
        {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460636_track_types, R.array.Audio460636_track_files);

            if (mPlaylistExpandable)
            {
                mNeedRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long expiry = 24 * 60 * 60 * 1000;

                // Accept a saved playlist of any age while track info is
                // showing or being fetched
                if (mShowingTrackInfo || needRefresh)
                    expiry = 0;

                loadSavedPlaylist(expiry);
            }
            else
            {
                // Non-expandable resources are turned into a playlist synchronously here, without
                // the manager or a saved file.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                Playlist playlist;

                b.name = "Audio460636/playlist_78";
                b = b.addTracks(this, R.array.Audio460636_track_files, R.array.Audio460636_track_titles, R.array.Audio460636_track_descriptions, R.array.Audio460636_track_types);

                b.source = Playlist.PlaylistSource.AUTOMATIC;

                b.shuffleMode = currentShuffleMode();
                b.repeatMode = currentRepeatMode();
                b.ownerClassName = getClass().getName();

                playlist = b.build();
                mPlaylist = playlist;

                refreshPlaylistView();
            }
        }
        else
        {
            // While loading is under way only a fresh start recomputes the expandable flags; after
            // recreation the saved values stand.
            if (savedInstanceState == null)
            {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460636_track_types, R.array.Audio460636_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }

            if (Audio460636_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            // Rotation at creation time, kept in mLastRotation.
            mLastRotation = display.getRotation();
        }

        // -1 takes the text colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it when the
        // list is rebuilt.
        saveListPosition();

        mRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int mLastRotation = -1;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch and stops the blinker so no callback touches views after
        // destruction; the service reference is dropped here while unbinding happens in onStop.
        if (mInfoTask != null)
        {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }

        mPendingItem = null;
        mAudioService = null;

        mBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the control buttons. Play needs the service and plays this playlist's current index.
     * Previous and next use the service while this playlist is playing; otherwise they only move
     * this playlist's cursor and redraw the rows without starting playback. The repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the shuffle button toggles SEQUENTIAL
     * and SHUFFLE, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        Intent action;
        int id = v.getId();

        if (id == R.id.play)
        {
            if (mAudioService != null)
            {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;

                action = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());

                // 0 is used only when there is no playlist; otherwise the playlist's current index
                // is sent.
                int trackIndex = 0;

                if (mPlaylist != null)
                {
                    trackIndex = mPlaylist.getCurrentIndex();
                }

                action.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                action.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            }
            else
            {
                return;
            }

            startService(action);

            getLogEventName();
            getString(R.string.Audio460636_activity_title);
        }
        else if (id == R.id.pause)
        {
            if (mAudioService != null)
            {
                action = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());

            }
            else
            {
                return;
            }

            startService(action);
        }
        else if (id == R.id.stop)
        {
            if (mAudioService != null)
            {
                action = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());

            }
            else
            {
                return;
            }

            startService(action);
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                action = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());

            }
            else
            {
                if (mPlaylist != null)
                {
                    mPlaylist.previous();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            startService(action);
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                action = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
            }
            else
            {
                if (mPlaylist != null)
                {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            startService(action);
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode;

            mode = currentRepeatMode();

            switch (mode)
            {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            default:
                break;
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode;

            mode = currentShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    /**
     * Fills dialog 2 from the mTrackInfo fields each time it is shown, or starts a metadata fetch
     * for mPendingItem when dialog 3 is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView title;
        String value;
        View g_artist_heading;
        View g_artist_line;
        View g_album_heading;
        View g_album_line;
        View g_year_heading;
        View g_year_line;
        View g_shout_heading;
        View g_shout_line;
        View g_desc_heading;
        View g_desc_line;
        TextView g_artist;
        TextView g_album;
        TextView g_year;
        TextView g_shout;
        TextView g_desc;

        ScrollView scroll;

        if (id == 2)
        {
            // Track info dialog
            if (!mShowingTrackInfo || mTrackInfoView == null)
                return;

            title = (TextView) mTrackInfoView.findViewById(R.id.title_text);

            if (title != null)
            {
                value = mTrackInfoTitle;

                if (value == null || value.length() <= 0)
                {
                    value = getString(R.string.track_has_no_title);
                }
                title.setText(value);
            }

            g_artist_heading = mTrackInfoView.findViewById(R.id.artist_heading);
            g_artist_line = mTrackInfoView.findViewById(R.id.artist_line);
            g_artist = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

            value = mTrackInfoArtist;

            // Each optional section shows heading, line and text together when its value is
            // non-empty and hides all three otherwise; album, year, listener summary and
            // description repeat this pattern.
            if (value != null && value.length() > 0)
            {
                if (g_artist_heading != null)
                {
                    g_artist_heading.setVisibility(View.VISIBLE);
                }

                if (g_artist_line != null)
                {
                    g_artist_line.setVisibility(View.VISIBLE);
                }

                if (g_artist != null)
                {
                    g_artist.setText(value);
                    g_artist.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (g_artist_heading != null)
                {
                    g_artist_heading.setVisibility(View.GONE);
                }

                if (g_artist_line != null)
                {
                    g_artist_line.setVisibility(View.GONE);
                }

                if (g_artist != null)
                {
                    g_artist.setVisibility(View.GONE);
                }
            }

            g_album_heading = mTrackInfoView.findViewById(R.id.album_heading);
            g_album_line = mTrackInfoView.findViewById(R.id.album_line);
            g_album = (TextView) mTrackInfoView.findViewById(R.id.album_text);

            value = mTrackInfoAlbum;

            if (value != null && value.length() > 0)
            {
                if (g_album_heading != null)
                {
                    g_album_heading.setVisibility(View.VISIBLE);
                }

                if (g_album_line != null)
                {
                    g_album_line.setVisibility(View.VISIBLE);
                }

                if (g_album != null)
                {
                    g_album.setText(value);
                    g_album.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (g_album_heading != null)
                {
                    g_album_heading.setVisibility(View.GONE);
                }

                if (g_album_line != null)
                {
                    g_album_line.setVisibility(View.GONE);
                }

                if (g_album != null)
                {
                    g_album.setVisibility(View.GONE);
                }
            }

            g_year_heading = mTrackInfoView.findViewById(R.id.year_heading);
            g_year_line = mTrackInfoView.findViewById(R.id.year_line);
            g_year = (TextView) mTrackInfoView.findViewById(R.id.year_text);

            value = mTrackInfoYear;

            if (value != null && value.length() > 0)
            {
                if (g_year_heading != null)
                {
                    g_year_heading.setVisibility(View.VISIBLE);
                }

                if (g_year_line != null)
                {
                    g_year_line.setVisibility(View.VISIBLE);
                }

                if (g_year != null)
                {
                    g_year.setText(value);
                    g_year.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (g_year_heading != null)
                {
                    g_year_heading.setVisibility(View.GONE);
                }

                if (g_year_line != null)
                {
                    g_year_line.setVisibility(View.GONE);
                }

                if (g_year != null)
                {
                    g_year.setVisibility(View.GONE);
                }
            }

            g_shout_heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
            g_shout_line = mTrackInfoView.findViewById(R.id.shoutcast_line);
            g_shout = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

            value = mTrackInfoShoutcast;

            if (value != null && value.length() > 0)
            {
                if (g_shout_heading != null)
                {
                    g_shout_heading.setVisibility(View.VISIBLE);
                }

                if (g_shout_line != null)
                {
                    g_shout_line.setVisibility(View.VISIBLE);
                }

                if (g_shout != null)
                {
                    g_shout.setText(value);
                    g_shout.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (g_shout_heading != null)
                {
                    g_shout_heading.setVisibility(View.GONE);
                }

                if (g_shout_line != null)
                {
                    g_shout_line.setVisibility(View.GONE);
                }

                if (g_shout != null)
                {
                    g_shout.setVisibility(View.GONE);
                }
            }

            g_desc_heading = mTrackInfoView.findViewById(R.id.description_heading);
            g_desc_line = mTrackInfoView.findViewById(R.id.description_line);
            g_desc = (TextView) mTrackInfoView.findViewById(R.id.description_text);

            value = mTrackInfoDescription;

            if (value != null && value.length() > 0)
            {
                if (g_desc_heading != null)
                {
                    g_desc_heading.setVisibility(View.VISIBLE);
                }

                if (g_desc_line != null)
                {
                    g_desc_line.setVisibility(View.VISIBLE);
                }

                if (g_desc != null)
                {
                    g_desc.setText(value);
                    g_desc.setVisibility(View.VISIBLE);

                    scroll = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null)
                    {
                        final ScrollView sv = scroll;

                        // Posted so the scroll runs after the text is laid out; scrolling earlier
                        // would be limited by the old content height.
                        scroll.post(new Runnable()
                        {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, mTrackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (g_desc_heading != null)
                {
                    g_desc_heading.setVisibility(View.GONE);
                }

                if (g_desc_line != null)
                {
                    g_desc_line.setVisibility(View.GONE);
                }

                if (g_desc != null)
                {
                    g_desc.setVisibility(View.GONE);
                }
            }

            return;
        }

        // Picks a task by item kind: live streams use StreamInfoTask, bundled assets AssetInfoTask
        // with a file descriptor, and everything else RemoteInfoTask. Each result comes back
        // through a listener built from this activity and the item.
        if (id == 3)
        {
            // "Getting track info" dialog
            AudioItem pending = mPendingItem;

            if (pending != null)
            {
                if (pending.type.isLiveStream())
                {
                    // A stream whose URI equals mLastFailedHtml is not fetched again; it goes
                    // straight to showTrackInfo with empty metadata, which shows the title only.
                    if (isNewHtml(pending.uri))
                    {
                        mPendingItem = pending;
                        StreamInfoTask task = new StreamInfoTask(new Audio460636_StreamInfoListener(this, pending));
                        mInfoTask = task;
                        task.execute(new String[] { pending.uri });
                    }
                    else
                    {
                        // This stream already failed - show what we have
                        showTrackInfo(pending, TrackMetadata.empty());
                    }

                    return;
                }

                mPendingItem = pending;
                TrackInfoTask.Listener callback = new Audio460636_TrackInfoListener(this, pending);

                if (pending.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    mInfoTask = task;

                    try
                    {
                        String f = pending.uri;
                        // The asset path is prefixed with the playlist folder when one is set, for
                        // example folder "a" and url "b.mp3" give "a/b.mp3". Before the playlist
                        // has loaded, as after recreation, the folder this screen's playlist uses
                        // is taken.
                        String folder = (mPlaylist != null) ? mPlaylist.folder : "Audio460636/playlist_78";

                        if (folder != null && !"".equals(folder))
                        {
                            f = folder + "/" + f;
                        }

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, as with compressed assets; the catch then clears the
                        // fetch and posts the defaults task.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(f) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        mInfoTask = null;
                        mPendingItem = null;

                        if (mHandler != null)
                            mHandler.post(new Audio460636_TrackInfoDefaultsTask(this, pending));
                    }

                    return;
                }

                // Remote track - fire off metadata task
                RemoteInfoTask task = new RemoteInfoTask(callback);
                mInfoTask = task;
                task.execute(new String[] { pending.uri });
                return;
            }

            // No pending item to get info for, so dismiss spinner
            if (mHandler != null)
                mHandler.post(new Audio460636_TrackInfoErrorTask(this));
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in mTrackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel clear mShowingTrackInfo. Dialog 3 is an indeterminate
     * spinner whose cancel stops the fetch and removes the dialog, so the next request creates it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
            // Track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        mShowingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        mShowingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3:
            // "Getting track info, please wait" dialog
            ProgressDialog dlg = new ProgressDialog(this);
            dialog = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // The cleanup runs only while a fetch is still recorded; after showTrackInfo
                    // has cleared mInfoTask, cancelling only closes the dialog.
                    if (mInfoTask != null)
                    {
                        mInfoTask.cancel(true);
                        mInfoTask = null;
                        mPendingItem = null;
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

    /**
     * True while the info dialog should be visible; saved across recreation and cleared by the
     * dialog's OK and cancel.
     */
    boolean mShowingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a Parcelable and cleared when the fetch ends, is
     * cancelled or the activity is destroyed.
     */
    AudioItem mPendingItem;
    private View mTrackInfoView;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int mTrackInfoScrollY;

    /**
     * URI of the last stream whose metadata fetch failed, compared by isNewHtml; volatile makes a
     * write on one thread visible to later reads on another.
     */
    volatile String mLastFailedHtml;

    /**
     * False for null; true for any URI other than the last failed one, so a first request for a
     * stream always fetches.
     */
    private boolean isNewHtml(String html)
    {
        if (html != null)
        {
            if (!html.equals(mLastFailedHtml))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * One listener handles both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside taps, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The request code is the PERMISSION_ASSIGN_* type sent by requestStoragePermission. A grant
     * runs the assignment for the remembered position; a denial, or the empty result array of an
     * interrupted prompt, does nothing more. The pending values are cleared for every request
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int result[])
    {
        switch (requestCode)
        {
        case PERMISSION_ASSIGN_RINGTONE:
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_ASSIGN_NOTIFICATION:
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_ASSIGN_ALARM:
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, result);
            break;
        }

        mPendingPermissionType = -1;
        mPendingItemIndex = -1;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the info dialog state, last failed stream URI, status text and refresh flags. The
     * description's scroll offset is read live from the dialog when it is showing; otherwise it is
     * not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mPendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }

        outState.putString("LastBad7Html", mLastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && mTrackInfoView != null)
        {
            View scroll = mTrackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                mTrackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mProgressShowing);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Only for expandable playlists. The manager's recorded status decides: EXPANDED runs
     * expansion again, SAVED reloads the saved file with a one-day age limit, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (mPlaylistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status;

            status = Audio460636_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Display the saved playlist
                loadSavedPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds both services once, guarded by the two flags so a bind is not repeated while one is
     * pending, registers the three local receivers and refreshes the controls.
     */
    @Override
    public void onStart()
    {
        IntentFilter fi;

        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!mServiceBound && !mBindRequested)
        {
            Intent serviceIntent;

            mBindRequested = true;
            // START with player type 0, the same type the play button sends.
            serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioReceiver == null)
        {
            fi = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            fi.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            fi.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            fi.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            fi.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioReceiver = new AudioServiceReceiver();

            if (mAudioReceiver != null)
                mBroadcastManager.registerReceiver(mAudioReceiver, fi);
        }

        if (mRingtoneReceiver == null)
        {
            fi = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            fi.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);

            mRingtoneReceiver = new SetRingtoneReceiver();

            if (mRingtoneReceiver != null)
                mBroadcastManager.registerReceiver(mRingtoneReceiver, fi);
        }

        if (mPlaylistReceiver == null)
        {
            fi = new IntentFilter("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            fi.addAction("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            fi.addAction("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fi.addAction("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            fi.addAction("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistReceiver = new PlaylistManagerReceiver();

            if (mPlaylistReceiver != null)
            {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, fi);
            }
        }

        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, drops cached views and stops refresh progress. Both
     * connections are unbound whenever either flag is set, since onStart binds them together.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (mPlaylistExpandable)
        {
            if (!Audio460636_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (mCacheTask != null)
        {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        if (mServiceBound || mBindRequested)
        {
            unbindService(mAudioConnection);
            unbindService(mCacheConnection);
            mServiceBound = false;
            mBindRequested = false;
        }

        if (mAudioReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }

        if (mRingtoneReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        mTrackTitleView = null;

        mSeekBar = null;

        stopRefreshProgress();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and, when the service is
     * known, with what it is playing. It reads the activity's fields from the background thread,
     * checks isCancelled on every item, and returns whether any entry changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean>
    {
        Audio460636 activity;
        
        @Override
        protected final Boolean doInBackground(Boolean... clear)
        {
            boolean changed = false;

            Playlist playlist = activity.mPlaylist;

            if (playlist != null && activity.mCacheService != null)
            {
                boolean autoCache;
                boolean syncWifi;

                autoCache = CacheSettings.isCacheEnabled();
                syncWifi = CacheSettings.isAutoDownloadEnabled();

                if (activity.mAudioService != null)
                {
                    AudioItem currentItem;

                    // isSame decides whether any item can count as the service's current one;
                    // every play-state update for the current track below requires it.
                    boolean isSame = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());

                    currentItem = isSame ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.mPlaylist.size();
                    int i;

                    for (i = 0; i < len && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem;
                        playlistItem = activity.mPlaylist.getItem(i);

                        if (playlistItem == null)
                            continue;

                        String uri;
                        boolean isCurrentItem;

                        uri = playlistItem.uri;
                        isCurrentItem = playlistItem.isSameAs(currentItem);

                        if (activity.mCacheService.hasCacheItem(uri))
                        {
                            // Get cache status
                            CacheItem cacheItem;
                            cacheItem = activity.mCacheService.getCacheItem(uri);

                            // A downloaded flag with caching off or no file on disk is cleared.
                            if (cacheItem.downloaded)
                            {
                                if (!(autoCache && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.mCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in DOWNLOADED state without the flag becomes downloaded
                                // when its file exists and caching is on, and drops to NONE
                                // otherwise.
                                if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.mCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState;
                            cacheState = cacheItem.state;

                            // Re-queue interrupted downloads
                            if (syncWifi && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Requeued only when auto-download is on, and only for
                                // downloadable, non-live items.
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    activity.mCacheService.queueDownload(playlistItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isSame || !isCurrentItem))
                            {
                                // Reported as playing, but it isn't the
                                // service's current item
                                activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and no update in any other state. Example: a paused
                        // current track at index 2 is set to PAUSED and marks the result changed.
                        if (isSame && isCurrentItem)
                        {
                            CacheItem.CacheState cacheState;

                            if (activity.mAudioService.isPlaying())
                            {
                                if (activity.mAudioService.isStreaming())
                                    cacheState = CacheItem.CacheState.STREAMING;
                                else
                                    cacheState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.mAudioService.isPaused())
                                    continue;

                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.mCacheService.setItemStatus(uri, cacheState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // No audio service, so only verify the cached files

                    int len = activity.mPlaylist.size();
                    int i;

                    for (i = 0; i < len && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem;
                        playlistItem = activity.mPlaylist.getItem(i);

                        if (playlistItem == null)
                            continue;

                        String uri;

                        uri = playlistItem.uri;

                        if (activity.mCacheService.hasCacheItem(uri))
                        {
                            // Get cache status
                            CacheItem cacheItem;
                            cacheItem = activity.mCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded)
                            {
                                if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                    continue;

                                activity.mCacheService.setItemDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.mCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null)
            {
                AudioCacheService cache;

                cache = activity.mCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the rows as
            // they are.
            if (!isCancelled() && changed.booleanValue())
            {
                if (activity.mRecyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Handles playback broadcasts, but only while the service plays this screen's playlist.
     * STATE_CHANGED maps each state onto the controls and redraws the rows, POSITION_CHANGED moves
     * the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title and ERROR shows its message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;

                stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf throws for anything else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        // Playing rebuilds the controls, which also restarts position polling,
                        // then stops any blink.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) mBlinker.start();
                        break;
                    case Preparing:
                        if (mAudioService != null)
                            playTrackTitle(mAudioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (mSeekBar != null) mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        if (mSeekBar == null) mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (mSeekBar != null) mSeekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // A real title is cleared on stop, but the no_track text is kept.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            playTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int position;

                    position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newValue;

                newValue = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, a real title already on
                // screen is cleared rather than replaced.
                if (newValue == null || newValue.length() == 0) {
                    newValue = getString(R.string.no_track);
                } else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Keep the title cleared while stopped
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        newValue = "";
                    }
                }

                playTrackTitle(newValue);
                return;
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (error != null) {
                    playTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent state) {
            String action;

            action = state.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace mPlaylist, keep the
     * stored modes, are synced to the service and shown; an unavailable saved playlist triggers
     * expansion; an expansion error ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent state) {
            String action;

            action = state.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // samePlaylist is computed against the old mPlaylist before it is replaced: true
                // when the service has no playlist or holds this screen's, and always false
                // without a service, so the later mAudioService calls only run with a service.
                boolean samePlaylist = false;

                // Check whether the service has no playlist or is playing ours
                if (mAudioService == null)
                {
                    samePlaylist = false;
                }
                else
                {
                    Playlist servicePlaylist = mAudioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(mPlaylist))
                    {
                        samePlaylist = true;
                    }
                }

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                // The loaded object comes from the manager's static holder, not from the
                // broadcast.
                playlist = Audio460636_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    mPlaylist = playlist;

                    // Keep the user's modes
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(mPlaylist);

                    // Initialise (or re-initialise) the list adapter
                    refreshPlaylistView();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // A loaded playlist is saved again straight away.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    // Controls are refreshed and blinking restarted for a paused track, as on
                    // connection.
                    updatePlaybackControls();

                    if (mAudioService != null && isPlayingThisPlaylist()
                        && mAudioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (mBlinker != null) mBlinker.start();
                    }
                }

                return;
            }
            else if ("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist - expand it from the resources
                expandPlaylist();

                return;
            }
            else if ("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist playlist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean samePlaylist = false;

                // Check whether the service has no playlist or is playing ours
                if (mAudioService == null)
                {
                    samePlaylist = false;
                }
                else
                {
                    Playlist servicePlaylist = mAudioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(mPlaylist))
                    {
                        samePlaylist = true;
                    }
                }

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                playlist = Audio460636_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    mPlaylist = playlist;

                    // Keep the user's modes
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(mPlaylist);

                    // Initialise (or re-initialise) the list adapter
                    refreshPlaylistView();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (samePlaylist)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // Progress stops even when no playlist was available.
                stopRefreshProgress();
                return;
            }
            else if ("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if ("com.mivorio.dev717264.app887919.Audio460636.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                String statusString;

                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // has an effect.
                statusString = state.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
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
        public void onReceive(Context context, Intent state) {
        }
    }

    /**
     * These values double as permission request codes, so onRequestPermissionsResult switches on
     * them; a superclass request using the same code would be taken for an assignment.
     */
    private static final int PERMISSION_ASSIGN_RINGTONE = 1;
    private static final int PERMISSION_ASSIGN_NOTIFICATION = 2;
    private static final int PERMISSION_ASSIGN_ALARM = 3;

    /**
     * Context-menu group ids naming the action, while the item id carries the playlist position;
     * each value is distinct so onContextItemSelected can switch on it.
     */
    private static final int GROUP_GO_TO_TRACK_INFO = 6;
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SAVE_FOR_LATER_AND_PLAY = 11;
    private static final int GROUP_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_MARK_AS_UNPLAYED = 18;
    private static final int GROUP_DELETE_CACHED = 19;
}
