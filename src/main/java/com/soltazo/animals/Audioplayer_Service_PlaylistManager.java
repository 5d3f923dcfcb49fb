/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * around one static current playlist shared by the whole process. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the is... helpers without binding to the service. Outcomes go
 * out as local broadcasts (loaded, not loaded, expanded, saved or error) carrying the filename or
 * a playlist id. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * active loader or expander so the worker sees it; onDestroy cancels a pending or running
 * expander, and a pending or running loader unless a save is in progress.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Expander for the current expand request, shared with the main thread for cancellation in the
	 * same way.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Builds an explicit intent that targets this service with the load action and the file to
	 * read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_Service_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Tell the PlaylistManager NOT to check the new file's age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file, gives up if it is cancelled, failed or too old, and otherwise reads it; each
	 * failure returns null and leaves the reason in status. Example: with maxAgeMillis 86400000
	 * and a file timestamp 90000000 ms before now, age exceeds the limit and status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled open returns null without changing status, so the cancellation check
				// in onHandleIntent then sets CANCELLED_LOADING; only a failed open sets
				// ERROR_LOADING here.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				// now is taken before open, so time spent opening does not count toward the age; a
				// timestamp later than now gives a negative age, which is also treated as STALE.
				long age = now - playlistFile.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent sends
				// ACTION_PLAYLIST_LOADED.
				AudioService.notifyPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of the broader IOException, so a missing
				// file reports NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Writes a playlist through a new loader and reports SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast; a null playlist or a null or empty filename fails at
	 * once without writing anything.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		Playlist.PlaylistLoader loader;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Also stored in playlistFile, so a cancel request or onDestroy can see the loader that is
		// saving.
		playlistFile = loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the persisted one equal, so readStatus in other components
	 * returns what this service last set; commit writes to storage synchronously.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The error broadcast always carries the current status name, which tells receivers which step
	 * failed; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS)) {
			String status = p.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(status);
		}
		return s;
	}

	/**
	 * These helpers read the persisted status, so any component with a ContextWrapper can query
	 * them whether or not the service is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_Service_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private static final String PREFIX = "com.soltazo.animals.Audioplayer_1604083840_a6060427f0.PlaylistManager.";

	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static final String ACTION_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	public static final String PREF_STATUS = "STATUS";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String ACTION_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_MANAGER_PREFS = "com.soltazo.animals.Audioplayer_1604083840_a6060427f0.PlaylistManager";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static Playlist currentPlaylist;

	/**
	 * Set by a CANCEL intent and not cleared afterwards, so every later load or expand handled by
	 * this service instance is also reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1604083840_a6060427f0_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the CANCEL intent is still passed to super and reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Audioplayer_Service_PlaylistManager.ACTION_CANCEL
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, any file older than one day (86400000 ms) is rejected as STALE.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L); // default to one day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged
			// on cancel; the not-loaded broadcast below passes that status on.
			final Playlist playlist = loadPlaylist(filename, maxAge);

			// A cancelled load reports an error instead of its result.
			if (cancelled
					|| ((playlistFile != null) && playlistFile
							.isCancelled()
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast is sent, so a receiver that
					// calls getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(
							Audioplayer_Service_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);					
				}
			} else {
				// Reached when loading returned null without a cancel; receivers read the reason,
				// for example STALE or NOT_FOUND, from the status extra.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						Audioplayer_Service_PlaylistManager.EXTRA_STATUS,
						status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion starts from the static current playlist, so a load or an earlier expand
			// must already have set it; with none, status ends as ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist originalPlaylist = Audioplayer_Service_PlaylistManager
					.getCurrentPlaylist();
			Playlist newPlaylist = null;
			final String originalId = (originalPlaylist != null) ? originalPlaylist.id
					: null;
			if (originalPlaylist != null) {
				// Missing resource ids default to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for that id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving after expansion needs the boolean extra and a filename that is not the
				// empty string; a null filename passes this check and is then rejected by
				// savePlaylist with ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander keeps the original id and name and copies the description,
						// category, author and icon name, then builds a new playlist from the four
						// resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.name);
						if (playlistExpander != null) {
							String[] filenames = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.category = originalPlaylist.category;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.iconName = originalPlaylist.iconName;
							newPlaylist = playlistExpander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation during addTracks or build is checked before the result is used, so
				// a cancelled expansion never replaces currentPlaylist.
				if ((playlistExpander != null) && playlistExpander
						.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; currentPlaylist is then replaced and
						// ACTION_PLAYLIST_EXPANDED is sent with the new id.
						AudioService
								.notifyPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent
									.putExtra(
											Audioplayer_Service_PlaylistManager.EXTRA_PLAYLIST_ID,
											newPlaylist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread right after expanding, so
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
						return;
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; when none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audioplayer_Service_PlaylistManager
					.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (Audioplayer_Service_PlaylistManager.ACTION_CANCEL
				.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public void onDestroy() {
		// Saving is never interrupted.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still pending or running is marked cancelled; the expander
			// check below runs whatever the status is.
			if (playlistFile != null
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
