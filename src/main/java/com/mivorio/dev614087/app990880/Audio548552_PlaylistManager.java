/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * from a file, expanding the shared playlist from string-array resources, and saving it back to a
 * file. Each step records a PlaylistStatus in a volatile field and mirrors it into private
 * SharedPreferences, so other components can poll progress through readStatus and its helpers.
 * Results and failures go out as local broadcasts, with extras for the filename, playlist id and
 * status name. The static sharedPlaylist carries a loaded or expanded playlist between intents, so
 * a load must succeed before an expand or a save has anything to work on. Cancel intents are
 * handled on the main thread in onStartCommand, while a queued load or expand may still be
 * running.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548552_PlaylistManager extends IntentService
{
    /**
     * Ends with a dot so names can be appended; STATUS_PREFS_NAME strips that dot off again.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app990880.Audio548552.PlaylistManager.";
    
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND =
    		ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
    
    public static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";

    /**
     * Built separately rather than from ACTION_PREFIX, so extra keys lack the Audio548552 segment
     * that action names carry.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.";

    /**
     * Yields the action prefix without its trailing dot, ending in "PlaylistManager", used as the
     * preferences file name.
     */
    private static final String STATUS_PREFS_NAME = 
    			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String STATUS_PREFS_KEY = "STATUS";

    public static final String BROADCAST_PREFIX =
    		ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR =
    		BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = 
    		EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE =
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * One day in milliseconds: 1*24*60*60*1000 = 86,400,000, which still fits in int arithmetic
     * before widening to long. Used only when a load intent has no EXTRA_MAX_AGE.
     */
    private static final long DEF_MAX_AGE = 
    		1 * 24 * 60 * 60 * 1000;
    
    /**
     * Static, so it outlives a single service instance and is visible through getSharedPlaylist to
     * code that never binds to the service.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by ACTION_CANCEL and never cleared in this instance, so later loads and expands
     * queued on the same instance also end as cancelled.
     */
    private volatile boolean cancelled = false;
    
    public Audio548552_PlaylistManager()
    {
        // The name passed to super becomes the name of the worker thread.
        super(Audio548552_PlaylistManager.class.getSimpleName());
    }

    /**
     * Stores a max age of 0, which loadPlaylist treats as no age limit, so a playlist built from
     * this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                Audio548552_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio548552_PlaylistManager.class);
        
        intent.putExtra(Audio548552_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio548552_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    			contextWrapper.getSharedPreferences(
    					Audio548552_PlaylistManager.STATUS_PREFS_NAME,
    					Context.MODE_PRIVATE);

    	if ((prefs != null) && prefs.contains(Audio548552_PlaylistManager.STATUS_PREFS_KEY)) { 
    		status = PlaylistStatus.valueOf(
    			prefs.getString(
    				Audio548552_PlaylistManager.STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist()
    {
    	return Audio548552_PlaylistManager.sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
    	Audio548552_PlaylistManager.sharedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loader cancellation is skipped while SAVING, so a save in progress is not interrupted
     * through cancelMode; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
    	if ((status != PlaylistStatus.SAVING) &&
    			(loader != null) && (loader.isPending() || loader.isRunning())) {
    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    	}
        
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a loader or
     * expander while onHandleIntent is busy; the cancel intent still goes to super and later
     * matches no branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (loader != null) { loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; }
            	if (expander != null) { expander.cancel(); }
            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) { 
            
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Absent extra means a one-day limit; createLoadIntent passes 0 instead.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEF_MAX_AGE);
                if ((filename != null) && !("".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the cancelled flag, the loader, or an expander
                    // left from an earlier intent; any one of them turns the result into
                    // CANCELLED_LOADING.
                    if (!cancelled && 
                    	((loader == null) || !loader.isCancelled()) &&
                    	((expander == null) || !expander.isCancelled())) 
                    {
	                    // A null playlist leaves loadPlaylist's status in place: NOT_FOUND, STALE
	                    // or ERROR_LOADING, or still LOADING when the loader failed; that name is
	                    // sent in EXTRA_STATUS.
	                    if (playlist != null) {
	                    	
	                    	// Report successful load
	                    	{
		                      	Intent successIntent = new Intent();
		                		successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                		// Assigned before sending so a receiver calling getSharedPlaylist
		                		// sees the new playlist.
		                		sharedPlaylist = playlist;
		                		successIntent.putExtra(EXTRA_FILENAME, filename);
		                		successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcaster.sendBroadcast(successIntent);
	                    	}
	                    } 
						else
	                    {
		                  	Intent failIntent = new Intent();
		            		failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		failIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		failIntent.putExtra(EXTRA_STATUS, status.name());
		            		failIntent.putExtra(EXTRA_FILENAME, filename);
		            		broadcaster.sendBroadcast(failIntent);
	                    }
                    } else {
                    	// don't leave in limbo state if cancelled
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                } else {
                	// A null or empty filename fails at once without creating a loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = sharedPlaylist;
            	Playlist expanded = null;
            	String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes the empty check here, because !"".equals(null) is
	    			// true; savePlaylist then rejects it and reports ERROR_SAVING.
	    			boolean saveAfterExpanding = 
	    					(!"".equals(filename)) &&
	    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			
	            	// Checked before the expander exists, so a cancel that arrived earlier skips
	            	// resource reading entirely.
	            	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		} else if (playlist != null) {
	        			Resources res = getResources();
	        			if (res != null) {
		        			expander = new Playlist.PlaylistExpander(
		        					playlist.id,
		        					playlist.title);
		        			if (expander != null) {
		        				String[] fileNames = res.getStringArray(filesResId);
		        				String[] titles = res.getStringArray(titlesResId);
		        				String[] descriptions = res.getStringArray(descriptionsResId);
		        				String[] trackTypes = res.getStringArray(trackTypesResId);
		                		// The playlist folder becomes the expander key, and source,
		                		// shuffle and repeat settings are carried over so the expanded
		                		// playlist keeps them.
		                		expander.key = playlist.folder;
		                		expander.source = playlist.source;
		                		expander.shuffleMode = playlist.shuffleMode;
		                		expander.repeatMode = playlist.repeatMode;
		        				expanded = expander.expand(
		        						fileNames,
		        						titles,
		        						descriptions,
		        						trackTypes).build();
		        			}
	        			}
	        		}
            	
	    			// An expander cancelled mid-run wins over any result it returned.
	    			if ((expander != null) && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	    			} else if (expanded != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	                    // We have a new Playlist so update AudioService
	                    AudioService.onPlaylistExpanded(expanded);
	
	            		if (expanded != null) {
		                	Intent successIntent = new Intent();
		            		successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replaces the shared playlist, so a following ACTION_SAVE writes the
		            		// expanded version.
		            		sharedPlaylist = expanded;
		            		successIntent.putExtra(
		            				EXTRA_PLAYLIST_ID, expanded.id);
		            		broadcaster.sendBroadcast(successIntent);
	            		}
	
	            		// Now that the playlist has been expanded we need to save it
	            		// if requested
	            		if (saveAfterExpanding) {
	            			// Runs on the same worker thread right after the expanded broadcast;
	            			// status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
	            			savePlaylist(expanded, filename);
	            		}            		
	            	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
            	} else {
                	// No shared playlist means no successful load came first; the error carries
                	// neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// Saves whatever sharedPlaylist holds now; a null playlist or filename ends as
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = sharedPlaylist;
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Updates the in-memory field and the preference together, so readStatus and the broadcast
     * status extras agree.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	writeStatusPref(Audio548552_PlaylistManager.STATUS_PREFS_KEY, status);
    }
    
    /**
     * Always includes the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(
    		String filename,
    		String playlistId)
    {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }

    /**
     * Captures now before loading and compares it with loader.timestamp. With maxAge 86,400,000
     * and a timestamp two hours old, age is 7,200,000, so the playlist is FRESH and returned. A
     * timestamp two days old, or one in the future (negative age), gives STALE and null unless
     * maxAge is 0 or less. The loader is kept in the field so cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAge)
    {
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if (loader != null)
            {
                    try
                    {
                            long now = System.currentTimeMillis();
                            loader.load(this, filename);
                            
                            // A cancelled or failed loader returns null without changing status.
                            if (!loader.isCancelled() && !loader.hasFailed()) {
                            	long age = (now - loader.timestamp);
                            	if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
	                                playlist = loader.createPlaylist(this);
	                                setStatus(PlaylistStatus.FRESH);
	                                // AudioService is told about the playlist here, before
	                                // onHandleIntent sends the loaded broadcast.
	                                AudioService.onPlaylistLoaded(playlist);
                            	} else {
                            		// was loaded ok but too old
                            		setStatus(PlaylistStatus.STALE);
                            	}
                            }
                    }
                    catch (FileNotFoundException ex)
                    {
                            // Checked before IOException, of which it is a subclass, so a missing
                            // file gets its own status.
                            setStatus(PlaylistStatus.NOT_FOUND);
                    }
                    catch (IOException e)
                    {
                            e.printStackTrace();
                    		setStatus(PlaylistStatus.ERROR_LOADING);
                    }
            }
            
            return playlist;
    }

    /**
     * Saving replaces the loader field with one wrapping the playlist; the SAVING status is what
     * keeps onDestroy from setting that loader's cancelMode. Invalid arguments skip the attempt
     * and fall through to ERROR_SAVING.
     */
    private void savePlaylist(
    		Playlist playlist,
    		String filename)
    {
    	boolean success = false;
    	
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
            try
            {
            	loader.save(this, filename);
				// Reached only if save returned without an IOException.
				success = true;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }
        
        if (success) {
        	setStatus(PlaylistStatus.SAVED);

        	Intent successIntent = new Intent();
        	successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        	successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	successIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(successIntent);
        } else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }

    /**
     * Stores the enum name, which readStatus turns back into a PlaylistStatus with valueOf. commit
     * writes synchronously, so another component reading right after setStatus sees the new value.
     */
    private void writeStatusPref(
    	String key,
    	PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences(
    			STATUS_PREFS_NAME,
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }

}
