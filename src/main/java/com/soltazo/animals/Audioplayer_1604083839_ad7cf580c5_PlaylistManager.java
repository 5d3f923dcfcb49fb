/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus into shared
 * preferences, which the static query methods read back so other components can check progress
 * without binding to the service. A loaded or expanded playlist is held in a static field that
 * EXPAND builds on and SAVE writes out, so both depend on an earlier LOAD or setCurrentPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader or
 * expander through volatile fields.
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

public class Audioplayer_1604083839_ad7cf580c5_PlaylistManager extends IntentService
{
	private static String prefix = "com.soltazo.animals.Audioplayer_1604083839_ad7cf580c5.PlaylistManager.";
	public static final String PREF_NAME = "com.soltazo.animals.Audioplayer_1604083839_ad7cf580c5.PlaylistManager";
	/**
	 * Key under PREF_NAME that holds the enum constant name written by putStatus.
	 */
	public static final String PREF_KEY_STATUS = "STATUS";
	public static final String ACTION_LOAD = prefix + "action.LOAD";
	public static final String ACTION_SAVE = prefix + "action.SAVE";
	public static final String ACTION_EXPAND = prefix + "action.EXPAND";
	public static final String ACTION_CANCEL = prefix + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Freshness limit for LOAD; a value of 0 or less turns the age check off (see loadPlaylist).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// 24 hrs
	private static final long DEFAULT_STALENESS = 24*60*60*1000L;

	// Accessors
	public static String getPrefix() { return prefix; }

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = prefix + "broadcast.ERROR";
	
	// The currently loaded or expanded playlist
	private static Playlist currentPlaylist;

	/**
	 * Kept alongside the persisted copy; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker for the job in progress and left in place afterwards; the main thread
	 * reaches through these fields to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL it stays true for the rest of this service instance, since nothing here
	 * clears it.
	 */
	private volatile boolean cancelled;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Constructor
	public Audioplayer_1604083839_ad7cf580c5_PlaylistManager()
	{
		super("Audioplayer_1604083839_ad7cf580c5_PlaylistManager");
	}

