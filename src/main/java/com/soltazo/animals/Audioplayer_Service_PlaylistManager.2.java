/*
 * Loads, expands and saves a playlist kept in a static field that other classes read and set. As
 * an IntentService it handles LOAD, EXPAND and SAVE intents one at a time on its worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to private shared preferences, so other components can poll readStatus. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander. onHandleIntent checks those flags once loading or expanding ends. EXPAND needs
 * currentPlaylist to be set first.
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
	 * Prefix of the LOAD, EXPAND, SAVE and CANCEL action strings; getActionPrefix hands it to
	 * other classes.
	 */
	private static final String ACTION_BASE = "com.soltazo.animals.Audioplayer_1604083840_df58ba63c5.PlaylistManager.";

	private static final String BROADCAST_BASE =
		"com.soltazo.animals.Audioplayer_1604083840_df58ba63c5.PlaylistManager.broadcast.";

	
	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it,
	 * EXPAND reads it as input and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader of the latest load or save, kept so that a cancel or onDestroy can flag it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	
	
	
	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1604083840_df58ba63c5_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which skips the staleness check in loadPlaylist; without this
	 * extra, onHandleIntent would fall back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_BASE + "action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
		intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
		// default: no age check
		intent.putExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on every failure path. Failures set ERROR_LOADING, STALE or NOT_FOUND; a cancel
	 * sets no status and leaves LOADING for onHandleIntent to replace. On success the status
	 * becomes FRESH and AudioService gets the playlist before any broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so a slow load does not count toward the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// stop if cancelled or failed while loading
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long ageOfPlaylist = currentTimeMillis - playlistStore.savedTimeMillis;
				// Example: saved 1000 ms ago with a max age of 500 gives 1000 > 500, so STALE. A
				// save time in the future gives a negative age, which is also stale.
				if (maxAgeInMillisecs > 0) {
					if (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeInMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException, so a missing file reports NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
			"com.soltazo.animals.Audioplayer_1604083840_df58ba63c5.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once. On success the status becomes
	 * SAVED and PLAYLIST_SAVED is broadcast. An IOException falls through to the ERROR_SAVING path
	 * at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			// SAVING is set before the write, so onDestroy leaves this loader unflagged.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(
			"com.soltazo.animals.Audioplayer_1604083840_df58ba63c5.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra tells which step failed; the filename and playlist id are added only when
	 * given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_BASE + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they need no running service
	 * instance.
	 */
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

	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcast helpers use this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is flagged CANCELLED, but not while SAVING, so a save in
		// progress is left alone.
		if (playlistStore != null && status != PlaylistStatus.SAVING) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_BASE + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
				// 86400000 applies only when the extra is absent; createLoadIntent always puts 0.
				long maxAgeMillisecs = intent.getLongExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Once loading ends, a cancel flag, a cancelled loader or a cancelled expander
					// all win over a loaded playlist, which is then dropped.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// cancelled while loading
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success and before the
							// broadcast, so getCurrentPlaylist already returns the new playlist
							// when receivers get it.
							Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						// The status extra tells why no playlist was returned, e.g. NOT_FOUND or
						// STALE.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;

				int filesResourceId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra("com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				}
				else if (initialPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander copies id, title, description, repeat mode, shuffle mode
						// and start index from the current playlist, then adds the tracks from the
						// four string arrays.
						playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);

							// set details for creating the expanded playlist
							playlistExpander.description = initialPlaylist.description;
							playlistExpander.repeatMode = initialPlaylist.repeatMode;
							playlistExpander.shuffleMode = initialPlaylist.shuffleMode;
							playlistExpander.startIndex = initialPlaylist.startIndex;
							expandedPlaylist =
								playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// cancelled while expanding
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
				}
				else if (expandedPlaylist != null) {
					// AudioService is told first, then currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent. The optional save runs last, so a failed save
					// still leaves the expanded playlist current.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_Service_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when no expanded playlist was built and no cancel was seen.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylist.id);
				}
			} else if ((ACTION_BASE + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_BASE + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
