/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, one request at a time on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static readStatus helpers can report progress to other
 * components. The static currentPlaylist is shared state: a successful load or expand replaces it,
 * and expand and save work on whatever it holds. A CANCEL intent is caught in onStartCommand on
 * the main thread and flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for loading and saving a playlist asynchronously. 
 * 
 * Uses the LocalBroadcastManager to broadcast intents so that they can be processed by the 
 * appropriate activity.
 */
public class Audio460665_PlaylistManager extends IntentService
{
		public static final String BROADCAST_ACTION_BASE = 
				"com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.";
		public static final String ACTION_BASE = 
				"com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.action.";
		/**
		 * Outgoing broadcast actions that receivers filter on; every one is sent with
		 * CATEGORY_DEFAULT.
		 */
		public static final String PLAYLIST_LOADED_BROADCAST =	BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_SAVED_BROADCAST =	BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED_BROADCAST =BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
		public static final String PLAYLIST_MANAGER_ERROR_BROADCAST = BROADCAST_ACTION_BASE + "ERROR";
		/**
		 * Request actions handled in onHandleIntent, except CANCEL_ACTION, which onStartCommand
		 * acts on as soon as it arrives.
		 */
		public static final String LOAD_PLAYLIST_ACTION = ACTION_BASE + "LOAD";
		public static final String SAVE_PLAYLIST_ACTION = ACTION_BASE + "SAVE";
		public static final String EXPAND_PLAYLIST_ACTION = ACTION_BASE + "EXPAND";
		public static final String CANCEL_ACTION = ACTION_BASE + "CANCEL";
		public static final String FILENAME_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
		public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
		public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/**
		 * A value of 0 or less disables the staleness check in loadPlaylist; a load intent without
		 * this extra uses 86400000 ms, one day.
		 */
		public static final String MAX_AGE_MILLISECS_EXTRA = 
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

		/**
		 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on
		 * the worker thread.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Set by a CANCEL intent and not cleared anywhere here, so later load and expand requests
		 * on the same service instance also report as cancelled.
		 */
		private volatile boolean cancelled;
		/**
		 * Static, so it outlives a single service instance and is what the static accessors and
		 * the expand and save actions read.
		 */
		private static Playlist currentPlaylist;
		private LocalBroadcastManager broadcaster;
		/**
		 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
		 * the worker thread replaces them.
		 */
		private volatile Playlist.PlaylistLoader playlistLoader;
		private volatile Playlist.PlaylistExpander playlistExpander;
			
