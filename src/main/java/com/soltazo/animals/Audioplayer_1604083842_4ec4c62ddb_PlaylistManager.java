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

/**
 * Playlist-related operations (loading, expanding and saving playlists) which can take
 * some time to complete. They are executed on a separate thread to avoid blocking the UI.
 */
public class Audioplayer_1604083842_4ec4c62ddb_PlaylistManager extends IntentService
{
/**
 * Filename param for actions which operate on a playlist file. Expected type: String. 
 */
public static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";

/**
 * Maximum age of the loaded playlist file in millisecs. If not specified, the default value is 86400000 (24 hours).
 * A value of 0 or less accepts a playlist file of any age.
 *  
 * Expected type: long. 
 */
static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
/**
 * 86400000 ms is 24 h × 60 min × 60 s × 1000 ms; applied only when the intent carries no max-age
 * extra.
 */
static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

/**
 * If true, the playlist will be saved to a local file after it is expanded.
 * Expected type: boolean. 
 */
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * String array resource ids which are used when expanding the current playlist.
 * These params are passed to PlaylistManager in an Intent. 
 */
static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

/**
 * Name of the created IntentService child thread. 
 */
private static final String THREAD_NAME = "Audioplayer_1604083842_4ec4c62ddb_PlaylistManager";

/**
 * Broadcast notifications sent by PlaylistManager.
 */
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_PLAYLIST_ERROR = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.broadcast.ERROR";

/**
 * Status param for broadcast notifications.
 */
public static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";

/**
 * Playlist id extra included in broadcast notifications. Expected type: String.
 */
public static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";

/**
 * Preferences file name for persisting data between multiple instances of 
 * PlaylistManager and other components.
 */
private static final String PREF_FILENAME = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager";

/**
 * Preferences key of the current PlaylistManager status. 
 */
private static final String PREF_STATUS = "STATUS";

/**
 * Commands (actions) to be executed on the playlist.
 */
public static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.action.LOAD"; 
public static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.action.EXPAND";
public static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.action.SAVE"; 
public static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.action.CANCEL";

/**
 * Last loaded (or expanded) playlist can be read from here by other components.
 */
static private Playlist lastPlaylist;

/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent reads
 * these fields on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

private volatile boolean cancelled;
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;

private LocalBroadcastManager broadcastManager;

/**
 * Create an Intent for loading the specified playlist file.
 * 
 * @param context
 * @param filename - name of the file to be loaded
 * 
 * @return Intent for loading the playlist
 */
static Intent createLoadIntent(Context context, String filename) 
{
	// Passing 0 as max age makes the load accept a playlist file of any age, so intents built here
	// never end in STALE.
	Intent intent = new Intent(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.class);
	intent.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	
	return intent;
}

/**
 * @see android.app.IntentService#IntentService(String)
 */
public Audioplayer_1604083842_4ec4c62ddb_PlaylistManager() 
{
	// The name given here labels the single worker thread; intents are handled one at a time in
	// arrival order.
	super(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.THREAD_NAME);
}

@Override
public void onCreate()
{
	super.onCreate();
	
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() 
{
	// If saving operation has been started, allow it to complete
	if ((status != PlaylistStatus.SAVING) && (loader != null))
	{
		// The loader is left alone while the status is SAVING, so a save already in progress can
		// finish after the service is destroyed.
		if (loader.isRunning() || loader.isPending())
		{
			// Notify the loader that it has been cancelled.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
	}
	
	// Any expansion that is running or pending is cancelled; unlike loading, saving does not
	// protect it.
	if ((expander != null) && (expander.isRunning() || expander.isPending()))
	{
		// Notify the expander that it has been cancelled.
		expander.cancel();
	}
		
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) 
{
	if (intent != null) 
	{
		final String action = intent.getAction();
		
		// A new file must be loaded
		if (Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.ACTION_LOAD.equals(action)) 
		{
			// Status is written to preferences before any check, so other components see LOADING
			// even if the request then fails.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME);
			// A missing max-age extra falls back to 24 hours; createLoadIntent always sets 0
			// instead.
			long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);			
			
			// If no filename param is given, report an error
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				// Notify the Activity about the error
				broadcastError(filename, null);
				
				return;
			}
			
			// Cancellation is checked only after loadPlaylist returns, so a cancel during loading
			// still lets the file read run to its end.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);			
			
			// A stale expander from an earlier EXPAND, or the shared cancelled flag, also makes
			// this load count as cancelled.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Notify the Activity about the error
				broadcastError(filename, null);
				
				return;
			}
			
			// If a playlist has been loaded and not cancelled, notify the Activity
			if (playlist != null)
			{
				// Read in the broadcast notification the ID of the playlist that is loaded
				String playlistId = (playlist != null) ? playlist.id : ""; 
				
				// Create the broadcast notification, add the Action, Category and filename and send it to the Activity
				Intent broadcast = new Intent();
				broadcast.setAction(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is set only on success, so a failed load keeps the previous
				// playlist available to readers.
				lastPlaylist = playlist;
				broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME, filename);
				broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
				broadcastManager.sendBroadcast(broadcast);
			}
			else 
			{
				// Create the broadcast notification, add the Action, Category and status and send it to the Activity
				Intent broadcast = new Intent();
				broadcast.setAction(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carries the reason for failure: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the loader was cancelled or failed without throwing.
				broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_STATUS, status.name());
				broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		
		// An existing playlist must be expanded further
		else if (Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			
			// The field is read once into a local so a concurrent setLastPlaylist cannot swap the
			// base playlist midway.
			final Playlist oldPlaylist = lastPlaylist;
			
			// Without a previous playlist there is nothing to expand
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// Notify the Activity about the error
				broadcastError(null, null);
				
				return;
			}
			
			String playlistId = oldPlaylist.id;
			
			// Get the string array resource Ids as param
			final int filesResId = intent.getIntExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
						
			// Get filename and check if the playlist should be saved after expanding
			final String filename = intent.getStringExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME);				
			// An empty filename turns saving off; a null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean save = "".equals(filename) ? false : intent.getBooleanExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// If the expanding operation has been cancelled, nothing is expanded
			if (cancelled)
			{					
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Notify the Activity about the error
				broadcastError(null, oldPlaylist.id);
				return;
			}
			
			// Expand the previous playlist; the result is placed in the 
			// "lastPlaylist" static field, so that is can be used from all Activity restarts
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name); 
						
					if (expander != null)
					{
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypesStr = resources.getStringArray(trackTypesResId);
						
						// Take over the settings of the previous playlist
						expander.shuffleMode = oldPlaylist.shuffleMode;
						// Track, position, shuffle and repeat settings are copied so playback can
						// go on unchanged in the expanded list.
						expander.currentTrack = oldPlaylist.currentTrack;
						expander.repeatMode = oldPlaylist.repeatMode;
						expander.currentPosition = oldPlaylist.currentPosition;
						
						Playlist newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypesStr).build();
						
						expandedPlaylist = newPlaylist;
					}					
				}
			}
			
			// Checked after the build so a cancel that arrived while tracks were being added
			// reports CANCELLED_EXPANDING rather than EXPANDED.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Notify the Activity about the error
				broadcastError(null, playlistId);
				
				return;
			}
			
			// If the playlist expanding operation was successfully completed, 
			// send a broadcast notification to the Activity
			if (expandedPlaylist != null)  
			{	
				setStatus(PlaylistStatus.EXPANDED);
				
				// Notify the AudioService about the expanded playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Read in the broadcast notification the ID of the playlist that is just expanded.
				// Create the broadcast notification and send it to the Activity
				Intent broadcast = new Intent();
				broadcast.setAction(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
				
				if (expandedPlaylist != null) 
				{
					// The expanded playlist replaces the old one only after the cancel check, so a
					// cancelled expansion leaves lastPlaylist unchanged.
					lastPlaylist = expandedPlaylist;				
					
					broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
					
				if (save) 
				{
					// The broadcast is sent before saving, so receivers get EXPANDED and then,
					// later, SAVED or an error.
					savePlaylist(expandedPlaylist, filename);
				}					
			}
			else 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// Notify the Activity about the error
				broadcastError(null, playlistId);
			}
		}
		
		// Save a playlist
		else if (Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME);
			// This saves whatever lastPlaylist holds when the intent is handled, which may be
			// newer than when the intent was sent.
			savePlaylist(lastPlaylist, filename);
		}
		
		// Cancelling is already handled in onStartCommand
		else if (Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.ACTION_CANCEL.equals(action))
		{
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) 
{
	if (intent != null) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect right away instead of waiting behind queued work.
		String action = intent.getAction();
		
		// Cancel the playlist operations
		if (Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// This will make the pending operations stop as cancelled.
			cancelled = true;
			
			// Notify the loader and the expander that they have been cancelled
			if (loader != null) 
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (expander != null) 
			{
				expander.cancel();
			}
			
			// stopSelf leads to onDestroy, which cancels again unless the status is SAVING.
			stopSelf();
		}
	}
	
	return super.onStartCommand(intent, flags, startId);
}

