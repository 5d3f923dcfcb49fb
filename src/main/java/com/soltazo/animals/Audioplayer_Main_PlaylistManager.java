/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent, and results carry a filename or playlist id. The playlist object itself passes
 * through the static loadedPlaylist, which expanding and saving also read. Progress is kept as a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * isLoading work without the service instance. A cancel intent is caught in onStartCommand on the
 * main thread, ahead of the queue.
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

public class Audioplayer_Main_PlaylistManager extends IntentService
{
 private static final String PREFS_NAME = "com.soltazo.animals.Audioplayer_1604083840_b8e9e6114d.PlaylistManager";

 /**
  * Package-visible so other classes can build or match the action strings below; getPrefix returns
  * the same value.
  */
 static final String PREFIX = "com.soltazo.animals.Audioplayer_1604083840_b8e9e6114d.PlaylistManager.";

 // prefix of the keys of intent extras
 private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.";

 private static final String LOAD_ACTION = PREFIX + "action.LOAD";

 private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
 private static final String SAVE_ACTION = PREFIX + "action.SAVE";
 private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

 /**
  * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
  * app's process get them.
  */
 static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";

 static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

 static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";

 static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";

 static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";


 private static final String FILENAME_KEY = EXTRA_PREFIX + "extra.FILENAME";

 private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "extra.FILES_RES_ID";

 private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "extra.TITLES_RES_ID";

 private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

 private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


 private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

 private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

 public static final String STATUS_KEY = EXTRA_PREFIX + "extra.STATUS";

 public static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "extra.PLAYLIST_ID";

 /**
  * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
  * extra, and loadIntent always supplies 0.
  */
 private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

 private static final String STATUS_PREF = "STATUS";


 /**
  * This and the loader, expander and cancelled fields are volatile because onStartCommand and
  * onDestroy run on the main thread while onHandleIntent writes them on the worker thread.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


 // used for both reading and writing playlist files
 private volatile Playlist.PlaylistLoader loader;

 private volatile Playlist.PlaylistExpander expander;

 private volatile boolean cancelled;


 private LocalBroadcastManager broadcastManager;

 /**
  * Static so the playlist outlives the service instance, which IntentService stops once its queue
  * is empty; broadcasts carry only the id, and receivers fetch the object through
  * getLoadedPlaylist.
  */
 static void setLoadedPlaylist(Playlist playlist)
 {
  loadedPlaylist = playlist;
 }

 private static Playlist loadedPlaylist;

 static Playlist getLoadedPlaylist()
 {
  return loadedPlaylist;
 }

 static boolean isExpanding(ContextWrapper ctx)
 {
  return readStatus(ctx) == PlaylistStatus.EXPANDING;
 }

 static boolean isLoading(ContextWrapper ctx)
 {
  PlaylistStatus status = readStatus(ctx);
  // EXPANDING counts as both loading and saving, so isLoading and isSaving each report true during
  // an expansion.
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }

 static boolean isSaving(ContextWrapper ctx)
 {
  PlaylistStatus status = readStatus(ctx);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }

 static PlaylistStatus readStatus(ContextWrapper ctx)
 {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences pref =
   ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if (pref != null)
  {
   // Without a stored status the result is UNKNOWN; a stored name goes back through valueOf, which
   // throws for a name matching no constant.
   if (pref.contains(STATUS_PREF))
   {
    String statusStr = pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
    status = PlaylistStatus.valueOf(statusStr);
   }
  }
  return status;
 }

 static Intent loadIntent(Context ctx, String filename)
 {
  Intent intent = new Intent(LOAD_ACTION, null, ctx, Audioplayer_Main_PlaylistManager.class);
  intent.putExtra(FILENAME_KEY, filename);
  // A max age of 0 switches off the age check in loadPlaylist, so any readable file is accepted
  // whatever its timestamp.
  intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
  return intent;
 }

 public Audioplayer_Main_PlaylistManager()
 {
  super("Audioplayer_1604083840_b8e9e6114d_PlaylistManager");
 }