	// Returns the cached playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Creates a LOAD intent for the specified file.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audioplayer_1604083839_ad7cf580c5_PlaylistManager.ACTION_LOAD, null,
				   context, Audioplayer_1604083839_ad7cf580c5_PlaylistManager.class);

		intent.putExtra(Audioplayer_1604083839_ad7cf580c5_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load started from this intent accepts
		// the file however old it is.
		intent.putExtra(Audioplayer_1604083839_ad7cf580c5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// Sets the current playlist manually
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1604083839_ad7cf580c5_PlaylistManager.currentPlaylist = playlist;
	}

	// Returns true if the playlist manager is expanding,
	// false otherwise.
	static boolean isExpanding(ContextWrapper context)
	{
		return Audioplayer_1604083839_ad7cf580c5_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns true if the playlist manager is loading or expanding,
	// false otherwise.
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audioplayer_1604083839_ad7cf580c5_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	// Returns true if the playlist manager is saving or expanding,
	// false otherwise.
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audioplayer_1604083839_ad7cf580c5_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	// Returns the status of the playlist manager.
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// With no stored status the result is UNKNOWN.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			String statusStr = pref.getString(Audioplayer_1604083839_ad7cf580c5_PlaylistManager.PREF_KEY_STATUS,
											  PlaylistStatus.UNKNOWN.name());
			// putStatus stores enum names, which valueOf maps back; a string that is not a
			// constant name would make valueOf throw IllegalArgumentException.
			playlistStatus = PlaylistStatus.valueOf(statusStr);
		}

		return playlistStatus;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If the service is stopped while saving a playlist
		// let it finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPaused()) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// Unlike the loader, an active expander is cancelled whatever the current status is.
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPaused()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Preprocesses the command intent. If it is a cancel intent,
	 * the onHandleIntent playlist manager task shall be cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so CANCEL reaches a job
			// still running in onHandleIntent; the CANCEL intent still goes to super and later
			// reaches onHandleIntent, where it does nothing.
			if (Audioplayer_1604083839_ad7cf580c5_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping leads to onDestroy, which applies its own cancel rules, including
				// sparing a save in progress.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles playlist manager commands.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();

			if (Audioplayer_1604083839_ad7cf580c5_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is set first; loadPlaylist then replaces it with FRESH, STALE, NOT_FOUND
				// or ERROR_LOADING, or leaves it unchanged.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get DEFAULT_STALENESS, 86,400,000 ms;
				// createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_STALENESS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check if loading has been cancelled
					if (this.cancelled || (this.loader != null && this.loader.isDone()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						// A loader that ended as done, or an expander still cancelled from an
						// earlier EXPAND, also lands here, so the loaded playlist is dropped and
						// currentPlaylist keeps its old value.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(this.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced only when a fresh playlist was loaded and no
							// cancel condition held.
							Audioplayer_1604083839_ad7cf580c5_PlaylistManager.currentPlaylist = playlist;
							// Include the filename in the broadcast
							broadcast.putExtra(this.EXTRA_FILENAME, filename);
							broadcast.putExtra(this.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// The status loadPlaylist left, such as STALE or NOT_FOUND, travels with
						// this broadcast so receivers can tell why nothing was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(this.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(this.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(this.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// A null or empty filename never reaches loadPlaylist.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (Audioplayer_1604083839_ad7cf580c5_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always builds on the cached playlist; with none cached the branch ends
				// in ERROR_EXPANDING with no IDs in the error broadcast.
				Playlist baseList = Audioplayer_1604083839_ad7cf580c5_PlaylistManager.currentPlaylist;

				if (baseList != null) {
					// Captured now so the later error broadcasts name the base playlist.
					String playlistId = baseList.id;
					// Each resource ID falls back to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;

					// A missing filename is null, which passes this test, so the flag is still
					// read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A CANCEL that arrived before this point ends the job before any resources
					// are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, baseList.id);
						return;
					}
					else if (baseList != null) {
						Resources res = this.getResources();

						if (res != null) {
							// The expander is stored in the field before build runs, so CANCEL and
							// onDestroy can reach it while it works.
							this.expander = new Playlist.PlaylistExpander(baseList.id, baseList.name);

							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] types = res.getStringArray(typesResId);

								// First copy track info from the base playlist
								this.expander.tracks = baseList.tracks;
								this.expander.descriptions = baseList.descriptions;
								this.expander.titles = baseList.titles;
								this.expander.types = baseList.types;
								// Expand base playlist with info from resources
								Playlist.PlaylistExpander expandedList = this.expander.build(files, titles, descriptions, types);
								playlist = expandedList.toPlaylist();
							}
						}
					}

					// Check if expanding has been cancelled
					if (this.expander != null && this.expander.isCancelled()) {
						// isCancelled is checked after build, so a cancel during build discards
						// the result even when a playlist came back.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(this.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1604083839_ad7cf580c5_PlaylistManager.currentPlaylist = playlist;
							// Include playlist ID in the broadcast
							broadcast.putExtra(this.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}

						// If a filename is included together with the save after
						// expand flag, attempt to save the expanded playlist.
						if (saveAfterExpand) {
							// savePlaylist moves the status from EXPANDED through SAVING to SAVED
							// or ERROR_SAVING and sends its own broadcast.
							this.savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audioplayer_1604083839_ad7cf580c5_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever is cached; a null cache or a null or empty filename ends in
				// ERROR_SAVING.
				Playlist playlist = Audioplayer_1604083839_ad7cf580c5_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audioplayer_1604083839_ad7cf580c5_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Audioplayer_1604083839_ad7cf580c5_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}
		}
	}

	// Attempts to load the specified playlist.
	// The playlist is returned if it is loaded successfully
	// and is not stale, otherwise null is returned.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is read before loading, so time spent inside load does not add to the
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A loader that reports done without an error leaves playlist null and the status
				// at LOADING, which onHandleIntent then treats as cancelled.
				if (!this.loader.isDone() && !this.loader.isError()) {
					long timestamp = this.loader.timestamp;
					long age = now - timestamp;

					// A limit of 0 or less accepts any age; otherwise a future timestamp (negative
					// age) counts as stale, and with the 86,400,000 ms default a file saved
					// 90,000,000 ms ago gives STALE and null.
					if (maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = this.loader.get(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for playlists that pass the age check.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if (this.loader.isError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) { this.setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Attempts to save the specified playlist to
	// file in the specified path.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any failed check or IOException falls through to the ERROR_SAVING path below; only
		// success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping this playlist, and with the status at
			// SAVING onDestroy leaves it running.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// Updates the status of the playlist manager.
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the stored copy are updated together so this instance and the static
		// getStatus agree.
		this.status = newStatus;
		// Persist the status in the shared preferences.
		this.putStatus(Audioplayer_1604083839_ad7cf580c5_PlaylistManager.PREF_KEY_STATUS, this.status);
	}

	// Saves a key/value pair to shared preferences.
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences pref = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the new status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	// Broadcasts an intent indicating the playlist
	// was saved successfully.
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(this.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(this.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	// Broadcasts an intent indicating an error occurred.
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(this.BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the cause, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(this.EXTRA_STATUS, this.status.name());

		// Filename and playlist ID are optional; a null one is left out of the broadcast.
		if (filename != null) {
			broadcast.putExtra(this.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(this.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcast);
	}
}
