/*
 * Android service that keeps a cache map from remote audio URLs to local files and drives three
 * helper services by intent: FileDownloader fetches a URL to a path, AudioCacheSaver is given the
 * map and a file name, and AudioCacheLoader is given a file name and answers with a map. Requests
 * arrive as start commands or as direct calls from bound clients. Each helper reports back by
 * broadcast to one of three receivers registered in onCreate, which update the shared fields and
 * the map. Saving and loading are chained: the file the current map came from is saved before
 * another is loaded and again on onDestroy, and results reach the app as the service's own
 * broadcasts.
 */
package com.garvario.samiyusuf2016;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager by delegating to the current map, answering with empty defaults once
 * onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheManager {


	/**
	 * True while a save or load started by startSave or startLoad waits for its outcome broadcast.
	 */
	boolean saving,loading;
	/**
	 * Names of the save and load in flight; the receivers accept only outcome broadcasts naming
	 * them, and startSave or startLoad skip a request for the same name.
	 */
	String savingFileName,loadingFileName;
	/**
	 * pendingSaveFileName is the file the current map was loaded from, saved back before the next
	 * load and on onDestroy; pendingLoadFileName is a load deferred until that save ends.
	 */
	String pendingSaveFileName="",pendingLoadFileName="";

	/**
	 * Only ever assigned an AudioCacheMap or null, which the cast in startSave relies on; a
	 * completed load replaces the instance.
	 */
	CacheManager cache = new AudioCacheMap();
	/**
	 * Listener given to setListener; it is kept on the service and not passed on to the map.
	 */
	CacheListener listener;

	@Override
	public CacheItem getItem(String id) {		
		// Falls back to CacheItem.empty() after onDestroy has cleared the map.
		return (cache!=null)?cache.getItem(id):CacheItem.empty();
	}



	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new CacheBinder wrapping this service.
		return new CacheBinder(this);
	}
	
	/* Recreates the cache map if necessary, then registers the broadcast receivers */
	@Override
	public void onCreate(){
		
		// Replaces a missing map or the shared EMPTY instance with a fresh one, so writes do not
		// go into EMPTY.
		if(cache==null || cache==AudioCacheMap.EMPTY){			
			cache=new AudioCacheMap();
		}
		// Routes the map's change events through a CacheMapListener bound to this service.
		cache.setListener(new CacheMapListener(this));
		
		// Each receiver is created and registered only while its field is null, so it is
		// registered at most once per instance.
		if(downloaderReceiver==null){
			IntentFilter filter=new IntentFilter(
					"com.garvario.samiyusuf2016.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvario.samiyusuf2016.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garvario.samiyusuf2016.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvario.samiyusuf2016.FileDownloader.broadcast.ERROR");
			// The filter lists CATEGORY_DEFAULT, so helper broadcasts that add that category still
			// match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
		}
		
		if(saverReceiver==null){
			IntentFilter filter=new IntentFilter("com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
	        if (saverReceiver != null) {
	            registerAppReceiver(saverReceiver, filter);
	            // Starts with no save in flight, so the first save of any name passes the
	            // duplicate check in startSave.
	            saving=false;
	            savingFileName="";
	        }
		}
		
		if(loaderReceiver==null){
			IntentFilter filter=new IntentFilter("com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
	        if (loaderReceiver != null) {
	            registerAppReceiver(loaderReceiver, filter);
	            loading=false;
	            loadingFileName="";
	        }
		}

	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receivers are registered as not exported, so broadcasts sent by other
		// apps are not delivered to them.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/* Unregisters the receivers, saves the current cache file and drops the cache map */
	@Override 
	public void onDestroy(){
		if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }		
		if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving=false;
            savingFileName="";
        }		
		if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading=false;
            loadingFileName="";
        }			
		// Writes the map back to the file it was loaded from; startSave ignores the empty name
		// left when nothing was loaded, and this call must come before cache is nulled because
		// startSave skips a null map.
		startSave(pendingSaveFileName);
		if(cache!=null){
			cache.setListener(null);			
		}
		cache=null;
		
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // ensures onRebind is called		
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
								
		if(action.equals(ACTION_START_SERVICE)){
			/* no op */
		}		
		else if(action.equals(ACTION_SAVE_CACHE_MAP)){
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Save and load both fall back to DEFAULT_CACHEFILE_NAME when the extra is missing or
			// empty.
			startSave((fileName==null || fileName.length()==0)?
					DEFAULT_CACHEFILE_NAME:fileName);
		}
		else if(action.equals(ACTION_LOAD_CACHE_MAP)){
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			startLoad((fileName==null || fileName.length()==0)?DEFAULT_CACHEFILE_NAME:fileName);
		}
		else if(action.equals(ACTION_SET_ITEM)){
			/* silently ignored */
		}
		else if(action.equals(ACTION_DOWNLOAD)){
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite=intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay=intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// download's return value is dropped here; clients learn the outcome only from
			// broadcasts.
			download(fromUri,overwrite, autoplay);
		}
		else if(action.equals(ACTION_DELETE)){
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}

		// Not sticky, so the system does not recreate the service after killing it unless start
		// intents are still pending.
		return START_NOT_STICKY;
	}
	
	/**** BEGIN CacheManager interface implementation *****/


	@Override
	public String getCacheDirPath() {
		return (cache!=null)?cache.getCacheDirPath():"";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;

	}

	@Override
	public void setProgress(String id, int progress) {
		// Map setters are skipped without error once onDestroy has nulled cache.
		if(cache!=null)
			cache.setProgress(id,progress);

	}

	@Override
	public void setStatusWithProgress(String id, int progress,
			CacheState state) {
		if(cache!=null)
			cache.setStatusWithProgress(id,progress,state);
	}

	@Override
	public void setStatus(String id, CacheState state) {
		if(cache!=null)
			cache.setStatus(id,state);
	}

	@Override
	public void setPath(String id, String path) {
		if(cache!=null)
			cache.setPath(id,path);

	}

	@Override
	public void setCached(String id, boolean cached) {
		if(cache!=null)
			cache.setCached(id,cached);

	}

	@Override
	public boolean isTracked(String id) {
		// After onDestroy the getters answer false, CacheState.NONE or an empty string.
		return (cache!=null)?cache.isTracked(id):false;

	}

	@Override
	public boolean isCached(String id) {
		return (cache!=null)?cache.isCached(id):false;

	}

	@Override
	public CacheState getStatus(String id) {
		return (cache!=null)?cache.getStatus(id):CacheState.NONE;

	}

	@Override
	public String getPath(String id) {
		return (cache!=null)?cache.getPath(id):"";

	}

	@Override
	public String getAlias(String id) {
		return (cache!=null)?cache.getAlias(id):"";

	}

	@Override
	public String getFileName(String id) {
		return (cache!=null)?cache.getFileName(id):"";

	}


	
	/**** END CacheManager interface implementation *****/

	/**** Local implementation methods added by this Service *****/

	/**
	 * Starts downloading fromUrl into the cache directory.
	 * Set overwrite to true to download even if the item is already cached,
	 * false to only broadcast that it is already in cache when the local file exists.
	 * @param fromUrl
	 * @param overwrite
	 * @param autoplay
	 * @return true if the item was already cached or the download was started, false otherwise
	 */
	
	
	public boolean download(final String fromUrl, boolean overwrite,
			boolean autoplay){
		// Rejects a null or empty URL, and any call after onDestroy.
		if(cache==null || fromUrl==null || fromUrl.length()<=0) return false;
		// Without overwrite, a cached item whose file still exists is answered from the cache; if
		// the file is gone, control falls through and the item is downloaded again.
		if(!overwrite && cache.isCached(fromUrl)){
				String path=cache.getPath(fromUrl);
				File file = new File(path);
				if(file.exists()){
					// Status becomes READY, and ALREADY_IN_CACHE carries the same URI, path and
					// autoplay extras that DOWNLOADED does, so listeners can handle both alike.
					cache.setStatus(fromUrl, CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FROM_URI, fromUrl);
			        intent.putExtra(EXTRA_TO_PATH,path);
			        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			        sendBroadcast(intent);

					return true;
				}
		}
		// Without a network nothing is queued, the item's status is left as it was and the method
		// returns false.
		if(NetworkUtil.isNetworkAvailable(this)){
			cache.setStatus(fromUrl, CacheState.QUEUED);
			// Creates the cache directory, with any missing parents, before FileDownloader writes
			// into it.
			new File(cache.getCacheDirPath()).mkdirs();
			String fileName = cache.getFileName(fromUrl);
			// The item's stored path becomes the map's file name for the URL, and that stored path
			// is what FileDownloader receives as TO_PATH.
			cache.setPath(fromUrl,fileName);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI,fromUrl);
			intent.putExtra(EXTRA_TO_PATH,cache.getPath(fromUrl));
			intent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			intent.putExtra(EXTRA_OVERWRITE,overwrite);		
			ArrayList<String> blockedMimeTypes=new ArrayList<String>();
			blockedMimeTypes.add("text/html");
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, blockedMimeTypes);			
			startService(intent);
			return true;
		}
		return false;		
	}

	public boolean deleteCached(final String fromUrl){
		if(cache==null || fromUrl==null || fromUrl.length()<=0) return false;
		// Deletion, like download, proceeds only when NetworkUtil reports a network; without one,
		// or for an uncached item, the method returns false.
		if(NetworkUtil.isNetworkAvailable(this)){
			if(cache.isCached(fromUrl)){
				final String filename=cache.getPath(fromUrl);
				if(filename!=null && filename.length()>0){
					File file = new File(filename);
					if(file.exists()){
						// An existing file is handed to FileDeleteTask with a FileDeleteCallback
						// holding the URI and path; the map is not changed here.
						new FileDeleteTask(new FileDeleteCallback(this,fromUrl,filename))
						.execute(filename);
					}
					else{
						// A missing file needs only the map corrected: the item is marked uncached
						// and READY.
						cache.setCached(fromUrl, false);
						cache.setStatus(fromUrl, CacheState.READY);
					}					
				}
				// Returns true for any cached item, including one with an empty stored path, which
				// is left as it is.
				return true;
			}
		}
		return false;

		
	}	
	
	/**
	 * Loads fileName, first saving the map back to the file it came from when one is recorded.
	 * Example: with the map from "a.dat", requestLoad("b.dat") saves "a.dat" and keeps "b.dat"
	 * pending until the saver receiver reports, while requestLoad("a.dat") clears any pending load
	 * and leaves the map in memory. Null or empty names are ignored.
	 */
	public void requestLoad(String fileName) {
		if(fileName!=null && fileName.length()>0){			
			if(pendingSaveFileName!=null && pendingSaveFileName.length()!=0){
				if(!fileName.equals(pendingSaveFileName)){
					pendingLoadFileName=fileName;
					startSave(pendingSaveFileName);
				}
				else pendingLoadFileName="";
			}
			else startLoad(fileName);
		}			
	}


	/**
	 * Only a DOWNLOADING item is cancelled, by sending CANCEL for its URI to FileDownloader;
	 * QUEUED and all other states are left as they are.
	 */
	public void cancelDownload(String fromUri) {
		if(cache!=null && fromUri!=null && fromUri.length()>0){
			CacheState status = cache.getStatus(fromUri);
			if(status==CacheState.QUEUED){
				/* queued items are left alone */
			}
			else if(status==CacheState.DOWNLOADING){
				final Intent intent = new Intent("com.garvario.samiyusuf2016.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI,fromUri);
				startService(intent);

			}
		}

		
	}	
	
    /**
     * This and the following helpers each send one of the service's own BROADCAST_ actions with
     * CATEGORY_DEFAULT, so app components filter on these and not on the helpers' actions.
     */
    void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * The deleted file's path travels in EXTRA_TO_PATH.
     */
    void broadcastDeleted(String fromUrl, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_TO_PATH,filename);
        sendBroadcast(intent);
    }
    
    void broadcastDownloading(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(intent);
    }
    
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(intent);
    }

    /**
     * Puts its argument in EXTRA_FILE; FileDownloaderReceiver passes the downloader's error
     * message here.
     */
    void broadcastErrorFile(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE,filename);
		sendBroadcast(intent);
	}    

    /**
     * Sends both the message and the file; neither broadcastError variant sets
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,message);
        intent.putExtra(EXTRA_FILE,file);
        sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        sendBroadcast(intent);
    } 	
    
    void broadcastStatusChange(String fromUrl, CacheState state) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so a receiver can rebuild it with
        // CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS,state.name());
        intent.putExtra(EXTRA_FILE,fromUrl);
        sendBroadcast(intent);
    }    
    
    private final Handler handler = new Handler();
    
	/* Starts a saving operation, or does nothing (silently fails) if any of the args
	 * is invalid, if a prior 'saving' is already in progress
	 * with the same filename index, or the service has been stopped */
	private void startSave(String filename){
    	// A save with the same name as the one in flight is skipped, but a different name replaces
    	// savingFileName, so the earlier save's outcome broadcast no longer matches in the saver
    	// receiver.
    	if( filename!=null && filename.length()>0 && 
    			cache!=null && !filename.equals(savingFileName)){
    		Intent work = new Intent(this, AudioCacheSaver.class);
			// The cast holds because cache is only assigned AudioCacheMap instances or null, and
			// null was excluded above.
			work.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			work.putExtra(EXTRA_FILENAME,filename);
			saving = true;
			savingFileName=filename;				            	
			startService(work);
		}
	}

