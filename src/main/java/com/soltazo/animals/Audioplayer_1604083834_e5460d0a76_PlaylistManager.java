/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared across the process, and reports each
 * outcome through local broadcasts. Every request first records a PlaylistStatus through
 * setStatus, which also writes it to private shared preferences so that readStatus, isLoading,
 * isSaving and isExpanding can check progress from elsewhere in the process. Cancel requests are
 * acted on in onStartCommand on the main thread, before they are queued, by setting the volatile
 * flag and marking the active loader or expander. Expand works on the playlist left by an earlier
 * load, so a load should be queued before it.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class
Audioplayer_1604083834_e5460d0a76_PlaylistManager
	extends
		IntentService
{
	// ------------------------------------------------------------------------
	// Public constants
	// ------------------------------------------------------------------------
	
	public static final long DEFAULT_PLAYLIST_CACHE_MAX_AGE_MILLISECS = 86400000; // 24 hours
	
	/**
	 * LOAD, SAVE and EXPAND are handled in onHandleIntent; CANCEL takes effect in onStartCommand,
	 * and its queued copy does nothing.
	 */
	public static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; ERROR and
	 * NOT_LOADED carry the current status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the ACTION_ and BROADCAST_ strings, so getActionPrefix
	 * does not match them.
	 */
	public static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// ------------------------------------------------------------------------
	// Theory of operation:
	//
	// This class defines an IntentService, so it queues all Intents sent to it.
	// Therefore, it will process an "expand current playlist" Intent only after
	// the processing of any preceding "load" or "save" Intent is done.
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Member data
	// ------------------------------------------------------------------------
	
	private			volatile boolean				cancelled;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private			volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	
	private					LocalBroadcastManager		localBroadcastManager;
	
	/**
	 * Static because IntentService stops itself once its queue is empty, so a later request may
	 * run in a new instance that still needs the playlist from the previous load.
	 */
	private	static			Playlist					currentPlaylist;			// In-memory copy of the current playlist
	
	/**
	 * Set on the worker thread and cancelled from the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private			volatile Playlist.PlaylistLoader	playlistStore;
	private			volatile Playlist.PlaylistExpander	playlistExpander;
	
	// ------------------------------------------------------------------------
	// Package routines
	// ------------------------------------------------------------------------
	
	static Intent
	newLoadIntent(
		final Context	context,
		final String	filename
	)
	{
		// A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
		// when maxAgeMillisecs > 0.
		final Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1604083834_e5460d0a76_PlaylistManager.class
				);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
		
		return intent;
	}
	
	static PlaylistStatus
	readStatus(
		final ContextWrapper context
	)
	{
		// Stays UNKNOWN when the preference has no STATUS key, for example before the first
		// request is handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context
				.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager", Context.MODE_PRIVATE);
		
		// writeStatusPref stores PlaylistStatus.name(), which valueOf turns back into the same
		// constant.
		if ((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String
	getActionPrefix()
	{
		// Every ACTION_ and BROADCAST_ constant starts with this prefix, so a receiver can match
		// all of them with one check.
		return ("com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager.");
	}
	
	static void
	setCurrentPlaylist(
		final Playlist playlist
	)
	{
		// Not synchronized; onHandleIntent also writes this field from the worker thread.
		currentPlaylist = playlist;
		return;
	}
	
	static Playlist
	getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	static boolean
	isExpanding(
		final ContextWrapper wrapper
	)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean
	isLoading(
		final ContextWrapper wrapper
	)
	{
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save.
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean
	isSaving(
		final ContextWrapper wrapper
	)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	// ------------------------------------------------------------------------
	// Event handlers
	// ------------------------------------------------------------------------
	
	public
	Audioplayer_1604083834_e5460d0a76_PlaylistManager(
	)
	{
		// Call super with name of IntentService worker thread
		super("Audioplayer_1604083834_e5460d0a76_PlaylistManager");
		return;
	}
	
	@Override
	public void
	onCreate(
	)
	{
		// The broadcast manager must be set here, because onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		super.onCreate();
		
		// Get a reference to the LocalBroadcastManager (from Android Support
		// package)
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		return;
	}
	
	@Override
	public void
	onDestroy(
	)
	{
		// Cancel load if in progress
		if ((status != PlaylistStatus.SAVING)
				&& (playlistStore != null)
				&& (playlistStore.isOpening() || playlistStore.isLoading()))
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Cancel expansion if in progress
		if ((playlistExpander != null)
				&& (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
		
		return;
	}
	
	@Override
	public int
	onStartCommand(
		final Intent	intent,
		final int		flags,
		final int		startId
	)
	{
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches the worker
		// while it is busy instead of waiting in the queue behind the task.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Once set, the flag stays true for the rest of this instance's life, so later
				// loads and expands handled by it report as cancelled.
				cancelled = true;
				
				// Cancel load if in progress
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				// Cancel expansion if in progress
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stopping the service also leads to onDestroy, which repeats the cancellation
				// checks.
				stopSelf();
			}
		}
		
		// The super call queues every intent, CANCEL included, for onHandleIntent on the single
		// worker thread.
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void
	onHandleIntent(
		final Intent intent
	)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before any work so that readers polling isLoading see LOADING for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_CACHE_MAX_AGE_MILLISECS);
				
				// A missing filename is sent on as null, so the error broadcast carries no
				// EXTRA_FILENAME.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				final Playlist playlist = loadPlaylist(
						filename,
						maxAgeMillisecs);
				
				// Checked after loadPlaylist returns, so a cancel that arrives during the load
				// throws away even a playlist that loaded successfully.
				if (cancelled
						|| ((playlistStore != null)
								&& playlistStore.isCancelled())
						|| ((playlistExpander != null)
								&& playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// When null comes back, loadPlaylist has already set NOT_FOUND, STALE or
				// ERROR_LOADING, or left LOADING if the open was cancelled, and that name goes out
				// in EXTRA_STATUS.
				if (playlist == null)
				{
					// Notify users that Intent has been processed but playlist
					// wasn't loaded
					{
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					
					return;
				}
				
				// playlist != null, notify users that Intent has been processed
				// and provide playlist ID so calling activity can know if it's
				// time to update its local copy of the playlist
				currentPlaylist = playlist;
				
				{
					// currentPlaylist is assigned before this broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist inputPlaylist =
						Audioplayer_1604083834_e5460d0a76_PlaylistManager.currentPlaylist;
				
				// Expand needs a playlist from an earlier load or setCurrentPlaylist; otherwise it
				// ends with ERROR_EXPANDING and no playlist ID in the broadcast.
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				// Captured first so that every later error broadcast can name the playlist being
				// expanded.
				final String playlistId = inputPlaylist.id;
				
				// Get resource IDs, then load the arrays those IDs represent
				final int filesResId = intent
						.getIntExtra(
								EXTRA_FILES_RES_ID,
								0);
				final int titlesResId = intent
						.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
								0);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				// Needs the flag set and a filename that is not empty; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
						&& (intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false)));
				
				Playlist playlist = null;
				
				// Checked before any resources are read, so a cancel that was already received
				// skips all the work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					playlist = null;
					return;
				}
				else
				{
					final Resources resources = getResources();
					if (resources == null)
						playlist = null;
					else if ((playlistExpander = new Playlist.PlaylistExpander(
									inputPlaylist.id,
									inputPlaylist.name)) == null)
						playlist = null;
					else
					{
						// All four arrays are read on the worker thread and handed together to
						// setTracks below.
						final String files[] =
								resources.getStringArray(filesResId);
						final String titles[] =
								resources.getStringArray(titlesResId);
						final String descriptions[] =
								resources.getStringArray(descriptionsResId);
						final String trackTypes[] =
								resources.getStringArray(trackTypesResId);
						// Carry over the state of the current playlist
						playlistExpander.currentIndex = inputPlaylist.currentIndex;
						playlistExpander.shuffle = inputPlaylist.shuffle;
						playlistExpander.currentPosition = inputPlaylist.currentPosition;
						playlistExpander.repeat = inputPlaylist.repeat;
						final Playlist.PlaylistExpander expander =
								playlistExpander.setTracks(
										files,
										titles,
										descriptions,
										trackTypes);
						playlist = expander.build();
					}
				}
				
				// A cancel from the main thread may arrive while build() runs; this check stops a
				// cancelled expansion from being published even when build returned a playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				
				if (playlist == null)
				{
					// Notify caller that Intent has been processed but current
					// playlist wasn't expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					// Notify caller that Intent has been processed and provide
					// expanded playlist ID so calling activity can know if it's
					// time to update its local copy of the playlist
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist before the broadcast goes out and
					// before currentPlaylist is replaced.
					AudioService.playlistExpanded(playlist);
					
					{
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make currentPlaylist point to new, expanded playlist
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					
					// Saving on the same worker thread right away means the saved file matches the
					// expanded playlist; status then goes EXPANDED, SAVING, then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
						
						return;
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filenameToSave =
						intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds at this point; if it is null, the result is
				// ERROR_SAVING and an error broadcast.
				savePlaylist(
						Audioplayer_1604083834_e5460d0a76_PlaylistManager.currentPlaylist,
						filenameToSave);
				
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing, cancellation was handled in onStartCommand()
			}
		}
		
		return;
	}
	
	// ------------------------------------------------------------------------
	// Private routines
	// ------------------------------------------------------------------------
	
	private Playlist
	loadPlaylist(
		final String	filename,
		final long		maxAgeMillisecs
	)
	{
		// Returns null on every path except a successful load, and each of those paths leaves a
		// status explaining why.
		Playlist	playlist = null;
		boolean		notifyAndReturn = false;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
			playlist = null;
		else
		{
			try {
				// Taken before open, so the age measures how old the file was when the request
				// began.
				final long nowTimestamp = System.currentTimeMillis();
				
				playlistStore.open(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.isFailed())
				{
					// Cancelled or failed while opening, nothing to load
					playlist = null;
					if (playlistStore.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					notifyAndReturn = true;
				}
				else
				{
					// Example: with the 24 h default, a file modified 25 h ago has an age of
					// 90,000,000 ms, which is more than 86,400,000, so the result is STALE; a
					// negative age, meaning the file's time is later than now, is also STALE.
					final long fileAgeMillisecs = nowTimestamp - playlistStore.lastModified;
					
					if ((maxAgeMillisecs > 0)
							&& ((fileAgeMillisecs < 0)
								|| (fileAgeMillisecs > maxAgeMillisecs)))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						notifyAndReturn = true;
					}
				}
				
				if (!notifyAndReturn)
				{
					// Load runs only when the open succeeded and the file is fresh enough or no
					// age limit applies.
					playlist = playlistStore.load(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if
		
		return (playlist);
	}
	
	private void
	savePlaylist(
		final Playlist	playlist,
		final String	filename
	)
	{
		// Validation comes first: a null playlist or a missing or empty filename skips the write
		// and goes straight to ERROR_SAVING.
		boolean error = ((playlist == null)
				|| (filename == null)
				|| "".equals(filename));
		
		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets a cancel from onStartCommand reach the saver, while
			// onDestroy's SAVING check leaves it alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null)
				return;
			else
			{
				try {
					playlistStore.save(this, filename);
					error = false;
				}
				catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		// Every call ends in exactly one broadcast, SAVED or ERROR, after the matching status is
		// set.
		if (!error)
		{
			// Notify caller that Intent has been processed and the playlist
			// has been saved
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		
		return;
	}
	
	private void
	setStatus(
		final PlaylistStatus status
	)
	{
		// Both the field and the preference are updated, and broadcastError reads the field, so
		// setStatus has to come before broadcastError.
		this.status = status;
		
		// Save status in SharedPreferences so callers in the same process can
		// know what's happening.
		writeStatusPref("STATUS", status);
		
		return;
	}
	
	private void
	broadcastError(
		final String	filename,
		final String	playlistId
	)
	{
		// Notify users that Intent has been processed but playlist wasn't
		// expanded/loaded
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports the status set just before this call, for example
		// CANCELLED_EXPANDING or ERROR_SAVING.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
		return;
	}
	
	private void
	broadcastPlaylistSaved(
		final String filename
	)
	{
		// Notify users that Intent has been processed and provide the name
		// of the file the playlist was saved to
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is always included here, because savePlaylist only gets to this method when
		// the filename is non-null and not empty.
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
		
		return;
	}
	
	private void
	writeStatusPref(
		final String			key,
		final PlaylistStatus	status
	)
	{
		// Uses the same preferences name as readStatus, so both read and write the same stored
		// status.
		final SharedPreferences prefs = getSharedPreferences(
				"com.soltazo.animals.Audioplayer_1604083834_e5460d0a76.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call on another thread sees the
				// new status as soon as this returns.
				editor.commit();
			}
		}
	}
}