		/**
		 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
		 * stored text is not a constant name, which cannot happen for values written by
		 * saveStatus.
		 */
		static PlaylistStatus readStatus(ContextWrapper context)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = 
					context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager",
							Context.MODE_PRIVATE); 
			if(prefs != null && prefs.contains("STATUS"))
			{
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
			return status;
		}
		
		static public String getActionPrefix()
		{
			// Both BROADCAST_ACTION_BASE and ACTION_BASE start with this string, so a receiver can
			// match either kind of action with startsWith.
			return "com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.";
		}
		
		/**
		 * Reads the persisted status, not the instance field, so it works from any context without
		 * a reference to the service.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = 
					Audio460665_PlaylistManager.readStatus(context);
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

		static boolean isExpanding(ContextWrapper context)
		{
			PlaylistStatus status = 
					Audio460665_PlaylistManager.readStatus(context);
			return status == PlaylistStatus.EXPANDING;
		}

		static boolean isSavingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = 
					Audio460665_PlaylistManager.readStatus(context);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

		static void setCurrentPlaylist(Playlist playlist)
		{
			currentPlaylist = playlist;
		}
		
		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}
		
		static Intent createLoadIntent(Context context, String filename)
		{
			Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
					Audio460665_PlaylistManager.class);
			intent.putExtra(FILENAME_EXTRA, filename);
			// A max age of 0 accepts the file whatever its age, unlike an intent without this
			// extra, which is limited to one day.
			intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
			return intent;
		}
		
		private void broadcastPlaylistSaved(String filename)
		{
			Intent loadIntent = new Intent();
			loadIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadIntent.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(loadIntent);
		}

		private void broadcastError(String filename, String playlistId)
		{
			Intent loadIntent = new Intent();
			loadIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends the current status field, so callers set the failure status before calling
			// this; null filename or id is simply left out.
			loadIntent.putExtra(STATUS_EXTRA, status.name());
			if(filename != null)
				loadIntent.putExtra(FILENAME_EXTRA, filename);
			if(playlistId != null)
				loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
			broadcaster.sendBroadcast(loadIntent);
		}

		private void setStatus(PlaylistStatus status)
		{
			// The field is updated before the commit so this instance and readStatus agree once
			// the call returns.
			this.status = status;
			saveStatus("STATUS", status);
		}
		
		private void saveStatus(String key, PlaylistStatus status)
		{
			SharedPreferences prefs = 
					getSharedPreferences("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager",
							Context.MODE_PRIVATE); 
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putString(key, status.name());
			    	// commit writes synchronously, so readStatus called right after sees the new
			    	// value.
			    	prefsEditor.commit();
				}
			}
		}
		
		/**
		 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. All
		 * but a cancel set a status here; a cancel leaves it unchanged.
		 */
		private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
		{
			Playlist playlist = null;
	        playlistLoader = new Playlist.PlaylistLoader();
	        if(playlistLoader != null)
	        {
		        try
		        {
		        	// The clock is read before loading; for the check below, age is this time
		        	// minus the timestamp stored in the file. With maxAge 86400000 and a timestamp
		        	// 100000000 ms earlier, age exceeds the limit, status becomes STALE and null
		        	// is returned. A timestamp in the future gives a negative age and is also
		        	// treated as stale.
		        	long creationTimeMillisecs = System.currentTimeMillis();
		        	playlistLoader.load(this, fileName);
	    		
		        	// A cancelled loader matches neither branch, so status stays LOADING and
		        	// onHandleIntent reports the cancel.
		        	if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
		        	{
		        		long ageMillisecs = creationTimeMillisecs - playlistLoader.timestamp;
		        		if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
		        			setStatus(PlaylistStatus.STALE);
		        		else
		        		{
		        			playlist = playlistLoader.readPlaylist(this);
		        			setStatus(PlaylistStatus.FRESH);
		        			// AudioService is notified here, before onHandleIntent checks for a
		        			// cancel and sends the loaded broadcast.
		        			AudioService.onPlaylistLoaded(playlist);
		        		}		
		        	}
		        	else if(playlistLoader.hasFailed())
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        }
				catch (FileNotFoundException e)
				{
					// FileNotFoundException is a subclass of IOException, so it has to be caught
					// first to get its own NOT_FOUND status.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        }
	        return playlist;
		}
		
		private void savePlaylist(Playlist playlist, String filename)
		{
			// A null playlist or a null or empty filename skips to ERROR_SAVING and an error
			// broadcast.
			if(playlist != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
		        // This replaces the loader field; onDestroy checks for SAVING so that it does not
		        // cancel this loader mid-save.
		        playlistLoader = new Playlist.PlaylistLoader(playlist);
				if(playlistLoader == null)
					return;
		        try
		        {
		        	playlistLoader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
			        return;
		        }
				catch (IOException e)
				{
					// After the trace is printed, control falls through to ERROR_SAVING and the
					// error broadcast.
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		public Audio460665_PlaylistManager()
		{
			super("Audio460665_PlaylistManager");
		}

		@Override
		public void onCreate()
		{
			super.onCreate();
			// Must be set here because every broadcast helper uses it on the worker thread.
			broadcaster = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy()
		{
			if(status != PlaylistStatus.SAVING && playlistLoader != null && 
					(playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			{
				playlistExpander.cancel();
			}				
			super.onDestroy();
		}

		/**
		 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
		 */
		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
			{
				final String action = intent.getAction();
				if (LOAD_PLAYLIST_ACTION.equals(action))
				{
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Defaults to one day when the sender did not set a max age.
					long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
							86400000L);
					
					if (filename == null || "".equals(filename))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				        // The cancel check comes first, so a cancel wins even when a playlist was
				        // read; loadPlaylist may already have set FRESH and notified AudioService
				        // in that case.
				        if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				        		(playlistExpander != null && playlistExpander.isCancelled()))
				        {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
				        }
				        else if(playlist != null)
				        {
					        // Broadcast an intent to indicate that the playlist was loaded successfully 
				        	if(playlist != null)
				        	{
						        Intent loadIntent = new Intent();
						        loadIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // currentPlaylist changes only on success; a failed or stale load
						        // leaves the previous one in place.
						        currentPlaylist = playlist;
						        loadIntent.putExtra(FILENAME_EXTRA, filename);
						        loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						        broadcaster.sendBroadcast(loadIntent);
				        	}
				        }
				        else
				        {
							Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
					        // ERROR_LOADING as set in loadPlaylist.
					        loadIntent.putExtra(STATUS_EXTRA, status.name());
							loadIntent.putExtra(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast(loadIntent);
				        }
					}
				} 
				else if (EXPAND_PLAYLIST_ACTION.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					// The current playlist is the "base" playlist that will be expanded
					final Playlist basePlaylist = currentPlaylist;
					if(basePlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					Playlist playlist = null;
					String playlistID = basePlaylist.id;
					// Get extras that identify the resources required for expanding the playlist
			        int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			        int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			        int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			        int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			        boolean saveAfterExpanding = false;
			        
			        String filename = intent.getStringExtra(FILENAME_EXTRA);
			        // getStringExtra returns null when the extra is absent, and null is not "", so
			        // the save flag is still read; savePlaylist then gets a null name and reports
			        // ERROR_SAVING.
			        if(!"".equals(filename))
			        	saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					if(cancelled)
			        {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
			        }
					else if(basePlaylist != null)
					{
						// Get resources needed to do the expansion of the base playlist
						Resources res = getResources(); 
						if(res != null)
						{
				        	// The expander keeps the base id and name and copies the metadata
				        	// fields, so the expanded playlist has the same identity as the base.
				        	playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, 
				        			basePlaylist.name);
				        	if(playlistExpander != null)
				        	{
						        String[] files = res.getStringArray(filesResID);
						        String[] titles = res.getStringArray(titlesResID);
						        String[] descriptions = res.getStringArray(descriptionsResID);
						        String[] trackTypes = res.getStringArray(trackTypesResID);
				        		playlistExpander.author = basePlaylist.author;
				        		playlistExpander.imageUrl = basePlaylist.imageUrl;
				        		playlistExpander.description = basePlaylist.description;
				        		playlistExpander.link = basePlaylist.link;
						        playlist = playlistExpander.expand(files, titles, 
					        			descriptions, trackTypes).build();
				        	}
						}
					}
					// A cancel during expand() is taken over any result it built.
					if(playlistExpander != null && playlistExpander.isCancelled())
			        {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
			        }
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
				        // AudioService gets the base playlist, while the broadcast and
				        // currentPlaylist get the expanded one.
				        AudioService.onPlaylistExpanded(basePlaylist);
						if(playlist != null)
						{
					        // Broadcast an intent to indicate that the playlist was expanded successfully 
							Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
				        
				        // savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING and sends
				        // its own broadcast.
				        if(saveAfterExpanding)
				        	savePlaylist(playlist, filename);
					}
					else
			        {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
			        }
				}
				else if (SAVE_PLAYLIST_ACTION.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever currentPlaylist holds at the time this request runs, which
					// may be the result of an earlier load or expand.
					savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
				}
			}
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Runs on the main thread as each intent arrives, before it is queued, so a cancel can
			// reach the work already running on the worker thread.
			if (intent != null)
			{
				final String action = intent.getAction();
				if (CANCEL_ACTION.equals(action))
				{
					cancelled = true;

					if(playlistLoader != null)
					{
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if(playlistExpander != null)
					{
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
			// The CANCEL intent is still handed on and queued; onHandleIntent later matches no
			// branch for it.
			return super.onStartCommand(intent, flags, startId);
		}
}