 @Override public void onCreate()
 {
  super.onCreate();
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override public void onDestroy()
 {
  // A loader is not cancelled while the status is SAVING, so a write keeps going; otherwise a
  // pending or running loader or expander is cancelled as the service goes away.
  if (status != PlaylistStatus.SAVING && loader != null)
  {
   if (loader.isPending() || loader.isRunning())
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if (expander != null)
  {
   if (expander.isPending() || expander.isRunning())
    expander.cancel();
  }
  super.onDestroy();
 }

 @Override protected void onHandleIntent(Intent intent)
 {
  if (intent != null)
  {
   final String action = intent.getAction();
   if (LOAD_ACTION.equals(action))
   {
    setStatus(PlaylistStatus.LOADING);
    final String filename = intent.getStringExtra(FILENAME_KEY);
    long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
     DEFAULT_MAX_AGE_MILLISECS);
    Playlist playlist = null;
    boolean ok = true;
    // A missing or empty filename fails at once with ERROR_LOADING and never creates a loader.
    if (filename == null || "".equals(filename))
    {
     ok = false;
     setStatus(PlaylistStatus.ERROR_LOADING);
     sendErrorBroadcast(filename, null);
    }
    else
    {
     playlist = loadPlaylist(filename, maxAgeMillis);
     // The cancel flag or a cancelled loader or expander overrides whatever loadPlaylist returned
     // and turns the outcome into CANCELLED_LOADING.
     if (cancelled || (loader != null && loader.isCancelled()) ||
      (expander != null && expander.isCancelled()))
     {
      ok = false;
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      sendErrorBroadcast(filename, null);
     }
    }
    if (ok)
    {
     // A null playlist here means loadPlaylist left a status such as STALE, NOT_FOUND or
     // ERROR_LOADING, which the broadcast carries so receivers can tell the cases apart.
     if (playlist == null)
     {
      Intent bcast = new Intent();
      bcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      bcast.putExtra(STATUS_KEY, status.name());
      bcast.putExtra(FILENAME_KEY, filename);
      broadcastManager.sendBroadcast(bcast);
     }
     else
     {
      if (playlist != null)
      {
       Intent bcast = new Intent();
       bcast.setAction(PLAYLIST_LOADED_ACTION);
       bcast.addCategory(Intent.CATEGORY_DEFAULT);
       // The static field is set before the broadcast goes out, so a receiver calling
       // getLoadedPlaylist already sees the new playlist.
       loadedPlaylist = playlist;
       bcast.putExtra(FILENAME_KEY, filename);
       bcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
       broadcastManager.sendBroadcast(bcast);
      }
     }
    }
   }
   else if (EXPAND_ACTION.equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    // Expansion starts from the playlist left by an earlier load or expand; with none it ends in
    // ERROR_EXPANDING and an error broadcast with neither filename nor id.
    Playlist source = loadedPlaylist;
    final String playlistId;
    if (source != null)
    {
     playlistId = source.id;
     int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
     int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
     int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
     int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
     String filename = intent.getStringExtra(FILENAME_KEY);
     // Saving follows only when the flag is set and the filename isn't empty; a null filename
     // passes this test and is then refused in savePlaylist with ERROR_SAVING.
     boolean saveAfterExpanding = !"".equals(filename) &&
      intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
     Playlist playlist;
     // A cancel already received ends the request here, before any resources are read.
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      sendErrorBroadcast(null, source.id);
      playlist = null;
      return;
     }
     else if (source == null)
      playlist = null;
     else
     {
      Resources res = getResources();
      if (res != null)
      {
       expander = new Playlist.PlaylistExpander(source.id, source.name);
       if (expander != null)
       {
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descs = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        // The new playlist keeps the source's id, name, artist, genre, album and artwork, so
        // receivers can match it to the earlier one by id.
        expander.artist = source.artist;
        expander.genre = source.genre;
        expander.album = source.album;
        expander.artwork = source.artwork;
        playlist = expander.addTracks(files, titles, descs, trackTypes).build();
       }
       else
        playlist = null;
      }
      else
       playlist = null;
     }
     // Cancellation during addTracks or build wins, and a playlist built anyway is dropped.
     if (expander != null && expander.isCancelled())
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      sendErrorBroadcast(null, playlistId);
     }
     else
     {
      if (playlist != null)
      {
       setStatus(PlaylistStatus.EXPANDED);
       // The audio service is told first, then the static field is replaced and the broadcast
       // sent. A requested save runs last and moves the status on to SAVING, then SAVED or
       // ERROR_SAVING.
       AudioService.onPlaylistExpanded(playlist);
       if (playlist != null)
       {
        Intent bcast = new Intent();
        bcast.setAction(PLAYLIST_EXPANDED_ACTION);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        bcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(bcast);
       }
       if (saveAfterExpanding)
        savePlaylist(playlist, filename);
      }
      else
      {
       setStatus(PlaylistStatus.ERROR_EXPANDING);
       sendErrorBroadcast(null, playlistId);
      }
     }
    }
    else
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     sendErrorBroadcast(null, null);
    }
   }
   else if (SAVE_ACTION.equals(action))
   {
    // Saves whatever playlist the last load or expand published; a null playlist or empty filename
    // ends in ERROR_SAVING.
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_KEY));
   }
   else if (CANCEL_ACTION.equals(action))
   {
    // cancelling is handled in onStartCommand
   }
  }
 }

 /**
  * IntentService handles queued intents one after another, so a cancel handled in onHandleIntent
  * would wait behind the work it targets; here on the main thread it reaches the running loader or
  * expander at once.
  */
 @Override public int onStartCommand(Intent intent, int flags, int startId)
 {
  if (intent != null)
  {
   String action = intent.getAction();
   if (CANCEL_ACTION.equals(action))
   {
    cancelled = true;
    if (loader != null)
     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null)
     expander.cancel();
    stopSelf();
   }
  }
  // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
  // nothing.
  return super.onStartCommand(intent, flags, startId);
 }

 private void savePlaylist(Playlist playlist, String filename)
 {
  boolean ok = playlist != null && filename != null && !"".equals(filename);
  if (ok)
  {
   setStatus(PlaylistStatus.SAVING);
   // Writing reuses the loader field, so onStartCommand and onDestroy can reach a save in
   // progress.
   loader = new Playlist.PlaylistLoader(playlist);
   if (loader == null)
    return;
   try
   {
    // Only a successful write sends the saved broadcast; an IOException falls through to the
    // ERROR_SAVING path below.
    loader.write(this, filename);
    setStatus(PlaylistStatus.SAVED);
    sendSavedBroadcast(filename);
   }
   catch (IOException ex)
   {
    ok = false;
    ex.printStackTrace();
   }
  }
  if (!ok)
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   sendErrorBroadcast(filename, null);
  }
 }

 /**
  * Status must be set before any error broadcast because sendErrorBroadcast copies the current
  * status name into the intent; commit writes synchronously, so readStatus sees the new value once
  * this returns.
  */
 private void setStatus(PlaylistStatus status)
 {
  this.status = status;
  putStatus(STATUS_PREF, status);
 }

 private void putStatus(String key, PlaylistStatus status)
 {
  SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if (pref != null)
  {
   SharedPreferences.Editor editor = pref.edit();
   if (editor != null)
   {
    editor.putString(key, status.name());
    editor.commit();
   }
  }
 }

 private Playlist loadPlaylist(String filename, long maxAgeMillis)
 {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null)
  {
   try
   {
    long loadStartTime = System.currentTimeMillis();
    loader.read(this, filename);
    long fileTime = loader.timestamp;
    // A cancelled loader that hasn't failed sets no status and returns null, and onHandleIntent
    // then reports the cancellation.
    boolean ok = !loader.isCancelled() && !loader.isFailed();
    if (ok)
    {
     if (maxAgeMillis > 0)
     {
      // Example with the one-day limit: a file stamped 100,000,000 ms before the start is older
      // than 86,400,000 and becomes STALE; a stamp after the start gives a negative age and is
      // also STALE.
      long age = loadStartTime - fileTime;
      if (age < 0 || age > maxAgeMillis)
       ok = false;
     }
     if (ok)
     {
      // Only an accepted file becomes a playlist; AudioService hears of it before onHandleIntent
      // publishes and broadcasts it.
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
     }
     else
      setStatus(PlaylistStatus.STALE);
    }
    else if (loader.isFailed())
     setStatus(PlaylistStatus.ERROR_LOADING);
   }
   catch (FileNotFoundException ex)
   {
    playlist = null;
    // Caught before IOException, its superclass, so a missing file is reported as NOT_FOUND rather
    // than ERROR_LOADING.
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException ex)
   {
    ex.printStackTrace();
    playlist = null;
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return playlist;
 }

 private void sendSavedBroadcast(String filename)
 {
  Intent bcast = new Intent();
  bcast.setAction(PLAYLIST_SAVED_ACTION);
  bcast.addCategory(Intent.CATEGORY_DEFAULT);
  bcast.putExtra(FILENAME_KEY, filename);
  broadcastManager.sendBroadcast(bcast);
 }

 private void sendErrorBroadcast(String filename, String playlistId)
 {
  Intent bcast = new Intent();
  bcast.setAction(ERROR_ACTION);
  bcast.addCategory(Intent.CATEGORY_DEFAULT);
  bcast.putExtra(STATUS_KEY, status.name());
  // Filename and id are added only when known, so receivers must treat either extra as optional.
  if (filename != null)
   bcast.putExtra(FILENAME_KEY, filename);
  if (playlistId != null)
   bcast.putExtra(PLAYLIST_ID_KEY, playlistId);
  broadcastManager.sendBroadcast(bcast);
 }

 public static String getPrefix()
 {
  return PREFIX;
 }
}
