/*
 * Loads, expands and saves playlists on the IntentService worker thread, taking one queued intent
 * at a time and reporting each outcome as a local broadcast whose action starts with
 * ACTION_PREFIX. Each step records a PlaylistStatus both in memory and in private shared
 * preferences, so the static helpers can check progress from other components without a service
 * instance. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * and later expand and save requests read it. Cancel requests are handled on the main thread in
 * onStartCommand by setting volatile flags that the worker checks between steps.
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

public class AudioplayerPlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.soltazo.animals.Audioplayer_1604083833_95f16a872e.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.extra.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Shared by every instance of the service; set by setCurrentPlaylist and by the loaded and
	 * expanded broadcasts, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader, expander and cancelled flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * report it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create intent to load a playlist file.
	 * 
	 * @param packageContext
	 *            A {@link Context} to use to create the intent.
	 * @param assetFilename
	 *            The name of the file to load.
	 * @return An intent to load the specified file.
	 */
	static Intent createLoadIntent(final Context packageContext, final String assetFilename)
	{
		final Intent intent =
			new Intent(ACTION_LOAD, null, packageContext, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, assetFilename);
		// A max age of 0 makes loadPlaylist treat the file as fresh whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load a previously-saved playlist.
	 * 
	 * @param filename
	 *            The name of the file from which to load the playlist.
	 * @param maxAgeMillis
	 *            The longest age of the file, in milliseconds, still
	 *            considered to be "fresh," or <code>0</code> if the age of
	 *            the file should always be considered "fresh."
	 * @return A {@link Playlist} if one was loaded successfully,
	 *         <code>null</code> otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so the file's age is measured from the start
				// of the request.
				final long preLoadMilliseconds = System.currentTimeMillis();
				loader.open(AudioplayerPlaylistManager.this, filename);
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					// For example, a start time of 10,000 and a file timestamp of 4,000 give an
					// age of 6,000 ms, well inside the one-day default of 86,400,000.
					final long assetAgeMillis = preLoadMilliseconds - loader.timestamp;
					// A max age of 0 or less always counts as fresh; otherwise a negative age (a
					// timestamp later than now) or one over the limit counts as stale.
					if (maxAgeMillis <= 0 || !(assetAgeMillis < 0 || assetAgeMillis > maxAgeMillis))
					{
						playlist = loader.readPlaylist(AudioplayerPlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale file returns null, so the caller sends the not-loaded broadcast
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					// A cancelled loader sets no status here; the caller sees the cancellation and
					// records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass; it gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the last stored playlist status.
	 * 
	 * @param packageContextWrapper
	 *            {@link Context} to use to get access to the shared
	 *            preferences.
	 * @return A {@link PlaylistStatus} indicating the most recently stored
	 *         status, or PlaylistStatus.UNKNOWN if none could be read.
	 */
	static PlaylistStatus readStatus(final ContextWrapper packageContextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
			packageContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREFS_STATUS_KEY))
			{
				// The stored text always comes from writeStatus via name(), so valueOf turns it
				// back into the same enum constant.
				result =
					PlaylistStatus.valueOf(sharedPreferences
						.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/*
	 * Observers should register for all actions starting with ACTION_PREFIX in
	 * order to receive broadcast notifications
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Convenience method for saving a playlist to a file. Sets playlist status
	 * and fires off a broadcast error intent if something was wrong with the
	 * playlist or filename, or if something goes wrong with the saving process
	 * itself. Sets playlist status and fires off a broadcast notification that
	 * the playlist has just been saved if it was saved successfully.
	 * 
	 * @param playlist
	 *            The {@link Playlist} to be saved.
	 * @param fileName
	 *            The filename to which the playlist should be stored.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		// A null playlist or a null or empty file name skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(AudioplayerPlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid input or when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field is set first so that broadcasts sent right after this call report the new
		// status.
		this.status = status;
		writeStatus(PREFS_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Each extra is added only when present; EXTRA_STATUS always carries the current status so
	 * receivers can tell which step failed.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a context.
	 */
	static boolean isExpanding(final ContextWrapper packageContextWrapper)
	{
		return readStatus(packageContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper packageContextWrapper)
	{
		final PlaylistStatus status = readStatus(packageContextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper packageContextWrapper)
	{
		final PlaylistStatus status = readStatus(packageContextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public AudioplayerPlaylistManager()
	{
		// The string names the IntentService worker thread.
		super("Audioplayer_1604083833_95f16a872e_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// broadcastManager is set only here; every broadcast method relies on onCreate having run
		// first, which the service lifecycle ensures before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If saving, continue until finished. Otherwise interrupt any
		// loading in progress.
		if (status != PlaylistStatus.SAVING)
		{
			// A save already in progress is allowed to finish; only a loading or saving loader is
			// marked cancelled, which it sees through its state.
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Interrupt any expanding in progress.
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here on the main thread, because onHandleIntent runs queued
			// intents one at a time and a cancel queued behind a long load would arrive too late.
			// The cancelled flag is never reset, so loads and expansions handled afterwards by
			// this instance are reported as cancelled.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Stop any loading or expanding in progress and stop the
				// service.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so nothing more happens there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// By default, maximum age of a playlist is 1 day
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation, from the flag, the loader or the expander, discards the
					// result and reports CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoadedIfPossible(filename, playlist);
						}
						else
						{
							// No playlist loaded - not necessarily an error
							final Intent broadcastIntent = new Intent();
							// A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING;
							// receivers tell them apart by EXTRA_STATUS.
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty file name fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				boolean cancelExpanding = false;
				// The static value is read once here, so a replacement during expansion does not
				// change the playlist being expanded.
				final Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;
				if (playlist != null)
				{
					currentPlaylistId = playlist.id;

					// Each resource id defaults to 0, so callers must supply all four ids for the
					// string arrays to be found.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, so a requested save with no name
					// reaches savePlaylist and ends as ERROR_SAVING.
					final boolean saveExpandedPlaylist =
						!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent was handled ends the request before
					// any resources are read.
					if (cancelled)
					{
						cancelExpanding = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] filesArray =
									resources.getStringArray(filesResourceId);
								final String[] titlesArray =
									resources.getStringArray(titlesResourceId);
								final String[] descriptionsArray =
									resources.getStringArray(descriptionsResourceId);
								final String[] trackTypesArray =
									resources.getStringArray(trackTypesResourceId);

								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;

								expandedPlaylist =
									expander.expand(filesArray, titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}

					// A cancel arriving during expansion, through onStartCommand or onDestroy, is
					// detected here and wins over any partly built result.
					if (expander != null && expander.isCancelled())
					{
						// Expander was cancelled.
						cancelExpanding = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before the broadcast, which also
						// makes it the current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Tell anyone who's listening that the expanded
						// playlist is available.
						broadcastPlaylistExpandedIfPossible(expandedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}

					// A requested save runs after the expanded broadcast, moving the status from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist && !cancelExpanding && expandedPlaylist != null)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist the id is still null, so the error broadcast
					// carries no playlist id.
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is recorded here and again inside savePlaylist; a null current playlist
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void broadcastPlaylistExpandedIfPossible(final Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so a receiver calling
			// getCurrentPlaylist gets the expanded one.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoadedIfPossible(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the loaded playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
