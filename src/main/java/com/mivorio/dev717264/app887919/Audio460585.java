/*
 * Activity that lists a fixed set of audio tracks in a RecyclerView and drives a bound
 * AudioService through play, pause, stop, previous and next, a seek bar, shuffle and repeat modes,
 * per-track context actions and a track-info dialog. onCreate either builds the playlist at once
 * from resource arrays or asks Audio460585_PlaylistManager to load or expand it. The finished list
 * comes back through a local broadcast to PlaylistManagerReceiver, which hands it to the service
 * and the adapter. onStart binds the audio and cache services and registers the three receivers;
 * onStop saves, unbinds and unregisters them. Shuffle and repeat choices persist in a shared
 * preferences file, and the scroll position persists in activity preferences.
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

public class Audio460585
extends MivorioActivity

implements
View.OnClickListener,
PlaylistAdapter.ContextMenuListener,
PlaylistAdapter.ItemClickListener
{

	private static boolean active = true;
	/**
	 * Shared across instances; shouldShowAds asks it whether ads may be shown, passing the key
	 * "none".
	 */
	private static MivorioActivity.AdGate appHelper = new MivorioActivity.AdGate();

	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText", and several paths compare
	 * it with the no_track placeholder to decide whether the title may be overwritten or cleared.
	 */
	private String currentTitle;

	/**
	 * Stays -1 until onCreate resolves the app theme; the share actions use it to look up the app
	 * name.
	 */
	int themeResId = -1;

	private int controlsBackground;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one
	 * reconciliation runs while the activity is visible.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoDescription hold what dialog 2 shows, so the dialog can be
	 * rebuilt after recreation from the values saved in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is saved as
	 * "GettingTrackInfo", and its presence on restore forces a fresh playlist load.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream URI by isNewBadHtml; live streams whose URI equals it get empty
	 * metadata instead of a network fetch. It is volatile, so reads on any thread see the latest
	 * write.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expansion by the playlist manager. The list then
	 * arrives asynchronously, is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once both the service and the playlist are present; onCreate resets
	 * it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a configuration-change instance is retained and reset to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Sound kind waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. Every path that ends the request resets it.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Despite its name, it holds the playlist position of the row being set as a sound; -1 means
	 * none.
	 */
	private int pendingType = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item. It is null until the menu exists, and it stays null when no refresh
	 * is needed; startProgress and stopProgress expand or collapse it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the progress spinner must be shown once the refresh action exists;
	 * onCreateOptionsMenu replays it and it survives recreation.
	 */
	private boolean progressShowing;
	/**
	 * Whether the menu keeps the refresh action; it is set when the playlist comes from the
	 * expandable resource arrays.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader dialogState;

	private PlayerType streamType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	/**
	 * Default tints used until applyThemeColors derives the real accent and inactive colors from
	 * the theme.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private AudioService audioService;

	/** Whether the audio service is currently connected. */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * These four flags gate both the creation of context menu entries and the handling of their
	 * selections.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true, the share action is forced onto the action bar; otherwise it is removed from the
	 * menu.
	 */
	private boolean shareActionVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int rotation = -1;

	/**
	 * Row index from the "AutoPlayTrack" launch extra, or -1. It is consumed once, in whichever of
	 * the service connection or refreshList first sees both the service and a playlist.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Binding brings the AudioService instance here. It reconciles the activity's playlist with
	 * the service's, then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the audio service; take the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// This flag must be set before refreshPlaybackUi runs, so later play requests skip
			// rebinding.
			serviceBound = true;

			refreshPlaybackUi();

			// A paused service on this list makes the elapsed-time label blink.
			if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelperField != null) {
					blinkHelperField.start();
				}
			}

			// If the service has no list yet, it receives ours, positioned at 0 without auto-play.
			// If it already plays the same list, the activity adopts the service's instance so
			// both share one current index and state. If it plays a different list, that list is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist actualPlaylist = audioService.getPlaylist();
				if ((actualPlaylist == null) || (actualPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(actualPlaylist)) {
						playlist = actualPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(actualPlaylist);
						}
					}

				}
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so a track already running from this list is not restarted. The request is
				// cleared either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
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
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; bindRequested stays set until onStop, so onStart does not
			// rebind.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * On connect, this switches the cache service to its shared data file, merges in the
	 * activity's own cache file, and then starts a CacheSyncTask against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the cache service; take the service instance from the binder
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460585_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio460585.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			dialogState = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which makes the label
	 * blink while paused; showTimeDisplay stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkHelperField = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Collapsing the refresh action hides the spinner; the flag is cleared, so onCreateOptionsMenu
	 * does not show it again.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressShowing = false;
	}

	/**
	 * If the action item exists, the spinner shows now; otherwise the request is remembered so
	 * onCreateOptionsMenu can expand the item once it is inflated.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/**
	 * Rebuilds the seek bar, time labels, title and play/pause buttons from the service state. The
	 * seek bar is looked up again on each call because onStop nulls it. Without a service, or when
	 * the service plays another list, everything resets to 0:00 and the no_track title.
	 */
	private void refreshPlaybackUi() {
		// set up seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisList()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached, no title is set, or the placeholder is shown.
					if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 from the service is treated as unknown and shown as 0:00
					// with the bar at 0.
					int seekPos = audioService.getCurrentPosition();
					String disp;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						disp = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
						disp = "0:00";
					}
					setCurrentTime(disp);

					int duration = audioService.getDuration();
					disp = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(disp);

					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop, which keeps rescheduling
						// itself while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every refresh. It reacts only to user
				// drags.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// A user drag seeks the service only when it is playing this list, but
							// the elapsed-time label follows the thumb in both cases.
							if (fromUser && audioService != null) {
								if (isPlayingThisList()) {
									audioService.seekTo(progress);
								}
								String disp = TimeFormatter.format(progress);
								setCurrentTime(disp);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// No usable service state for this list, so the controls reset and the rows
				// redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				String disp = "0:00";
				setCurrentTime(disp);
				disp = "0:00";
				setTotalTime(disp);

				String title = getString(R.string.no_track);
				setTrackTitle(title);

				showTimeDisplay();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts the manager service. The intent names the JSON file, and the manager answers with a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.SAVE",
											null,
											Audio460585.this,
											Audio460585_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460585_playlist.json");
		Audio460585_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void showTimeDisplay() {
		if ((blinkHelperField != null) && (currentTimeView != null)) {
			blinkHelperField.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text for an item. For example, title "Song", album "A", no artist and year
	 * "1999" gives "Song (A, 1999)". A remote item also appends its URI after a space. With an
	 * empty title, only the URI is used. The result is always wrapped in the listening_to string,
	 * even when the description is empty.
	 */
	private String describeItem(final AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = artist != null && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				title = item.uri;
				description = ((title != null) && (title.length() > 0)) ? item.uri : "";
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum acceptable age
	 * in milliseconds. onCreate passes 0 while an info dialog is pending and 86400000 (24 hours)
	 * otherwise. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.LOAD",
											null,
											Audio460585.this,
											Audio460585_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460585_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Background pass that brings cache records in line with the files on disk and with what the
	 * service is playing. It returns a Boolean telling whether any record changed, and
	 * onPostExecute redraws the list if so. It reads activity fields directly and stops early when
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460585 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist p = activity.playlist;

			if (p != null && activity.cacheService != null) {
				boolean fileCache = CacheSettings.isCacheEnabled();
				boolean predownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist p2 = activity.audioService.getPlaylist();
					boolean same = activity.playlist.isSamePlaylist(p2);

					// When the service plays another list, `same` is false, so no row gets a
					// playing or paused status in the loop below.
					AudioItem itz = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(itz);
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem citem = activity.cacheService.getCacheItem(uri);
								// A record marked downloaded counts as present only when file
								// caching is enabled and a non-empty file name exists on disk;
								// otherwise the downloaded mark is cleared.
								if (citem.downloaded) {
									boolean found = fileCache && (activity.cacheService != null) &&
													(citem.fileName != null) && (citem.fileName.length() > 0) &&
													new File(activity.cacheService.getItemPath(citem.fileName)).exists();
									if (!found) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean found = fileCache && (activity.cacheService != null) &&
													(citem.fileName != null) && (citem.fileName.length() > 0) &&
													new File(activity.cacheService.getItemPath(citem.fileName)).exists();
									if (found) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = citem.state;
								// Queued items are requeued only when automatic downloading is on
								// and the item is downloadable and not a live stream.
								if (predownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									if (!same || !isCurrent) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current row always gets a status that mirrors the
							// service: STREAMING or PLAYING while playing, PAUSED while paused.
							if (same && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-existence checks run; rows with
					// nothing to repair are skipped with continue, so `changed` marks only real
					// repairs.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.hasCacheItem(uri)) {
							CacheItem citem = activity.cacheService.getCacheItem(uri);
							if (citem.downloaded) {
								boolean found = fileCache && (activity.cacheService != null) &&
												(citem.fileName != null) && (citem.fileName.length() > 0) &&
												new File(activity.cacheService.getItemPath(citem.fileName)).exists();
								if (found) {
									continue;
								}
								activity.cacheService.setItemDownloaded(uri, false);
							} else if (citem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							} else {
								boolean found = fileCache && (activity.cacheService != null) &&
												(citem.fileName != null) && (citem.fileName.length() > 0) &&
												new File(activity.cacheService.getItemPath(citem.fileName)).exists();
								if (found) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cs = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object changed) {
			// Nothing redraws when onStop has cancelled the task, when no record changed, or when
			// the list view is gone.
			if (!isCancelled() && ((Boolean) changed).booleanValue() && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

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
		return getString(R.string.Audio460585_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return appHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adFrame);
	}

	/**
	 * A background of -1 keeps the current controls color; the accent is always reapplied.
	 */
	@Override
	protected final void applyColors(int background, int accent) {
		if (background != -1) {
			controlsBackground = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackground);
			}
		}
		applyThemeColors(accent);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Groups here are 6 info, 1 ringtone, 2 notification, 3
	 * alarm and 4 share. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions come from clicks outside a valid row and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio460585_activity_title);
	}

	/**
	 * Runs as the info task's callback and may be called off the UI thread, so the dialog work is
	 * posted to uiHandler. The runnable closes progress dialog 3, fills the info fields and opens
	 * dialog 2. With metadata present, the title becomes the item title, two line separators and
	 * the song title; the listener statistics text lists status, listeners, peak, maximum and
	 * bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio460585.this.removeDialog(3);

					String onlineStatus = "";
					if (info == null || info == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String lf = System.getProperty("line.separator");
						String title;
						if (info.getSongTitle().length() > 0) {
							title = item.title + lf + lf + info.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						String status;
						// A non-zero status is reported as online; zero as offline.
						if (info.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						onlineStatus = status + lf +
										getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners) + lf +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = onlineStatus;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The title view is cached, and playTrack and onStop clear the cache so the next call looks
	 * the view up again.
	 */
	private void setTrackTitle(String title) {
		currentTitle = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		final TextView tv = titleView;
		if (tv != null) {
			tv.setText(title);
		}
	}

	/**
	 * True only when a service is bound and its playlist is the same list as the one shown here.
	 */
	private boolean isPlayingThisList() {
		boolean thisList = false;
		final AudioService as = audioService;
		if ((as != null) && (playlist != null)) {
			thisList = playlist.isSamePlaylist(as.getPlaylist());
		}
		return thisList;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
				case SHUFFLE:
					indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list, shuffling it when needed. The service's list is shuffled
	 * only when its order differs from the local list's, so two lists that already share an order
	 * are not reshuffled. The mode is then stored under "PLAYLIST_MODE" with a synchronous commit,
	 * and a toast shows when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		final Playlist list = playlist;
		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				list.shuffle();
			}
		}
		Playlist actualPlaylist = null;
		final AudioService as = audioService;
		if (as != null) {
			actualPlaylist = as.getPlaylist();
		}
		if (actualPlaylist != null) {
			actualPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((list == null) ? true : !actualPlaylist.hasSameOrder(list))) {
				actualPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
	 * color. OFF and any other value show the repeat icon in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicatorRepeat.setColorFilter(color);
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat state lives in three places, the service, the local list and the "REPEAT_MODE"
	 * preference, and all three are updated together.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * OK and Cancel share one listener, which tells them apart by the `which` argument; a
	 * back-press cancel goes to cancelListener.
	 */
	private void showConfirmDialog(final String message,
									final DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when `show` is true and the
	 * service is playing this list.
	 */
	private void updatePlayButtons(final boolean show) {
		boolean visible = show && isPlayingThisList();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URI yields false; otherwise the result is true whenever the URI differs from
	 * lastBadHtml.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean is = false;
		if (uri != null) is = (!uri.equals(lastBadHtml));
		return is;
	}

	/**
	 * Stores the pending sound kind and row first, because the dialog and system callbacks
	 * continue from those fields. If write storage is already granted, the sound is set at once
	 * and the pending state cleared. Otherwise a rationale dialog or a direct request follows, and
	 * the answer arrives in onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermission(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		if (ContextCompat.checkSelfPermission(this,
											 Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		        PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(Audio460585.this,
																						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																						pendingRequestCode);
													break;

												case DialogInterface.BUTTON_NEGATIVE:
													pendingRequestCode = -1;
													pendingType = -1;
													break;

												default:
													pendingRequestCode = -1;
													pendingType = -1;
													break;
											}
										}
									},
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											pendingRequestCode = -1;
											pendingType = -1;
										}
									});
			} else {
				ActivityCompat.requestPermissions(this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 select the ringtone, notification and alarm types of
			// RingtoneManager.
			switch (requestCode) {
				case 1:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingType = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult continues with the storage step if the right was granted. Declining or
	 * cancelling the dialog clears the pending state.
	 */
	private void requestSettingsPermission(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
											startActivityForResult(settingsIntent, 50);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											pendingRequestCode = -1;
											pendingType = -1;
											break;

										default:
											pendingRequestCode = -1;
											pendingType = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingType = -1;
								}
							});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. Success continues to the storage
		// permission with the saved row and kind; failure drops the request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingType != -1) {
					requestStoragePermission(pendingRequestCode, pendingType);
				}
			} else {
				pendingRequestCode = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The pending row is used only when the first permission was granted. The pending state is
	 * cleared after any result, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The inner check repeats the outer one and also sets the share icon.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only while a refresh is needed; a spinner requested before the
		// menu existed is shown now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes; any shuffle mode other than
	 * SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = true;
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		res = super.onPrepareOptionsMenu(menu);

		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(Audio460585.this,
								  R.string.no_current_track,
								  Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before the manager rebuilds the list, so refreshList
			// can restore it afterwards.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String eventDesc = getString(R.string.Audio460585_activity_title);
				handled = true;
				break;

			// Repeat choices count as handled only when a playlist exists; otherwise the
			// superclass sees the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// `handled` stays false for shuffle choices, so the superclass receives the item too.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// The share text comes first from the service's now-playing text while it is prepared,
			// adding the URI for remote items. Otherwise it comes from describeItem on the list's
			// current row. An empty result falls back to the app name.
			case R.id.share:
				String desc = "";
				AudioService pc = audioService;
				if ((pc != null) && pc.isPrepared()) {
					String title = pc.getNowPlayingText();
					if ((title != null) &&
							(title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, title);
					}
					AudioItem item2 = pc.getCurrentItem();
					if ((item2 != null) && item2.isRemote()) {
						if (desc.length() > 0) {
							desc += " ";
						}
						String link = item2.uri;
						desc += link;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						desc = describeItem(playlist.getCurrentItem());
					}
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, AppTheme.getAppName(this, themeResId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(sendIntent);

				handled = true;
				break;

			// The stop request goes through startService with the service's own stop action.
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(),
													null,
													this,
													audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds a playlist shell with no tracks but with the current modes, name and owner, and
	 * passes it through the manager's static setter. The track arrays travel as resource ids, and
	 * the manager expands them, saves the result and broadcasts PLAYLIST_EXPANDED or an error. The
	 * spinner stays up until one of those arrives.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent(
											"com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.EXPAND",
											null,
											getApplicationContext(),
											Audio460585_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460585/playlist_29";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist pl = expander.build();
		Audio460585_PlaylistManager.setCurrentPlaylist(pl);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460585_track_files);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460585_track_titles);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460585_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460585_track_types);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460585_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startProgress();
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean hasPhoneService() {
		boolean phoneFound = true;
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tManager != null) {
			phoneFound = (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return phoneFound;
	}

	/**
	 * Sets the track at `position` as ringtone, notification or alarm sound through
	 * SetRingtoneService. It refuses when external storage is not mounted, the list or row is
	 * missing, the track is a live stream, or a ringtone is requested on a device without
	 * telephony. Each refusal shows a long toast.
	 */
	private void setAsSound(final int position, final int rtype) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio460585.this,
										  getString(R.string.unable_to_set_live_stream,
													   soundTypeName(rtype)),
										  Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (rtype == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio460585.this,
										  R.string.unable_to_set_ringtone_on_wifi,
										  Toast.LENGTH_LONG).show();
					} else {
						Intent svcIntent = new Intent(this, SetRingtoneService.class);
						svcIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svcIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", rtype);
						startService(svcIntent);
					}
				} else {
					Toast.makeText(Audio460585.this,
									  R.string.error_could_not_get_selected_item,
									  Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio460585.this,
								  R.string.error_no_playlist,
								  Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio460585.this,
							  getString(R.string.unable_to_set_no_external_storage,
									       soundTypeName(rtype)),
							  Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the first fully visible row survives even if the process is
		// killed later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Moves the list cursor, hands the list to the service and sends a play intent with the row
	 * index. When the service is not yet bound, the same intent also binds it, and the connection
	 * callback refreshes the UI. Nothing is sent when the adapter has no item at that row or no
	 * service reference exists yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (a != null) {
			item = (AudioItem) a.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(svcIntent);

			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(final int type) {
		int idString;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				idString = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				idString = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				idString = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "+ String.valueOf(type));
		}
		return getString(idString);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			// The audio intent carries player type 0. The cache service is bound in the same step,
			// so both bindings are later released together in onStop.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver registers only when its field is null, and onStop nulls them; repeated
		// starts therefore never double-register. broadcastManager is set in onCreate, which
		// always runs before onStart.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved only when the manager is neither saving nor expanding, so a
		// running job is not overlapped.
		if (playlistExpandable && !Audio460585_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the service
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped so progressUpdater and the receivers stop touching them;
		// refreshPlaybackUi finds them again on the next start.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The info fetch is cancelled and the blink timer stopped before teardown, so no callback runs
	 * against a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkHelperField.stop();
		super.onDestroy();
	}

	/**
	 * The adapter is created on first use, with this activity as its first three arguments and the
	 * row layout; later calls only swap its playlist. The saved scroll position is then restored.
	 * An auto-play request runs with the same rule as the service connection: start only if the
	 * service is stopped, or paused on another list.
	 */
	private void refreshList() {
		final RecyclerView rv = recyclerView;
		if (rv == null) return;
		if (rv.getAdapter() == null) {
			rv.setAdapter(new PlaylistAdapter(this,
												  this,
												  this,
												  playlist,
												  R.layout.audio_list_row_audio460585));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				Playlist actualPlaylist = audioService.getPlaylist();
				boolean thisList = playlist.isSamePlaylist(actualPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !thisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				Playlist actualPlaylist = audioService.getPlaylist();
				boolean thisList = playlist.isSamePlaylist(actualPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !thisList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * App-wide file for shuffle and repeat; getPreferences, used for the scroll position, is
	 * private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity",
									    MODE_PRIVATE);
	}

	/**
	 * The preference wins. Because readRepeatPref defaults to OFF, the playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatPref();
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
	 * Same order as getRepeatMode: preference (default SEQUENTIAL), then playlist, then service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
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

	private Playlist.RepeatMode readRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum valueOf throws IllegalArgumentException when the stored name is not an enum
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		LinearLayoutManager lm = layoutManager;
		if (lm != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int listIndex = lm.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state and current track are stored alongside the scroll index
						// in the same commit.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Before API 23 (M), no runtime write-settings grant exists, so the check always passes.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent sendIntent;
		boolean selectionHandled = true;
		// The item id is the row position placed there by onCreateItemContextMenu; -1 marks an
		// entry that belongs to the superclass.
		final int position = item.getItemId();
		if (position == -1) {
			selectionHandled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				// Download then play: the row's play intent is wrapped in a PendingIntent. It
				// carries the index, player type, playlist id, the manager's action prefix and a
				// nested PendingIntent that reloads the saved playlist. The cache service fires it
				// when the download completes, through a direct call when bound or a DOWNLOAD
				// intent with AUTOPLAY otherwise.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							final int requestID = IdGenerator.next();
							Playlist playlist = this.playlist;
							Intent svcIntent;
							String title = audioItem.title;
							svcIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
														 null,
														 this,
														 AudioService.class);
							svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
							svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
							}
							svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460585_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
							}
							Intent plIntent = Audio460585_PlaylistManager.createLoadIntent(this, "Audio460585_playlist.json");
							svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
											this,
												IdGenerator.next(),
												plIntent,
												0));
							PendingIntent pi = PendingIntent.getService(this, requestID, svcIntent, 0);
							if (pi == null) {
								Toast.makeText(this,
												  R.string.error_unable_to_start_audio_service,
												  Toast.LENGTH_LONG).show();
							} else {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pi);
								} else {
									svcIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
																 null,
																 this.getApplicationContext(),
																 AudioCacheService.class);
									svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
									svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
									svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pi);
									startService(svcIntent);
								}
								getEventName();
								getString(R.string.Audio460585_activity_title);
							}
						}
					}
					break;

				// Download only: same path as above but without auto-play; a bound cache service
				// simply queues the URI.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent svcIntent;
							if (cacheService == null) {
								svcIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
															 null,
															 this.getApplicationContext(),
															 AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
								svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
								startService(svcIntent);
							} else {
								cacheService.queueDownload(audioItem.uri);
							}
						}

					}
					break;

				// Cancel works only through a bound cache service.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					String eventName = getEventName();
					String eventDesc = getString(R.string.Audio460585_activity_title);
					break;
				// Pause and stop act only when the row is the current track of the list the
				// service is playing.
				case 16:
					if ((audioService != null) && (playlist != null)) {
						Playlist thePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSamePlaylist(thePlaylist);
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent svcIntent = new Intent(audioService.getPauseAction(),
															null,
															this,
															audioService.getClass());
							startService(svcIntent);
						}
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null)) {
						Playlist thePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSamePlaylist(thePlaylist);
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent svcIntent = new Intent(audioService.getStopAction(),
															null,
															this,
															audioService.getClass());
							startService(svcIntent);
						}
					}
					break;

				// Clears a cached copy by recording size 0 for the row's URI. If the row is the
				// service's current track, playback also rewinds to 0. The rows redraw only when
				// something was changed.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean deleted = false;
						Playlist thePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSamePlaylist(thePlaylist);
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							deleted = true;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
						} else if (cacheService != null) {
							deleted = true;
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						if (deleted) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete goes through the bound cache service, or through a DELETE intent when it
				// is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							Intent svcIntent;
							if (cacheService == null) {
								svcIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
															 null,
															 this.getApplicationContext(),
															 AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
								startService(svcIntent);
							} else {
								cacheService.deleteCache(audioItem.uri);
							}
						}
					}
					break;

				// Ringtone, notification and alarm run the same two-step grant: write settings
				// first (API 23 and later), then external storage, and finally setAsSound.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestSettingsPermission(3, position);
						}
					}
					break;

				// Shares the selected row's description, not the playing track's.
				case 4:
					if (shareMenuEnabled) {
						Intent gIntent = null;
						String desc2 = "";
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								desc2 = describeItem(item2);
								if (desc2.length() == 0) {
									desc2 = getString(R.string.listening_to, AppTheme.getAppName(this, themeResId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, desc2);
								gIntent = sendIntent;
							} else {
								Toast.makeText(Audio460585.this,
												  R.string.error_could_not_get_selected_item,
												  Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio460585.this,
											  R.string.error_no_playlist,
											  Toast.LENGTH_LONG).show();
						}

						if (gIntent != null) {
							startActivity(gIntent);
						}
					}
					break;

				// Only the item is recorded here; showing dialog 3 makes onPrepareDialog start the
				// matching info task.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}

					break;
				default:
					selectionHandled = super.onContextItemSelected(item);
			}
		}
		return selectionHandled;

	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog view only while the info dialog is shown.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", currentTitle);
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields, and closing it either way clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
	 * running info task and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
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
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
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
		}
		return dialog;
	}

	/**
	 * Case 2 fills the info dialog and hides each section whose text is empty. Case 3 starts the
	 * info lookup for pendingItem: a stream task for live streams (unless the URI equals
	 * lastBadHtml), an asset task for bundled files, or a remote task otherwise. Without a pending
	 * item, the progress dialog is removed again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
														trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					final boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
					if (!hasArtist) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					final boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
					if (!hasAlbum) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					final boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
					if (!hasYear) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading2 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine2 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					final boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
					if (!hasShoutcast) {
						if (shoutcastHeading2 != null) {
							shoutcastHeading2.setVisibility(View.GONE);
						}
						if (shoutcastLine2 != null) {
							shoutcastLine2.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading2 != null) {
							shoutcastHeading2.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine2 != null) {
							shoutcastLine2.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					final boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

					if (!hasDescription) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Restoring the scroll is posted so it runs after the dialog has
								// laid out its text.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URI equals lastBadHtml skips the network and shows the
						// dialog with empty metadata.
						if (!isNewBadHtml(item.uri)) {
							showTrackInfo(item, TrackMetadata.empty());
						} else {
							pendingItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final TrackMetadata info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask rti = new StreamInfoTask(callback);
							infoTask = rti;
							rti.execute(new String[]{item.uri});
						}
						// Live streams are fully handled above; this break leaves the switch.
						break;
					}
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							final String title = metadata.getSongTitle();
							final String album = metadata.album;
							final String artist = metadata.artist;
							final String year = metadata.year;
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
							trackInfoTitle = title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Bundled files are opened from the APK assets under the playlist folder; for
					// example, folder "Audio460585/playlist_29" and URI "a.mp3" open
					// "Audio460585/playlist_29/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask ai = new AssetInfoTask(callback);
						infoTask = ai;
						try {
							String uri = item.uri;
							String playlistFolder = (playlist != null) ? playlist.folder : "Audio460585/playlist_29";
							if ((playlistFolder != null) && !"".equals(playlistFolder)) {
								uri = playlistFolder + "/"+ uri;
							}
							ai.execute(new AssetFileDescriptor[] {
									getAssets().openFd(uri) });

						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio460585.this.removeDialog(3);
									}
								});
							}
						}
						break;
					}

					RemoteInfoTask rti = new RemoteInfoTask(callback);
					infoTask = rti;
					rti.execute(new String[]{item.uri});
					break;
				}
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * Advances the seek bar and elapsed-time label once per second. It stops when the service is
	 * gone, when onStop has nulled the seek bar, or when the service no longer reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				final SeekBar sb = seekBar;
				if (sb == null) {
					return;
				}
				int seekPos = audioService.getCurrentPosition();
				String disp;
				if (seekPos != -1) {
					sb.setProgress(seekPos);
					disp = TimeFormatter.format(seekPos);
				} else {
					sb.setProgress(seekPos);
					disp = "0:00";
				}
				setCurrentTime(disp);
				if (audioService.isPlaying()) {
					sb.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Inflates the controls and wires the buttons, restores saved dialog and menu state, and then
	 * picks how to obtain the playlist. If the manager is idle, an expandable list is loaded
	 * asynchronously and a plain list is built from the resource arrays at once. If the manager is
	 * busy, its broadcast is awaited and the spinner shows while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460585_activity_title);

		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls under the ids of their own layout, which later
			// findViewById calls rely on.
			controlsView.setInflatedId(View.NO_ID);
			View v = controlsView.inflate();
			if (v == null) {
				controlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeResId == -1) themeResId = AppTheme.getThemeId(this);

		boolean playlistStarting = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was pending at save time counts as a restart and forces a fresh
			// playlist load.
			playlistStarting = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not restart
		// playback.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio460585_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio460585_track_types,
								R.array.Audio460585_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Max age 0 while an info dialog is pending or open, otherwise 86400000 ms (24
				// hours).
				loadPlaylist(playlistStarting || showingTrackInfo ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460585/playlist_29";
				expander = expander.addTracks(this,
						R.array.Audio460585_track_files,
						R.array.Audio460585_track_titles,
						R.array.Audio460585_track_descriptions,
						R.array.Audio460585_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
									R.array.Audio460585_track_types,
									R.array.Audio460585_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio460585_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adFrame);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * An accent of -1 means derive it from the toolbar theme's text color. The inactive color is a
	 * secondary shade of the accent when a toolbar theme exists, and equals the accent otherwise.
	 * Play, pause, previous, next and the time and title texts get the accent; the shuffle and
	 * repeat indicators get the inactive color.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = accent;
			}
		} else {
			accentColor = accent;
		}

		inactiveColor = accentColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
		}
		ImageView controlButton = (ImageView) findViewById(R.id.play);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView) findViewById(R.id.pause);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		controlButton = (ImageView) findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView) findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	/**
	 * The label is cached because the blink timer and progressUpdater also update it.
	 */
	private void setCurrentTime(String disp) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(disp);
		}
	}

	private void setTotalTime(String disp) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(disp);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed: an EXPANDED status re-runs expansion and a SAVED
		// status reloads with a 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus plStatus = Audio460585_PlaylistManager.loadStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			String eventName;
			String desc;
			// Play hands the list to the service and starts the list's current row.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(),
											  null,
											  this,
											  audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
										(playlist == null) ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName = getEventName();
					desc = getString(R.string.Audio460585_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
											  null,
											  this,
											  audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
											  null,
											  this,
											  audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisList()) {
					intent = new Intent(audioService.getPreviousAction(),
											  null,
											  this,
											  audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio460585.this,
									  R.string.error_no_playlist,
									  Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisList()) {
					intent = new Intent(audioService.getNextAction(),
											  null,
											  this,
											  audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio460585.this,
									  R.string.error_no_playlist,
									  Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast shows the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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
		}
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's
	 * current track and playback state when it is playing the same list.
	 */
	private void syncServicePlaylist(Playlist list) {
		if ((audioService != null) && (list != null)) {
			final Playlist actualPlaylist = audioService.getPlaylist();
			if (actualPlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the loaded one but is the same playlist,
				// the service's current track is carried into the new list. If the service's index
				// no longer points at its current item, that item is found by identity first and
				// then by URI. An index that is not valid in the new list leaves its cursor
				// unchanged.
				if (!actualPlaylist.matches(playlist)) {
					if (!actualPlaylist.isSamePlaylist(list)) {
						return;
					}
					int index = actualPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(actualPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = list.indexOf(item);
							if (index == -1) {
								index = list.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies playback broadcasts from the audio service to the controls; every broadcast is
	 * ignored unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisList()) return;

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service's title, shows pause, stops blinking and resets
					// the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						showTimeDisplay();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String currentTimez = "0:00";
						setCurrentTime(currentTimez);
						break;

					// Playing runs a full refresh, which also restarts the one-second progress
					// loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						showTimeDisplay();
						break;

					case Paused:
						updatePlayButtons(false);
						BlinkTimer bt = blinkHelperField;
						if (bt != null) {
							bt.start();
						}
						break;

					// Stopped resets the bar and time and clears a real title, leaving the
					// no_track placeholder in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String currentTime = "0:00";
						setCurrentTime(currentTime);
						updatePlayButtons(false);
						showTimeDisplay();
						String curTitle = currentTitle;
						if ((curTitle != null) && !curTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The rows redraw after every state change, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String disp = TimeFormatter.format(seekPos);
					setCurrentTime(disp);
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A real text is blanked while the service is
				// stopped and a real title is already shown.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if ((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);

			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				// Errors take over the title line until the next title change.
				if ((errorMessage != null)) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results. Load and expand install the manager's list with the
	 * saved modes, sync it into the service and redraw; a failed load triggers expansion; an
	 * expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean thisList = false;
				if (audioService != null) {
					final Playlist actualPlaylist = audioService.getPlaylist();
					// Computed before the playlist field is replaced, so it compares the service's
					// list with the old one. It can be true only when audioService is non-null,
					// which the setPlaylist call below relies on.
					thisList = (actualPlaylist == null) || actualPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460585_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();
					if (thisList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
						BlinkTimer it = blinkHelperField;
						if (it != null) {
							blinkHelperField.start();
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// playlist manager asks us to expand a playlist
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean thisList = false;
				if (audioService != null) {
					final Playlist actualPlaylist = audioService.getPlaylist();
					thisList = (actualPlaylist == null) || actualPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460585_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (thisList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden whether or not a list arrived.
				stopProgress();
			} else if ("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.ERROR".equals(action)) {
				String ps = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (ps != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the status text is
					// not one of its constants; only ERROR_EXPANDING has an effect here.
					PlaylistStatus plStatus = PlaylistStatus.valueOf(ps);
					switch (plStatus) {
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


}
