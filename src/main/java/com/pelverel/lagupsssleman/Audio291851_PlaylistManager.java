/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Each step records a status in a volatile
 * field and copies it to private SharedPreferences, so the static helpers can read progress from
 * outside the service. The loaded or expanded playlist is kept in a static field, and EXPAND and
 * SAVE work on whatever it holds, so they need an earlier LOAD or setCurrentPlaylist. CANCEL is
 * handled in onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291851_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX="com.pelverel.lagupsssleman.Audio291851.PlaylistManager.";
	private static final String BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.";

	private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	
	private static final String BCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BCAST_ERROR=BROADCAST_PREFIX+"ERROR";

	private static final String PLAYLIST_MANAGER_PREFS="com.pelverel.lagupsssleman.Audio291851.PlaylistManager";
	private static final String PREFS_STATUS="STATUS";
	
	public static final String EXTRA_PREFIX="com.pelverel.lagupsssleman.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives any one service instance; it is replaced by a successful
	 * LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status; broadcastError and the NOT_LOADED broadcast read it, so
	 * callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent it stays true for this service instance, so any LOAD or EXPAND
	 * handled afterwards by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio291851_PlaylistManager() {
		super("Audio291851_PlaylistManager");
	}

	/*
	 * Convenience method to create Intent for Action_LOAD
	 */	
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because the
		// age check passes whenever maxAgeMillisecs <= 0.
		Intent result=new Intent(ACTION_LOAD,
				null,
				context,
				Audio291851_PlaylistManager.class);
				result.putExtra(EXTRA_FILENAME,filename);
				result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return result;
	}
	
	/*
	 * Loads playlist from file synchronously
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			// Returns null on any failure or cancellation; on success it sets FRESH and notifies
			// AudioService before the caller broadcasts.
			Playlist result=null;
			loader=new Playlist.PlaylistLoader();
			if (loader!=null) {
			PlaylistStatus failureCause=null;
			try {
				// The clock is read before the load, so the age is measured from when loading
				// started.
				long now=System.currentTimeMillis();
				loader.load(this,filename);
				// When the loader reports cancelled, nothing is built and no failure cause is set.
				// The status then stays as the caller left it. A failed loader gives ERROR_LOADING.
				if ((!loader.isCancelled())&&(!loader.hasFailed())) {
					long age=now-loader.timestamp;
					// Example with the default one-day limit of 86400000 ms: a timestamp two hours
					// old gives age 7200000 and is accepted, while a timestamp in the future gives
					// a negative age and is treated as STALE.
					if ((maxAgeMillisecs<=0)||((age>=0)&&(age<=maxAgeMillisecs))) {
						result=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						failureCause=PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					failureCause=PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				result=null;
				failureCause=PlaylistStatus.NOT_FOUND;
				
			} catch (IOException e) {
				e.printStackTrace();
				result=null;
				failureCause=PlaylistStatus.ERROR_LOADING;
			}
			if (failureCause!=null) {
				setStatus(failureCause);
				
			}
			}
			return result;
	}
	
	/*
	 * Convenience method to retrieve status outside of service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stored values come only from setStatus via name(), which valueOf can parse back; with no
		// stored value the result is UNKNOWN.
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,Context.MODE_PRIVATE);
		if ((prefs!=null)&&(prefs.contains(PREFS_STATUS)))
			result=PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,result.name()));
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*
	 * Sets the current playlist from outside the service
	 */
	
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist=playlist;
		
	}
	
	/*
	 * Save playlist to file and broadcast success/failure
	 */
	
	private void savePlaylist(Playlist playlist,  String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException, and each
		// of these ends in ERROR_SAVING plus an error broadcast.
		boolean result=false;
		if ((playlist!=null)&&(filename!=null)&&(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					result=true;
					Intent broadcast=new Intent();
				    broadcast.setAction(BCAST_PLAYLIST_SAVED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra(EXTRA_FILENAME,filename);
				    broadcastManager.sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();

				}
			}
		}
	    if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename,null);
	    }
		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		// commit() writes synchronously, so a getStatus call made right after this returns sees
		// the new value.
		SharedPreferences prefs=this.getSharedPreferences(PLAYLIST_MANAGER_PREFS,Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(PREFS_STATUS,newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast=new Intent();
	    broadcast.setAction(BCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS,status.name());
	    if (filename!=null)
	    	broadcast.putExtra(EXTRA_FILENAME,filename);
	    if (playlistId!=null)
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
	    broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		// A status stored by an earlier instance is still read here, because the preferences
		// persist after the service stops.
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may be followed by a
		// save.
		return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}
	

	 @Override
	    public void onCreate() {
	        super.onCreate();
	        // Every path in onHandleIntent broadcasts, so the manager has to exist before the
	        // first intent is handled.
	        broadcastManager=LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() {
	    	// A running or pending load is cancelled, but not while the status is SAVING, so an
	    	// in-progress save is allowed to finish.
	    	if ((status!=PlaylistStatus.SAVING)&&(loader!=null)&&((loader.isRunning())||(loader.isPending())))
	    		loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if ((expander!=null)&&((expander.isRunning())||(expander.isPending())))
	    		expander.cancel();
	        super.onDestroy();
	    }
	 
	 
	    @Override
	    protected void onHandleIntent(Intent intent) {
	    	if (intent!=null) {
	    		final String action = intent.getAction();
		    	if (ACTION_LOAD.equals(action)) {
		    		// LOADING is stored before the filename is validated, so a bad filename still
		    		// passes through LOADING before it becomes ERROR_LOADING.
		    		setStatus(PlaylistStatus.LOADING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // The default is one day when the extra is missing; createLoadIntent always
	                // supplies 0, which means no limit.
	                long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
	                if ((filename!=null)&&(!"".equals(filename))) {
	                Playlist loaded=loadPlaylist(filename,maxAgeMillis);
	                // Cancellation is checked after the load returns, whatever its result, so a
	                // CANCEL that arrives during the load wins over a success.
	                if ((cancelled)||((loader!=null)&&(loader.isCancelled()))||((expander!=null)&&(expander.isCancelled()))) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			    broadcastError(filename, null);
	    		    } else {
	    		    if (loaded!=null) {
	    		    	if (loaded!=null) {
	                	Intent broadcast=new Intent();
	        		    broadcast.setAction(BCAST_PLAYLIST_LOADED);
	        		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		    // The shared playlist is replaced only here, after a successful,
	        		    // uncancelled load.
	        		    currentPlaylist=loaded;
	        		    broadcast.putExtra(EXTRA_FILENAME, filename);
	        		    broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

	        		    broadcastManager.sendBroadcast(broadcast);
	    		    }
	                } else {
	                	Intent broadcast=new Intent();
					    broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status extra carries the cause that loadPlaylist stored, such as
					    // STALE or NOT_FOUND.
					    broadcast.putExtra(EXTRA_STATUS,status.name());
					    broadcast.putExtra(EXTRA_FILENAME,filename);
					    broadcastManager.sendBroadcast(broadcast);
	                }
	    		    }
	                } else {
	                	// A missing or empty filename is reported as a loading error without
	                	// touching the file.
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	    			    broadcastError(filename, null);
	                }
		    	} else {
		    		if (ACTION_EXPAND.equals(action)) {
		    			setStatus(PlaylistStatus.EXPANDING);
					    Playlist expanded=null;
					    // Takes a snapshot of the shared playlist so that a concurrent
					    // setCurrentPlaylist does not change what is expanded.
					    Playlist unexpanded=currentPlaylist;
					    boolean doSave=false;
					    String filename="";
				    	String playlistId=null;
					    if (unexpanded!=null) {
					    playlistId=unexpanded.id;
					    // The four resource ids default to 0 when absent, so the caller must
					    // supply all of them for the getStringArray calls below.
					    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
		            	int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
		            	int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
		            	int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
		            	filename=intent.getStringExtra(EXTRA_FILENAME);
		            	// Saving needs both a non-empty filename and the flag set to true.
		            	doSave=((!"".equals(filename))&&(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)));
		            	if (cancelled) {
					    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			    broadcastError(null, unexpanded.id);
					    } else {
		    		    if (unexpanded!=null) {
		    		    	Resources res=this.getResources();
		    		    	if (res!=null) {
		    		    		expander = new Playlist.PlaylistExpander(unexpanded.id,unexpanded.title);
		    		    		if (expander != null) {
		    		    			String[] files=res.getStringArray(filesResId);
		    		    			String[] titles=res.getStringArray(titlesResId);
		    		    			String[] descriptions=res.getStringArray(descriptionsResId);
		    		    			String[] types=res.getStringArray(trackTypesResId);
		    		    			// The expander carries the current playlist's metadata
		    		    			// before it is expanded with the resource arrays.
		    		    			expander.author=unexpanded.author;
		    		    			expander.artwork=unexpanded.artwork;
		    		    			expander.description=unexpanded.description;
		    		    			expander.genre=unexpanded.genre;
		    		    			expanded=expander.expand(files, titles, descriptions, types).build();
		    		    		}
		    		    	}
		    		    }
					    }
					    if (status==PlaylistStatus.CANCELLED_EXPANDING) {
					    	// Already reported as cancelled above.
					    } else if ((expander!=null)&&(expander.isCancelled())) {
					    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			    broadcastError(null, playlistId);
					    } else {
					    if (expanded!=null) {
					    	setStatus(PlaylistStatus.EXPANDED);
						    // AudioService receives the playlist as it was before expansion;
						    // currentPlaylist is swapped to the expanded one just after.
						    AudioService.onPlaylistExpanded(unexpanded);
					    	Intent broadcast=new Intent();
	    		    		broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
	    		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		    		currentPlaylist=expanded;
	    		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    		   		    broadcastManager.sendBroadcast(broadcast);
					    	// The save runs after the EXPANDED broadcast, so SAVED or ERROR_SAVING
					    	// replaces EXPANDED as the final status.
					    	if (doSave) savePlaylist(expanded,filename);
					    } else {
					    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			    broadcastError(null, playlistId);
					    }
					    }
		    		} else {
				    	// With no current playlist, playlistId is still null, so the error
				    	// broadcast carries only the status.
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			    broadcastError(null, playlistId);
				    }
		    		} else {
		    			if (ACTION_SAVE.equals(action)) {
		    				// SAVING is set here and again inside savePlaylist; if there is no
		    				// current playlist, the status becomes ERROR_SAVING.
		    				setStatus(PlaylistStatus.SAVING);
		    				Playlist playlist=currentPlaylist;
		    				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    				savePlaylist(playlist,filename);
		    			}
		    			else {
		    			// CANCEL has already been handled in onStartCommand before it is queued
		    			// here, so nothing remains to do on the worker thread.
		    			if (ACTION_CANCEL.equals(action)) {
		    			}
		    		}
		    	}
	    	}
	    }}

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if (intent!=null) {
	        	final String action=intent.getAction();
	        	if (ACTION_CANCEL.equals(action)) {
                	// onStartCommand runs on the main thread while the worker may be busy; the
                	// volatile fields let the worker see these flags.
                	cancelled=true;
	        		if (loader!=null) {
	                	loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        		}
					if (expander!=null) {
		        		expander.cancel();
					}
					stopSelf();
                }
	        }
	        // The super call still queues the intent for onHandleIntent, including CANCEL.
	        return super.onStartCommand(intent, flags, startId);
	    }

}