/* Starts a loading operation, or does nothing (silently fails) if any of the args
 * is invalid, if a prior 'loading' is already in progress
 * with the same filename index, or the service has been stopped */
final void startLoad(String filename){
	// Package-visible so AudioCacheSaverReceiver can start a deferred load once a save ends.
	if( filename!=null && filename.length()>0 && 
			cache!=null && !filename.equals(loadingFileName)){
		Intent work = new Intent(this, AudioCacheLoader.class);
		work.putExtra(EXTRA_FILENAME,filename);
		loading = true;
		loadingFileName=filename;				            	
		startService(work);	

		// Clears the deferred name once its load is underway, so the saver receiver does not start
		// it again.
		if(filename.equals(pendingLoadFileName))
			pendingLoadFileName="";
	}		
}
	
	
	
	/**
	 * Start-command actions handled by onStartCommand; any other action is ignored.
	 */
	public static final String ACTION_START_SERVICE = 
			"com.garvario.samiyusuf2016.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE_MAP = 
			"com.garvario.samiyusuf2016.AudioCache.action.SAVE_CACHE";	
	public static final String ACTION_LOAD_CACHE_MAP = 
			"com.garvario.samiyusuf2016.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = 
			"com.garvario.samiyusuf2016.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = 
			"com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD";		
	public static final String ACTION_DELETE = 
			"com.garvario.samiyusuf2016.AudioCache.action.DELETE";		
	/**
	 * Actions this service broadcasts to the app.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADED = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.DOWNLOADING";
    /**
     * Carries a CacheState name, set by broadcastStatusChange.
     */
    public static final String EXTRA_STATUS="com.garvario.samiyusuf2016.extra.STATUS";
	public static final String BROADCAST_STATUS_CHANGE = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = 
			"com.garvario.samiyusuf2016.AudioCache.broadcast.LOADED";
	/**
	 * FILENAME, FROM_URI, TO_PATH, AUTOPLAY, ERROR_MESSAGE and AUDIO_CACHE use the same strings
	 * the three receivers read from the helper broadcasts, so changing one here breaks that match.
	 */
	public static final String EXTRA_FILENAME =
			"com.garvario.samiyusuf2016.extra.FILENAME";	
	public static final String EXTRA_FILE="com.garvario.samiyusuf2016.extra.FILE";	
	public static final String EXTRA_FROM_URI =
			"com.garvario.samiyusuf2016.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
			"com.garvario.samiyusuf2016.extra.TO_PATH";	
	public static final String EXTRA_ACCEPT_HEADER = 			
			"com.garvario.samiyusuf2016.extra.ACCEPT_HEADER";	
	public static final String EXTRA_OVERWRITE =
			"com.garvario.samiyusuf2016.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = 
			"com.garvario.samiyusuf2016.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = 
			"com.garvario.samiyusuf2016.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUDIO_CACHE =
			"com.garvario.samiyusuf2016.extra.AUDIO_CACHE";		
	public static final String EXTRA_AUTOPLAY = 
            "com.garvario.samiyusuf2016.extra.AUTOPLAY";  
	/**
	 * Cache file used when a save or load command carries no file name.
	 */
	public static final String DEFAULT_CACHEFILE_NAME = 
            "com.garvario.samiyusuf2016_cache.dat"; 	 

    public static final String BROADCAST_ERROR = 
    		"com.garvario.samiyusuf2016.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED ="com.garvario.samiyusuf2016.AudioCache.broadcast.CANCELLED";
	
	/**
	 * Receiver references are kept so onDestroy can unregister them; null means not registered.
	 */
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    
}
