/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * status field and also in private SharedPreferences, so static helpers such as isLoading and
 * isBusy can read progress from any context. The static currentPlaylist holds the last loaded or
 * expanded playlist, and both expand and save work on it, so a load or setCurrentPlaylist must
 * come first. Cancel intents are caught in onStartCommand on the calling thread, which raises
 * flags that the worker checks after loading or expanding.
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

public class AudioplayerPlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This default is used only when a load intent has no max-age extra at all.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l; // 1 day
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces the loader and onStartCommand and onDestroy mark
	 * it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives one service instance; it is replaced on every successful load or
	 * expansion broadcast.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared on this instance.
	 */
	private volatile boolean cancelled;
	static final String PREFS_NAME = "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager";

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1604083836_474f6cc1ba_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Covers saving and expanding but not LOADING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored value must match a
	 * PlaylistStatus constant because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			String prefsValue = prefs.getString("STATUS"
					, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(prefsValue);
		}
		return ret;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this prefix, which lets receivers match
	 * any of them.
	 */
	public static String getActionPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083836_474f6cc1ba.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, so it must exist before the first intent
		// is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled here, so while status is SAVING the loader keeps
		// going during teardown.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
				this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first so that isLoading reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
						, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any of the three cancellation signals sends the load to CANCELLED_LOADING,
					// even when a playlist was read.
					if (!this.cancelled && (this.playlistLoader == null
							|| !this.playlistLoader.isCancelled())
							&& (this.playlistExpander == null
							|| !this.playlistExpander.isCancelled())) {
						// The status sent here is the one loadPlaylist left behind, for example
						// STALE or NOT_FOUND, so receivers can tell why nothing loaded.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastPlaylistLoaded(playlist, filename);
						}
						return;
					}
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Reached when the filename extra is missing or empty.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken, so a playlist published during this run does not change
				// the source of the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// The four ids default to 0 and are passed as is to getStringArray, so callers
					// must supply all of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the name is not empty;
					// savePlaylist rejects a null name with ERROR_SAVING.
					boolean saveResults = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// This check runs before any resource work, so a cancel that arrives before
					// expansion skips it completely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied onto the expander so the built playlist keeps
								// the source's album, artist, genre and source URL.
								this.playlistExpander.album = sourcePlaylist.album;
								this.playlistExpander.artist = sourcePlaylist.artist;
								this.playlistExpander.genre = sourcePlaylist.genre;
								this.playlistExpander.sourceUrl = sourcePlaylist.sourceUrl;
								playlist = this.playlistExpander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over any built playlist, so a result finished after a
					// cancel is thrown away.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, and the broadcast helper
						// then makes this playlist the current one.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveResults) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so neither a filename
					// nor an id is sent.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded yet, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist sourcePlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy with an earlier intent, so the flags
	 * set here are seen mid-task; the cancel intent itself is still queued by super and does
	 * nothing when it is handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel here, before the intent is queued behind the running work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null whenever the playlist cannot be used, leaving the reason in status, except on
	 * cancellation, which leaves status as LOADING for the caller's cancel branch.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is captured before opening, so time spent opening the file does not
				// count toward the playlist's age.
				long nowMilliseconds = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age
				// exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is STALE too, and a max age of 0 or less skips this check.
				long ageMilliseconds = nowMilliseconds - playlistLoader.timestamp;
				if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds
						> maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before the caller broadcasts it.
				AudioService.playlistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return null;
	}
	
	/**
	 * The field and the stored preference are always updated together; commit writes
	 * synchronously, so readStatus callers see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", this.status);
	}
	
	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each failure path sets ERROR_SAVING before broadcasting, because broadcastError sends the
	 * current status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist and replaces the one from loading, so later cancels and
		// onDestroy act on this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist get the
	 * new playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Callers must set status first because it goes out as EXTRA_STATUS; the filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