/**
 * Load a playlist from the specified file.
 * 
 * @param playlistFileName - name of the playlist file to be loaded.
 * @param maxAgeMillisecs - maximum age of the playlist file in millisecs; 0 or less accepts any age.
 * 
 * @return the loaded playlist, or null if it could not be loaded
 */
private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
{
	loader = new Playlist.PlaylistLoader();
	
	Playlist playlist = null;		
	
	if (loader != null) 
	{
		try 
		{
			// The time is taken before loading, so a slow load does not make the file look older.
			long currentTime = System.currentTimeMillis();
						
			// Load the playlist file
			loader.load(this, playlistFileName);
				
			if (!loader.isCancelled() && !loader.hasFailed())
			{				
				// Compare the last modification date with the maximum age
				long datePlaylistModified = loader.lastModified;
				// A negative age means the modification time is in the future; that is rejected
				// unless maxAgeMillisecs is 0 or less. Example: max 86400000, modified 90000000 ms
				// ago gives STALE.
				long fileAge = currentTime - datePlaylistModified;
				if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs)))
				{				
					playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// The playlist file is older than allowed
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		catch (FileNotFoundException e) 
		{
			// A missing file gives NOT_FOUND rather than ERROR_LOADING; the catch order matters
			// because FileNotFoundException is an IOException.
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

/**
 * Save a playlist.
 * 
 * @param playlist - playlist to be saved 
 * @param filename - name of the file where the playlist will be saved.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if ((playlist == null) || (filename == null) || "".equals(filename)) 
	{
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Notify the Activity about the error
		broadcastError(filename, null);
		
		return;
	}
	
	setStatus(PlaylistStatus.SAVING);
	
	// Create a new playlist loader for the playlist that is given as a param
	loader = new Playlist.PlaylistLoader(playlist);
	if (loader == null)
	{
		return;
	}
	
	try 
	{
		// Save the data from the playlist to a local file
		loader.save(this, filename);
		
		setStatus(PlaylistStatus.SAVED);
		
		// Send a broadcast notification to the Activity
		broadcastPlaylistSaved(filename);
	} 
	catch (IOException e)
	{
		e.printStackTrace();
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Notify the Activity about the error
		broadcastError(filename, null);
	}
}

/**
 * Create and send the broadcast intent, notifying the Activity that the playlist has been saved
 * to the local file, identified by the specified filename.
 * 
 * @param filename - playlist filename to be sent as an extra
 */
private void broadcastPlaylistSaved(String filename)
{
	String actionStr = Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.BROADCAST_PLAYLIST_SAVED;

	Intent broadcast = new Intent();
	broadcast.setAction(actionStr);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
	broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME, filename);

	broadcastManager.sendBroadcast(broadcast);
}

/**
 * Create the error broadcast intent containing the current status and, if given, 
 * the filename and playlist ID, and send it to the Activity
 */
private void broadcastError(String filename, String playlistId)
{
	Intent broadcast = new Intent();
	broadcast.setAction(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_STATUS, status.name());
	
	// If the filename or playlist ID exist, add them as extras
	if (filename != null)
	{
		broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_FILENAME, filename);
	}
	
	if (playlistId != null)
	{
		broadcast.putExtra(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	}
	
	broadcastManager.sendBroadcast(broadcast);
}

/**
 * @return The current playlist or null if none
 */
static Playlist getLastPlaylist() 
{
	return lastPlaylist;
}

/**
 * Interface method for setting the last playlist from other components.
 */
static void setLastPlaylist(Playlist playlist)
{
	lastPlaylist = playlist;
}

public static String getPackagePrefix() 
{
	return "com.soltazo.animals.Audioplayer_1604083842_4ec4c62ddb.PlaylistManager.";
}

/**
 * @return Either the status value read from the preferences files or UNKNOWN if no particular status has been set.
 */
static PlaylistStatus readStatus(ContextWrapper ctxWrapper) 
{
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	SharedPreferences prefs = ctxWrapper.getSharedPreferences(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
	if (prefs != null) 
	{
		if (prefs.contains(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a constant of
			// PlaylistStatus.
			status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	}
	
	return status;
}

/**
 * @return true if the stored status is EXPANDING
 */
static boolean isExpanding(ContextWrapper ctxWrapper)
{
	return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
}

/**
 * @return true if the stored status is LOADING or EXPANDING
 */
static boolean isLoading(ContextWrapper ctxWrapper)
{
	PlaylistStatus status = readStatus(ctxWrapper);
	
	// EXPANDING counts as loading here and also as saving in isSaving.
	return ((status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING));
}

/**
 * @return true if the stored status is SAVING or EXPANDING
 */
static boolean isSaving(ContextWrapper ctxWrapper)
{
	PlaylistStatus status = readStatus(ctxWrapper);
	
	return ((status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING));
}

/**
 * Set PlaylistManager state into preferences, so that it is accessible from other components (e.g. the Activity)
 */
private void setStatus(PlaylistStatus status) 
{
	this.status = status;
	
	// Each status change is persisted so other components can read it through readStatus.
	writeStatus(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.PREF_STATUS, status);
}

/**
 * Places a property with the specified key and value into shared preferences file
 * for persistent storage
 * 
 * @param key - key for the property
 * @param value - PlaylistStatus value to be written
 */
private void writeStatus(String key, PlaylistStatus value) 
{
	SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1604083842_4ec4c62ddb_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
	
	if (prefs != null) 
	{
		// Commit the given value as the current status
		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) 
		{
			editor.putString(key, value.name());
			// commit writes synchronously, so the status is on disk before the broadcast that
			// follows.
			editor.commit();
		}
	}
}
}
