/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued intent at a time, and reports each outcome as a local broadcast. The current playlist
 * sits in a static field shared with callers, and a successful load or expand replaces it. Each
 * status change is kept in a volatile field and also committed to shared preferences, so the
 * static helpers can read it without binding to the service. A CANCEL intent is handled in
 * onStartCommand on the main thread, which lets it reach the loader or expander while
 * onHandleIntent is still busy with earlier work.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460766_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist read by the EXPAND and SAVE actions. broadcastLoaded and
	 * broadcastExpanded replace it, and so can setCurrentPlaylist from outside.
	 */
	private static Playlist sCurrentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile boolean mCancelled;
	
	private LocalBroadcastManager mBroadcastManager;
	
	/**
	 * Returns UNKNOWN when no status was ever saved, so callers never get null.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		SharedPreferences pref = c.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager", MODE_PRIVATE);
		return (pref != null && pref.contains("STATUS")) ? 
				PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check. A LOAD intent built without this extra
	 * gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.action.LOAD", null, ctx, Audio460766_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //0 means no max
		return intent;
	}
	
	/**
	 * The action and broadcast strings all start with this prefix, for example the prefix followed
	 * by "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.";
	}
	
	public Audio460766_PlaylistManager() {
		super("Audio460766_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The CANCEL intent still goes on to super and is queued, but onHandleIntent has no branch for
	 * it, so it does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing sets this back to false, so a LOAD or EXPAND already queued in this
				// instance finishes as cancelled.
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so shutting down does not cut off a save in
		// progress.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, which applies only when the extra is missing.
				final long maxAgeMsecs = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
					// Cancellation is checked before the result, so a playlist that was read just
					// before a cancel is thrown away.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// mStatus here was left by loadPlaylist as STALE, NOT_FOUND or
						// ERROR_LOADING, and it goes into the broadcast.
						broadcastNotLoaded(filename);
					} else {
						broadcastLoaded(filename, playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so that later changes to the static field do not affect this
				// run.
				final Playlist oldPlaylist = sCurrentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean save = !"".equals(filename) && 
						intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the old playlist's id and name, and author,
						// link, description and image URL are copied in before expanding.
						mExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (mExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							mExpander.author = oldPlaylist.author;
							mExpander.link = oldPlaylist.link;
							mExpander.description = oldPlaylist.description;
							mExpander.imageUrl = oldPlaylist.imageUrl;
							newPlaylist = mExpander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins even if a playlist was built.
				if (mExpander != null && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the old playlist before broadcastExpanded swaps the static
					// field to the new one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					broadcastExpanded(oldPlaylistId, newPlaylist);
					// Saving comes after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else { //playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist oldPlaylist = sCurrentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(oldPlaylist, filename);
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IO error, and sets a
	 * matching status for each of these except a plain cancel. The age is measured from the time
	 * captured before loading. For example, with a maxAge of 86400000 and a timestamp 90000000 ms
	 * before now, the result is STALE. A timestamp later than now gives a negative age, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (mLoader.isCancelled() || mLoader.hasFailed()) {
					if (mLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long ageMsecs = now - mLoader.timestamp;
				if (maxAge > 0 && (ageMsecs < 0 || ageMsecs > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Reached only when the file passed the age check, and only then is AudioService
				// told about the load.
				playlist = mLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The new loader replaces mLoader while the status is SAVING, which keeps onDestroy from
	 * cancelling it. Bad arguments and an IOException both fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes the preferences synchronously, so readStatus in other components sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		mBroadcastManager.sendBroadcast(bc);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent bc = new Intent();
			bc.setAction("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.broadcast.PLAYLIST_LOADED");
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending because LocalBroadcastManager delivers later
			// on the main thread, and by then receivers calling getCurrentPlaylist get the new
			// playlist.
			sCurrentPlaylist = playlist;
			bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
			bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			mBroadcastManager.sendBroadcast(bc);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", mStatus.name());
		bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		mBroadcastManager.sendBroadcast(bc);
	}
	
	private void broadcastExpanded(String oldPlaylistId, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent bc = new Intent();
			bc.setAction("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			sCurrentPlaylist = newPlaylist;
			bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			mBroadcastManager.sendBroadcast(bc);
		}
	}
	
	/**
	 * The status is always included, while the filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		}
		if (oldPlaylistId != null) {
			bc.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
		}
		mBroadcastManager.sendBroadcast(bc);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460766.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
