/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread and
 * reports each result as a local broadcast. Each stage is recorded as a PlaylistStatus, both in a
 * field and in private shared preferences, so that the static helpers can read it from other
 * components. The current playlist is kept in a static field that is shared across service
 * instances. A load stores the file it read in that field, an expand replaces it with a playlist
 * built from four string-array resources and can then save it, and a save writes whatever the
 * field holds. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604083841_daac5b91a4_PlaylistManager extends IntentService {
	/**
	 * Holds the same string as LOAD_PLAYLIST_KEY, so the filename a load intent carries is the
	 * same extra that the expand branch reads through this key.
	 */
	private static final String BROADCAST_FILENAME_KEY = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	private static final String LOAD_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.action.CANCEL";
	
	private static final String LOAD_PLAYLIST_KEY = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	private static final String LOAD_ID_KEY = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_STATUS_KEY = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	private static final String LOAD_MAX_AGE_KEY = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER_BASE = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager";
	/**
	 * preferencesName returns this dotted name, which is not the file name that getStatus and
	 * putStatus open.
	 */
	private static final String PREFERENCES_NAME = PLAYLIST_MANAGER_BASE + ".";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String NOT_LOADED_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String LOADED_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String SAVED_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXPANDED_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = "com.soltazo.animals.Audioplayer_1604083841_daac5b91a4.PlaylistManager.broadcast.ERROR";
	
	private static final String FILES_RES_ID_KEY = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCS_RES_ID_KEY = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a stopped service instance; load, expand and setLoadedPlaylist all
	 * replace it.
	 */
	private static Playlist _loadedPlaylist;

	public static String preferencesName() {
		return PREFERENCES_NAME;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored text always comes from name()
	 * in putStatus, so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLIST_MANAGER_BASE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				theStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return _loadedPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0; a load intent without this extra gets 86400000 ms (24 hours) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_1604083841_daac5b91a4_PlaylistManager.class);
		loadIntent.putExtra(LOAD_PLAYLIST_KEY, filename);
		loadIntent.putExtra(LOAD_MAX_AGE_KEY, 0L);
		return loadIntent;
	}
	
	public Audioplayer_1604083841_daac5b91a4_PlaylistManager() {
		super("Audioplayer_1604083841_daac5b91a4_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses the loader field for a
		// write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Set before the work starts, so isLoadingOrExpanding already reports true to
				// other components during the read.
				setStatus(PlaylistStatus.LOADING);
				final String filenameKey = intent.getStringExtra(LOAD_PLAYLIST_KEY);
				final long maxAge = intent.getLongExtra(LOAD_MAX_AGE_KEY, 86400000L);
				if (filenameKey != null && !"".equals(filenameKey)) {
					Playlist playlist = loadPlaylist(filenameKey, maxAge);
					// A result is announced only if no cancel arrived; the global flag, the loader
					// or the expander can each mark it, and any of them turns the outcome into
					// CANCELLED_LOADING even if loadPlaylist had set FRESH.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(LOADED_ACTION);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								_loadedPlaylist = playlist;
								loadedIntent.putExtra(BROADCAST_FILENAME_KEY, filenameKey);
								loadedIntent.putExtra(LOAD_ID_KEY, _loadedPlaylist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							// notify that the playlist could not be loaded
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(NOT_LOADED_ACTION);									
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(BROADCAST_STATUS_KEY, status.name());
							notLoadedIntent.putExtra(BROADCAST_FILENAME_KEY, filenameKey);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameKey, null);
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameKey, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local snapshot, so a concurrent setLoadedPlaylist cannot swap the
				// playlist mid-expand; without a loaded playlist the code falls through to
				// ERROR_EXPANDING.
				final Playlist loadedPlaylist = _loadedPlaylist;
				Playlist playlist = null;
				String filenameKey = null;
				boolean shouldSave = false;
				String playlistId = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					final int descsResId = intent.getIntExtra(DESCS_RES_ID_KEY, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					filenameKey = intent.getStringExtra(BROADCAST_FILENAME_KEY);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filenameKey)) {
						shouldSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the database id and timestamps
									// of the playlist it replaces.
									expander.dbId = loadedPlaylist.dbId;				// copy the id and times from the loaded playlist
									expander.updatedTime = loadedPlaylist.updatedTime;
									expander.createdTime = loadedPlaylist.createdTime;
									expander.playedTime = loadedPlaylist.playedTime;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				}
				// A cancel that arrives during expand() only shows up on the expander, so it is
				// checked after the build.
				if ((loadedPlaylist != null && expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before any receiver hears the
						// broadcast.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE_ACTION writes the
							// expanded version.
							_loadedPlaylist = playlist;
							expandedIntent.putExtra(LOAD_ID_KEY, _loadedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (shouldSave) {
							savePlaylist(playlist, filenameKey);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String toSavePlaylistFilename = intent.getStringExtra(LOAD_PLAYLIST_KEY);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist savePlaylist = _loadedPlaylist;
				savePlaylist(savePlaylist, toSavePlaylistFilename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough;
	 * otherwise it returns null with the reason left in status. After a cancel, status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now = System.currentTimeMillis();
			try {
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: with maxAge 86400000 and savedTime 25 hours ago, age is
						// 90000000, which is greater than maxAge, so STALE is set and null is
						// returned. A savedTime in the future gives a negative age and is also
						// STALE.
						long age = now - loader.savedTime;
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.playlistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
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
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The loader
	 * field is overwritten so that cancel and onDestroy see the save.
	 */
	private void savePlaylist(Playlist saveThisPlaylist, final String toSavePlaylistFilename) {
		if (saveThisPlaylist != null && toSavePlaylistFilename != null && !"".equals(toSavePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(saveThisPlaylist);
			if (loader != null) {
				try {
					loader.save(this, toSavePlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(toSavePlaylistFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(toSavePlaylistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toSavePlaylistFilename, null);
		}
	}
	
	/**
	 * The field feeds this instance's broadcasts, and the preference feeds the static getters used
	 * by other components.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}
	
	/**
	 * The status name lets receivers tell which failure happened; the filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ERROR_ACTION);									
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(BROADCAST_STATUS_KEY, status.name());
		if (filename != null) {
			notLoadedIntent.putExtra(BROADCAST_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			notLoadedIntent.putExtra(LOAD_ID_KEY, playlistId);
		}
		broadcaster.sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastSaved(final String filenameKey) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(BROADCAST_FILENAME_KEY, filenameKey);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	@SuppressWarnings("deprecation")
	private void putStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_BASE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				editor.commit();
			}
		}
	}
	
	static void setLoadedPlaylist(Playlist savedPlaylist) {
		_loadedPlaylist = savedPlaylist;
	}
}
