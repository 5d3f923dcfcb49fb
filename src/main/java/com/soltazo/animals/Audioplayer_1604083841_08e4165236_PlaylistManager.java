/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast carrying the filename, playlist id
 * or status as extras. Each step records a PlaylistStatus in the status field and in private
 * SharedPreferences, so the static readStatus and is...Expanding helpers can answer from any
 * component without the service instance. A load stores the playlist it reads in the static
 * lastPlaylist. An expand builds a new playlist from that one plus string-array resources and
 * replaces it, and a save writes lastPlaylist to a file, so expand and save need an earlier load
 * in the same process. Cancel requests are acted on in onStartCommand on the main thread, so they
 * reach a running load or expand without waiting in the queue.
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

// IntentService that loads, expands and saves playlists on a background thread and reports the outcome via local broadcasts.
public class Audioplayer_1604083841_08e4165236_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.soltazo.animals.Audioplayer_1604083841_08e4165236.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.extra.";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String PREFS_NAME = "com.soltazo.animals.Audioplayer_1604083841_08e4165236.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError copies its name, so it must be set before any error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread, and loadPlaylist tests isCancelled after open.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request and not cleared anywhere in this class; both the load and
	 * expand paths test it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single request or service instance in the same process;
	 * load and expand replace it, save reads it, and other classes use getLastPlaylist and
	 * setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	public Audioplayer_1604083841_08e4165236_PlaylistManager() {
		super("Audioplayer_1604083841_08e4165236_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083841_08e4165236_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, while an intent without
		// this extra gets the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
		Loads the playlist from the given file.
		Returns null if loading was cancelled or failed, if the file is missing,
		or if maxAgeMillisecs is positive and the saved playlist is older than that (stale).
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before open, so the time spent opening the file does not count towards the
				// age.
				long currentMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A plain cancel leaves status as LOADING and returns null; onHandleIntent then
				// sees the loader's cancelled state and reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long ageMillisecs = currentMillisecs - playlistLoader.timestampMillis;
				// A negative age means the saved timestamp is later than now, and it also counts
				// as stale. Example: with maxAge 86400000 and a file saved 90000000 ms ago, the
				// age is over the limit, so STALE is set and nothing is read.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks, because every path through the try returns.
			setStatus(errorStatus);
		}

		return null;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees this value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLastPlaylist() { return lastPlaylist; }

	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() { return PACKAGE_PREFIX; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename fails before any file access, and the error carries no
			// playlist id.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// playlistExpander may still be set from an earlier expand on this instance, so its
			// cancelled state also turns a load into CANCELLED_LOADING.
			if (cancelled ||
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1604083841_08e4165236_PlaylistManager.lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS tells
			// receivers why, for example NOT_FOUND, STALE or ERROR_LOADING.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);

        } else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// Expansion works only on a playlist left by an earlier load or expand; without one it
			// fails at once.
			Playlist lastPlaylist = getLastPlaylist();
			if (lastPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured before expansion so that the error broadcast names the playlist that was
			// being expanded.
			String compactPlaylistId = lastPlaylist.id;

            // A missing extra gives 0, so each of these four extras must hold a valid string-array
            // resource id for getStringArray below.
            int filesResIdx = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int tracklistTitlesResIdx = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int tracklistDescriptionsResIdx = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int tracklistChannelsResIdx = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still sets this to true when the flag is given; savePlaylist then
			// rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylist.id);
				return;
			} else if (lastPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is seeded with the compact playlist's id and title, and then
					// given its description, category, source and image.
					playlistExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
					if (playlistExpander != null) {
						String[] filenames = res.getStringArray(filesResIdx);
						String[] tracklistTitles = res.getStringArray(tracklistTitlesResIdx);
						String[] tracklistDescriptions = res.getStringArray(tracklistDescriptionsResIdx);
						String[] trackTypes = res.getStringArray(tracklistChannelsResIdx);
						playlistExpander.description = lastPlaylist.description;
						playlistExpander.category = lastPlaylist.category;
						playlistExpander.source = lastPlaylist.source;
						playlistExpander.image = lastPlaylist.image;
						playlist = playlistExpander.expand(filenames, tracklistTitles, tracklistDescriptions, trackTypes).toPlaylist();
					}
				}
			}

			// Cancellation is tested before the null check, so a cancelled expand reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylist.id);
				return;
			}

			// Expansion failed? Clearly, we can't save.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, compactPlaylistId);
				return;
			}

			// If we reach this point, it means we expanded playlist successfully.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the compact one, so a later ACTION_SAVE writes
				// the expanded version.
				Audioplayer_1604083841_08e4165236_PlaylistManager.lastPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			// Saving runs in the same request after the EXPANDED broadcast, so receivers see
			// EXPANDED first and then SAVED or an error.
			if (saveAfterExpanding)
				savePlaylist(playlist, playlistFilename);

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Saves whatever the last load or expand left; a null playlist gives ERROR_SAVING in
			// savePlaylist.
			Playlist playlist = Audioplayer_1604083841_08e4165236_PlaylistManager.lastPlaylist;
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, playlistFilename);

        } else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
        }
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// A new loader wrapping the playlist replaces any earlier one, so a cancel from
		// onStartCommand now acts on this writer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// We saved playlist OK!
		setStatus(PlaylistStatus.SAVED);

		broadcastPlaylistSaved(filename);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it reaches a load or expand
			// already running on the worker thread; the cancel intent itself later reaches
			// onHandleIntent and does nothing there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left to finish while status is SAVING; otherwise a loader that is reading or
		// writing is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
}
