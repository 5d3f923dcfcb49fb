package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading/saving of playlists.
 */
public class Audioplayer_1604083846_3813bb655a_PlaylistManager extends IntentService
{
	/**
	 * Actions, broadcasts and the preferences file all use this prefix, so changing it renames
	 * every one of them.
	 */
	private static final String PREFIX = "com.soltazo.animals.Audioplayer_1604083846_3813bb655a.PlaylistManager.";

	public static String getPrefix()
	{
		return PREFIX;
	}

	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = PREFIX + "action.CANCEL";

	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.extra.";

	/**
	 * These keys are package-visible so that callers can build intents and read broadcasts.
	 * Renaming one breaks those callers.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String PREFERENCES_FILENAME = "com.soltazo.animals.Audioplayer_1604083846_3813bb655a.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	// The current playlist.
	private static Playlist currentPlaylist;

	// The loader of the most recent load or save, kept so that it can be
	// cancelled.
	private volatile Playlist.PlaylistLoader playlistFile;

	// The expander of the most recent expansion, kept so that it can be
	// cancelled.
	private volatile Playlist.PlaylistExpander expander;

	// The status of the playlist manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For broadcasting to ourselves.
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private volatile boolean cancelled;

	/**
	 * Builds a load request that never treats the saved playlist as stale, because the maximum age
	 * is 0.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
			Audioplayer_1604083846_3813bb655a_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of 0 turns off the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Returns the status of the service, as of the last time it finished
	 * performing a job, or began doing so. This value is persisted. 
	 * 
	 * @param ctx		A context (e.g. an Activity, a Service, or an Application).
	 * @return			Returns the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
		String preferencesFilename = PREFERENCES_FILENAME;

		SharedPreferences preferences = ctx.getSharedPreferences(preferencesFilename,
			Context.MODE_PRIVATE);

		if (preferences != null)
		{
			String strStatus = null;

			if (preferences.contains(STATUS_PREF))
			{
				strStatus = preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
				// an enum constant breaks statuses already on disk.
				retValue = PlaylistStatus.valueOf(strStatus);
			}
		}

		return retValue;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1604083846_3813bb655a_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the playlist and broadcasts SAVED. A null playlist or a null or empty filename takes
	 * the error path, which sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean error = true;

		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			// Set status to SAVING; nothing is broadcast until the save ends.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistFile == null)
			{
				error = false;
			}
			else
			{
				try
				{
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					error = false;
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
				}
			}
		}

		if (error)
		{
			PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;

			setStatus(newStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when the load is stopped early, the file is stale or missing, or reading fails.
	 * Each case except an early stop sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxSizeMilliSecs)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;

		if (playlistFile != null)
		{
			PlaylistStatus newStatus = null;

			try
			{
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);

				if (playlistFile.isCancelled() || playlistFile.isInterrupted())
				{
					// Stopped early: a cancel leaves the status alone, an interrupted read is an
					// error.
					if (!playlistFile.isCancelled())
					{
						newStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else
				{
					// A negative age means the file's timestamp is later than now. That is treated
					// as stale too.
					long age = now - playlistFile.timestamp;

					// For example, with a maximum age of 86400000 ms, a file saved 90000000 ms ago
					// is STALE. A maximum age of 0 or less accepts any age.
					if (maxSizeMilliSecs > 0 && (age < 0 || age > maxSizeMilliSecs))
					{
						// The playlist is stale. Set the status, but broadcast
						// nothing.

						newStatus = PlaylistStatus.STALE;
					}
					else
					{
						loadedPlaylist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException fnfex)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (newStatus != null)
			{
				setStatus(newStatus);
			}
		}

		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1604083846_3813bb655a_PlaylistManager()
	{
		super("Audioplayer_1604083846_3813bb655a_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here because onHandleIntent runs one intent at a time. A queued cancel
	 * would only run after the job it was meant to stop.
	 */
	@Override public int onStartCommand(android.content.Intent intent,
		int flags,
		int startId)
	{
		// A cancel request is handled here rather than queued, so that it
		// can stop the job in progress.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					// Marks the loader cancelled. The load is expected to see this state and stop
					// early.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A load in progress is cancelled when the service is destroyed, but a save is left to finish.
	 */
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isInProgress()))
		{
			// Cancel a load, but not a save.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isInProgress()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent incomingIntent)
	{
		if (incomingIntent != null)
		{
			final String action = incomingIntent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				PlaylistStatus newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);

				String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);

				// One day, used when the intent has no maximum age.
				long maxAgeMilliSecs = incomingIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = null;

					// Sets the status, unless the load was cancelled.
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// If the playlist was canceled, the loadPlaylist call
					// didn't set a new status, so set one now.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null)
					{
						// Inform the UI that the playlist could not be loaded.
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is the one loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(outIntent);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make it the current playlist.
							currentPlaylist = loadedPlaylist;

							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(outIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);

				// Work on a local reference, in case the current playlist
				// changes before the expansion completes.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null)
				{
					// Save the playlist's ID for the error broadcasts.
					String localCurrentPlaylistId = playlistToExpand.id;

					boolean savePlaylist = false;

					// Expand a playlist.
					int filesResId = incomingIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = incomingIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int artistsResId = incomingIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = incomingIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so a save can be requested with no
					// filename. savePlaylist then reports ERROR_SAVING.
					savePlaylist = !"".equals(filename) &&
					               incomingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// If task has been canceled, don't bother trying to expand it.
					if (cancelled)
					{
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;

						setStatus(newStatus);
						broadcastError(null, localCurrentPlaylistId);
						return;
					}
					else
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(artistsResId);
								String[] trackTypes = res.getStringArray(typesResId);

								// Set default values.
								expander.defaultArtist = playlistToExpand.defaultArtist;
								expander.defaultAlbum = playlistToExpand.defaultAlbum;
								expander.defaultGenre = playlistToExpand.defaultGenre;
								expander.defaultImage = playlistToExpand.defaultImage;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled from onStartCommand while addTracks
					// ran.
					if (expander != null && expander.isCancelled())
					{
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;

						setStatus(newStatus);
						broadcastError(null, localCurrentPlaylistId);
					}
					else
						if (expandedPlaylist != null)
						{
							newStatus = PlaylistStatus.EXPANDED;

							setStatus(newStatus);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent outIntent = new Intent();
								outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Make it the current playlist.
								currentPlaylist = expandedPlaylist;

								outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(outIntent);
							}

							if (savePlaylist)
							{
								// The save runs after the EXPANDED broadcast and changes the
								// status again, to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							newStatus = PlaylistStatus.ERROR_EXPANDING;
							setStatus(newStatus);

							broadcastError(null, localCurrentPlaylistId);
						}
				}
				else
				{
					newStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(newStatus);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				PlaylistStatus newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);

				String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand(..).
			}
		}
	}

	/**
	 * Sets and persists a new status.
	 * 
	 * @param newStatus
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_PREF, newStatus);
	}

	private void saveStatus(String name, PlaylistStatus newStatus)
	{
		String preferencesFilename = PREFERENCES_FILENAME;
		SharedPreferences preferences = getSharedPreferences(preferencesFilename,
			Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(name, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the playlist's being saved.
	 * 
	 * @param filename
	 *            The name of the file to which the playlist was saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error or a canceled status.
	 * 
	 * @param filename
	 *            The filename, if any, that was involved in the operation.
	 * @param playlistId
	 *            The playlist ID, if any, that was involved in the operation.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status included is whatever was set last, so callers must set the status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
