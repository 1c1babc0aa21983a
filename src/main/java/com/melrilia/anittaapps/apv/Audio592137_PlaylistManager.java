package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService based PlaylistManager
 */
public class Audio592137_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, so every broadcast is local to this app's process and cannot be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// Name of the preferences file holding the manager's status
	private static final String PREFS_NAME =
		"com.melrilia.anittaapps.apv.Audio592137.PlaylistManager";
	
	// Broadcast Intent fields
	static final String ACTION = 
		"com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.";
	
	static final String PLAYLIST_NOT_LOADED = 
		ACTION + "PLAYLIST_NOT_LOADED";
	
	static final String PLAYLIST_LOADED = 
		ACTION + "PLAYLIST_LOADED";
	
	static final String PLAYLIST_EXPANDED = 
		ACTION + "PLAYLIST_EXPANDED";

	static final String PLAYLIST_SAVED = 
		ACTION + "PLAYLIST_SAVED";
	
	static final String ERROR = 
		ACTION + "ERROR";
	
	static final String EXTRA = 
		"com.melrilia.anittaapps.apv.PlaylistManager.extra.";
	
	static final String EXTRA_STATUS = 
		EXTRA + "STATUS";
	
	static final String EXTRA_FILENAME = 
		EXTRA + "FILENAME";
		
	static final String EXTRA_PLAYLIST_ID = 
		EXTRA + "PLAYLIST_ID";
		
	// Intent fields
	private static final String ACTION_LOAD =
		"com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.LOAD";
	
	private static final String ACTION_SAVE =
		"com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.SAVE";
	
	private static final String ACTION_EXPAND =
		"com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_CANCEL =
		"com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
		EXTRA + "FILES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA + "TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA + "SAVE_AFTER_EXPANDING";
	
	public Audio592137_PlaylistManager()
	{
		super("Audio592137_PlaylistManager");
	}

	/**
	 * Creates an intent that asks the manager to load the playlist file,
	 * whatever the age of the file
	 * @param context The Application Context
	 * @param filename The name of the file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(final Context context,final String filename)
	{
		Intent intent = null;
		
		intent = new Intent(ACTION_LOAD,null,context,
				Audio592137_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME,filename);
		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent applies
		// the 24 hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		
		return intent;
	}
	
	/**
	 * Load the playlist into memory
	 * @param filename The name of the file to load the playlist from
	 * @param maxFileAgeMillisecs The maximum age in milliseconds of the file.
	 * After this many milliseconds, the contents might be stale
	 * @return the loaded playlist, or null if it wasn't loaded
	 */
	private Playlist loadPlaylist(
			final String filename,final long maxFileAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long timeNow = System.currentTimeMillis();
				
				loader.load(this,filename);					
				
				// The file is only read while the loader has neither failed nor been cancelled. A
				// failed loader gives ERROR_LOADING; on cancel null is returned and the status
				// stays LOADING.
				if(loader.hasFailed() == false && loader.isCancelled() == false)
				{							
					final long fileMilliAge = 
						timeNow - loader.lastModified;

					// A negative age, meaning a modification time in the future, also counts as
					// stale. For example, with a maximum of 86400000 a file changed 90000000 ms
					// ago is STALE and is not read.
					if(maxFileAgeMillisecs > 0L && 
					   (fileMilliAge < 0L || fileMilliAge > maxFileAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}	
				else if(loader.hasFailed() == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				
				// Nothing is broadcast here. onHandleIntent sends PLAYLIST_NOT_LOADED carrying
				// this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}	
		return playlist;
	}

	/**
	 * Same as {@link #isExpanding(ContextWrapper)} except it checks for the
	 * Loading status as well
	 * @param context The application context
	 * @return true if the playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		boolean loadingOrExpanding = false;
		final PlaylistStatus readStatus = readStatus(context);
		
		if(readStatus == PlaylistStatus.LOADING || 
		   readStatus == PlaylistStatus.EXPANDING)
		{
			loadingOrExpanding = true;
		}		
		return loadingOrExpanding;
	}
	
	/**
	 * Reads the last stored status of the playlist manager
	 * @param context The application context
	 * @return the stored status, or UNKNOWN if there is none
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus existingStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if(prefs != null && prefs.contains("STATUS"))
		{
			final String statusName = 
					prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
			existingStatus = PlaylistStatus.valueOf(statusName);
		}
		return existingStatus;
	}

	/**
	 * @return the name prefix of the PlaylistManager
	 */
	public static String getPrefsName() 
	{
		// This is PREFS_NAME followed by a trailing dot, so it is not the file name that
		// readStatus and putStatus open.
		return "com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to the given file
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist,final String filename)
	{
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
		if(playlist != null && filename != null && 
		   (! "".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);				

			// The save loader replaces the field, and onDestroy leaves it running because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null)
			{
				try
				{
					loader.save(this,filename);		
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}				
			}					
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}		
	}


	/**
	 * Set the current status of the Playlist Manager
	 * @param status The playlist manager's current status
	 */
	private void setStatus(final PlaylistStatus status) 
	{
		// The status is persisted so other components can read it through readStatus while this
		// service is working.
		this.status = status;
		putStatus("STATUS",status);
	}
	
	/**
	 * Notify application that the playlist was saved
	 * @param filename The filename of the playlist that was saved
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = null;

		intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME,filename);

		broadcaster.sendBroadcast(intent);						
	}
	
	/**
	 * Update the status preference for the playlist manager
	 * @param key The name of the preference key
	 * @param status The current status of the playlist
	 */
	private void putStatus(final String key,final PlaylistStatus status)
	{
		final SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
	
			if(editor != null)
			{
				editor.putString(key,status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message to the UI
	 * @param filename The filename of the playlist
	 * @param playlistId The playlist ID
	 */
	private void broadcastError(final String filename,final String playlistId)
	{
		Intent intent = null;
		intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS,status.name());
	
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		
		broadcaster.sendBroadcast(intent);						
	}
	
	/**
	 * Returns the current playlist
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean expanding = false;		
		final PlaylistStatus readStatus = readStatus(context);
		
		if(readStatus == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}		
		return expanding;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean savingOrExpanding = false;		
		final PlaylistStatus readStatus = readStatus(context);
		
		if(readStatus == PlaylistStatus.SAVING ||
		   readStatus == PlaylistStatus.EXPANDING)
		{
			savingOrExpanding = true;
		}		
		return savingOrExpanding;
	}
	
	/**
	 * Initialize the PlaylistManager's local broadcaster
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when the playlist manager stops 
	 */
	@Override
	public void onDestroy() 
	{
		// A running save is never cancelled, so a file write is not cut short.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && 
		      (loader.isRunning() == true || loader.isPending() == true))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() == true || 
		   						expander.isPending() == true))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				// By default a playlist file older than 24 hours is stale
				final long maxFileAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							            86400000L);
				Playlist createdPlaylist = null;
				
				if(playlistFilename == null || 
				   "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename,null);
				}
				else
				{
					createdPlaylist = loadPlaylist(
							playlistFilename,maxFileAgeMillisecs);
				
					// A cancel request, a cancelled loader or a cancelled expander turns the result
					// into CANCELLED_LOADING.
					if(cancelled == false && 
					  (loader == null || (loader != null && loader.isCancelled() == false)) && 
					  (expander == null || (expander != null && expander.isCancelled() == false)))
					{
						if(createdPlaylist != null)
						{
							// Notify the UI that the playlist was loaded
							if(createdPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before sending, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = createdPlaylist;
								broadcastIntent.putExtra(
										EXTRA_FILENAME,playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
														 createdPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Notify the UI that the playlist wasn't loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(
									EXTRA_STATUS,status.name());
							broadcastIntent.putExtra(
									EXTRA_FILENAME,playlistFilename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename,null);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{	
				Playlist dynamicPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once, because it is replaced further down in this
				// branch.
				final Playlist startPlaylist = currentPlaylist;
				String playlistId = null;

				if(startPlaylist != null)
				{
					playlistId = startPlaylist.id;
					
					// Whether the caller wants the expanded playlist
					// saved to the given filename
					boolean wantToSaveNewPlaylist = false;

					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,0);
					final int descsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trkTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,0);		
					final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					
					// An empty filename disables saving. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if("".equals(filename) == false)
					{
						wantToSaveNewPlaylist = intent.
							getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					}
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,startPlaylist.id);
						return;
					} 
					else if(startPlaylist != null)
					{
						final Resources res = getResources();
						
						if(res != null)
						{
							expander = 
								new Playlist.PlaylistExpander(startPlaylist.id,
									 startPlaylist.title);
							
							if(expander != null)
							{
								final String[] fileSrcs = 
									res.getStringArray(filesResId);
								final String[] titleSrcs = 
									res.getStringArray(titlesResId);
								final String[] descSrcs = 
									res.getStringArray(descsResId);
								final String[] typeSrcs = 
									res.getStringArray(trkTypesResId);
	
								// The expander keeps the source descriptors of the playlist it
								// expands.
								expander.fileListID =
										startPlaylist.fileListID;
								expander.descriptionListID =
										startPlaylist.descriptionListID;
								expander.titleListID =
										startPlaylist.titleListID;
								expander.trackTypeListID =
										startPlaylist.trackTypeListID;
								expander.ownerName =
										startPlaylist.ownerName;
							
								dynamicPlaylist = 
										expander.expand(
											fileSrcs,titleSrcs,
											descSrcs,typeSrcs).build();
							}
						}
					}
					// A cancellation is checked after expansion and overrides any result.
					if(expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} 
					else 
					{
						if(dynamicPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(dynamicPlaylist);
							
							if(dynamicPlaylist != null)
							{
								// Notify the UI that the playlist was expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = dynamicPlaylist;
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										dynamicPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);						
							}
							// Saving follows the EXPANDED broadcast, so the status then moves to
							// SAVING and then to SAVED or ERROR_SAVING.
							if(wantToSaveNewPlaylist == true)
							{								
								savePlaylist(
									dynamicPlaylist,filename);	
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVING is set even when savePlaylist goes on to reject the input.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(currentPlaylist,intent.getStringExtra(
					EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Called every time an intent is sent to this service.
	 * If the Intent has an ACTION_CANCEL, the running load or expansion
	 * is cancelled and the service stops itself
	 * 
	 * @param intent The intent encapsulating the request
	 * @return the result of the IntentService's onStartCommand()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		// If user wants to stop playlist loading or expanding
		if(intent != null && 
		   ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs on the main thread, so it reaches a job already running on the worker
			// thread. The flag is never cleared, so later loads in this instance end as
			// CANCELLED_LOADING.
			cancelled = true;
			
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}			
			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent,flags,startId);
	}	
}
