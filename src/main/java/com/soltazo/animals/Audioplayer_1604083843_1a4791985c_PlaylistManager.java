/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file, EXPAND rebuilds the currently loaded playlist with tracks from string-array
 * resources, and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus in
 * a field and in private shared preferences, so the static getStatus and is helpers can report
 * progress without an instance. Results go out as local broadcasts carrying filename, playlist id
 * or status. The static loadedPlaylist links the actions, and CANCEL is acted on in onStartCommand
 * on the main thread.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.soltazo.animals.Playlist.PlaylistExpander;
import com.soltazo.animals.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604083843_1a4791985c_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance in the process and set by a successful LOAD or EXPAND or by
	 * setLoadedPlaylist; EXPAND and SAVE read it, so they need an earlier successful load.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Actions are the intents this service accepts, broadcasts are what it sends through
	 * LocalBroadcastManager, and extras are keys used on both; STATUS_KEY is instead the
	 * shared-preferences key for the persisted status.
	 */
	static final String LOAD            = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.action.LOAD",
											EXPAND          = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.action.EXPAND",
											SAVE            = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.action.SAVE",
											CANCEL          = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.action.CANCEL",
											PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.broadcast.PLAYLIST_LOADED",
											PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
											PLAYLIST_SAVED  = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.broadcast.PLAYLIST_SAVED",
											PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
											ERROR           = "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager.broadcast.ERROR",
											FILENAME        = "com.soltazo.animals.PlaylistManager.extra.FILENAME",
											PLAYLIST_ID     = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID",
											MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS",
											STATUS          = "com.soltazo.animals.PlaylistManager.extra.STATUS",
											FILES_RES_ID    = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID",
											TITLES_RES_ID   = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID",
											DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
											TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID",
											SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											STATUS_KEY      = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or replace these fields.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1604083843_1a4791985c_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1604083843_1a4791985c_PlaylistManager");
	}

	/**
	 * Puts max age 0 into the intent, which turns off the staleness check in loadPlaylist, so a
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1604083843_1a4791985c_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the parsed playlist, or null when loading was cancelled, failed, found no file or
	 * found a stale file. Every outcome except cancellation sets a matching status; cancellation
	 * leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader!= null)
		{
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try
			{
				// The time is taken before the load, so a slow read does not count towards the
				// file's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long diff = currentTime - playlistLoader.savedTimeMillis;
					// A zero or negative max age accepts any file. Example: a max age of
					// 86,400,000 ms and a file saved 90,000,000 ms ago give a diff above the
					// limit, so the status is STALE and null is returned; a saved time ahead of
					// the clock gives a negative diff and is stale too.
					if (maxAgeMilliSecs > 0L && (diff < 0L || diff > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, kept apart from other read errors.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, not an instance field, so callers need no running service. With
	 * nothing stored it returns UNKNOWN; a stored string must match a PlaylistStatus constant
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getKeyPrefix()
	{
		// Same name as the preferences file that holds the status, plus a trailing dot.
		return "com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager" + '.';
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename, or an IOException from save, ends in ERROR_SAVING and
	 * an ERROR broadcast with no playlist id; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		String playlistId = null;
		broadcastError(filename, playlistId);
	}
	
	/**
	 * Keeps field and preferences in step: broadcastError and the not-loaded broadcast read the
	 * field, while the static helpers read the preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.soltazo.animals.Audioplayer_1604083843_1a4791985c.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which failure happened; a null filename or
	 * id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These helpers only compare the persisted status, so they report whatever the last setStatus
	 * stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only while it is loading or saving and the status is not
		// SAVING, so a save under way is left running on this path; a pending or running expander
		// is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isLoading() || playlistLoader.isSaving())
			{
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isExpanding())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// one day
				long maxAgeMillsecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillsecs);
					// Cancellation wins over any result, even when loadPlaylist returned a
					// playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							setLoadedPlaylist(playlist);
							loadedIntent.putExtra(FILENAME, filename);
							loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(STATUS, status.name());
						notLoadedIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the statically held playlist, not from a file.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
					Playlist playlist = null;
					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// Catches a CANCEL that arrived before this intent was handled; nothing in
					// this class resets the flag, so it stays set for the rest of this service
					// instance.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is carried over from the loaded playlist; only the
								// tracks come from the resources.
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during addTracks or build is checked before the result
					// is used.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and the loaded playlist are updated before the broadcast,
						// and the optional save comes last, so a failed save sends its ERROR
						// broadcast after PLAYLIST_EXPANDED has gone out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				// Saves the statically held playlist; with no earlier LOAD or EXPAND it is null
				// and savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
	 * onHandleIntent would see it only after the current intent finishes; the intent still goes to
	 * super, so it is queued and later ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
