/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences. This lets the static isLoading, isExpanding and
 * isBusySaving queries check progress from any context without a service instance. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and expand and save
 * read it, so an expand needs an earlier load or a setCurrentPlaylist call. Cancel requests skip
 * the queue in onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app990880.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app990880.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548529_PlaylistManager extends IntentService
{
  private static final String PACKAGE_PREFIX = "com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.";
  /**
   * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread, hence
   * volatile.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by onStartCommand and never reset in this instance, so once true every later load or
   * expand in the same instance is reported as cancelled.
   */
  private volatile boolean cancelRequested;
  /**
   * Kept in a field so onStartCommand and onDestroy can reach it from the main thread; it is
   * replaced for each load and each save.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Static, so it outlives a service instance and is shared with the static accessors; loads and
   * expands replace it only on success.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcast;

  public Audio548529_PlaylistManager()
  {
    super("Audio548529_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * The max age of 0 passed here turns off the age check in loadPlaylistFile, which applies only
   * when maxAge is above 0.
   */
  static Intent createLoadIntent(Context ctx, String fileName)
  {    
    final long maxPlaylistAgeMillis = 0;
    
    Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.LOAD", null, ctx, Audio548529_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
    return intent;
  }
  
  /**
   * Returns null when the load was cancelled, failed, stale or threw. Only the stale, fresh and
   * exception cases set a status; on cancel or a failure without an exception the status stays
   * LOADING, as set by onHandleIntent.
   */
  private Playlist loadPlaylistFile(String fileName, long maxAge)
  {
    Playlist playlist=null;
    loader = new PlaylistLoader();
    if (loader!=null)
    {
      try
      {
        long start = System.currentTimeMillis();
        loader.load(this, fileName);
        
        if (!loader.isCancelled() && !loader.hasFailed())
          {
          // Example: with maxAge 86,400,000 ms (24 h), a timestamp 25 h older than start gives
          // 90,000,000 ms, which is over the limit and makes the result STALE; a negative age,
          // from a timestamp later than start, is stale too.
          long timePassed = start-loader.timestamp;
          if (maxAge > 0 && (timePassed < 0 || timePassed > maxAge))
          {
            //playlist is too old            
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            playlist = loader.createPlaylist(this);
            // FRESH is stored before AudioService is notified, so a status query made from that
            // callback already sees FRESH.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch(FileNotFoundException e)
      {
        // A missing file gets its own status apart from other IOExceptions; this catch must come
        // first because FileNotFoundException is a subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  public static String getPackagePrefix()
  {    
    return PACKAGE_PREFIX;
  }
    
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  
  /**
   * Works without a running service and returns UNKNOWN when nothing was ever stored. The stored
   * text must be an enum constant name, as storeStatus writes it, or valueOf throws
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences!=null && preferences.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper ctx)
  {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isBusySaving(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    // Also true during EXPANDING; an expand whose intent asks for saving goes on to savePlaylist.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent and the broadcast helpers all send through this, so nothing can broadcast
    // before onCreate.
    localBroadcast = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is not cancelled here, so a save in progress runs on; only
    // a pending or running load is flagged.
    if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
    {
      loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent!=null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the file name is checked, so even an empty name passes through
        // LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME");
        // The 24-hour default applies only when the extra is absent; createLoadIntent always sets
        // it to 0.
        final long maxAge = intent.getLongExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); //default: 24hours
        if (fileName!=null && !"".equals(fileName))
        {
          Playlist newPlaylist = loadPlaylistFile(fileName, maxAge);
          // Cancellation overrides the result: even a loaded playlist is dropped,
          // CANCELLED_LOADING is reported and currentPlaylist stays unchanged.
          if (cancelRequested || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            if (newPlaylist!=null)    
            {
              if (newPlaylist!=null)
              {
                //broadcast that the playlist was loaded
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                // currentPlaylist is replaced before the broadcast goes out, so receivers calling
                // getCurrentPlaylist get the new list.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                
                localBroadcast.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
              // LOADING when the loader failed without throwing.
              broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
              localBroadcast.sendBroadcast(broadcastIntent);
            }    
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.EXPAND".equals(action))
      {
        // The source is the static currentPlaylist; if it is null, the final else reports
        // ERROR_EXPANDING with no playlist id.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        Playlist newPlaylist = null;
        if (playlist!=null)
        {          
        final String oldPlaylistId = playlist.id;
        //read the intent's extra parameters
        final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID", 0x00);
        final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID", 0x00);
        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x00);
        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x00);
        final String fileName = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME");
        // A null file name still passes this check, so save can be true; savePlaylist then reports
        // ERROR_SAVING.
        final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        
        // A cancel that arrived before this point stops the expand early and leaves
        // currentPlaylist as it was.
        if (cancelRequested)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist!=null)
        {
          final Resources resources = this.getResources();
          if (resources !=null)
          {
            expander = new PlaylistExpander(playlist.id, playlist.title);
            if (expander!=null)
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] impliedTitles = resources.getStringArray(titlesResId);
              final String[] impliedDescriptions = resources.getStringArray(descriptionsResId);
              final String[] impliedTrackTypes = resources.getStringArray(trackTypesResId);                            
              expander.key = playlist.folder;
              expander.source = playlist.source;
              expander.shuffleMode = playlist.shuffleMode;
              expander.repeatMode = playlist.repeatMode;
              newPlaylist = expander.expand(files, impliedTitles, impliedDescriptions, impliedTrackTypes)
                                    .build();
            }
          }
        }
        // The cancel check comes before the result check, so an expansion that finished after
        // being cancelled is discarded.
        if (expander!=null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
        else
        {
          if (newPlaylist!=null)
          {
            // Order: EXPANDED status, AudioService notice, currentPlaylist swap with broadcast,
            // then the optional save, which moves status on to SAVING and then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            if ((newPlaylist!=null))
            {
              //broadcast that the playlist was expanded
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              localBroadcast.sendBroadcast(broadcastIntent);
            }
            if (save)
            {
              savePlaylist(newPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds at this moment; a null playlist or a null or empty
        // name ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.CANCEL".equals(action))
      {
        //nothing to do here, cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Writes through a new PlaylistLoader that replaces the loader field. Success broadcasts
   * PLAYLIST_SAVED; a bad argument or an IOException broadcasts an error carrying ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {    
    if ((playlist == null)
        || (fileName == null)
        || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName,null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,null);
      }
    }
  }

  /**
   * The constructor's UNKNOWN is never stored, so readStatus keeps returning the last stored
   * status until this is first called.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus("STATUS", status);
  }
  
  private void broadcastSaved(String fileName)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
    broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
    localBroadcast.sendBroadcast(broadcastIntent);
  }
  
  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences!=null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor!=null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus right after setStatus sees the new value;
        // it blocks the caller, normally the worker thread.
        editor.commit();
      }
    }
  }  
  
  /**
   * The STATUS extra reads the field, so callers set the status first; the file name and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String fileName, String originalPlaylistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS", status.name());
    if (fileName!=null)
    {
      broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
    }
    if (originalPlaylistId!=null)
    {
      broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
    }          
    localBroadcast.sendBroadcast(broadcastIntent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
    // load or expand already running in onHandleIntent.
    final boolean cancel = intent!=null && "com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.CANCEL".equals(intent.getAction());
    if (cancel)
    {
      cancelRequested = true;
      if (loader!=null)
      {
        loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
      }
      if (expander!=null)
      {
        expander.cancel();
      }
      // After stopSelf, super still queues the CANCEL intent; if onHandleIntent reaches it,
      // nothing is done with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
