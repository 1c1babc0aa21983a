/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. onHandleIntent picks the job by action. LOAD reads a file
 * through PlaylistLoader with an age limit. EXPAND rebuilds the last playlist from four
 * string-array resources through PlaylistExpander. SAVE writes the last playlist out. A successful
 * load or expand is kept in the static lastPlaylist, which later EXPAND and SAVE requests read, so
 * one of those must succeed first. Every status change goes through setStatus, which also persists
 * it so other components can query it with readStatus and the is* helpers.
 */
package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592138_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names share this prefix, which getActionPrefix exposes; the extra
	 * keys use their own, different prefix.
	 */
	private static final String ACTION_PREFIX = "com.melrilia.anittaapps.apv.Audio592138" + ".PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the current load or save job so that onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; replaced by a successful load, a
	 * successful expand or setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	private static final String PREFERENCES_NAME = "com.melrilia.anittaapps.apv.Audio592138.PlaylistManager";

	private static final String STATUS_PREF_NAME = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio592138_PlaylistManager() {
		super("Audio592138_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so any readable file is
	 * accepted; without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio592138_PlaylistManager.class);
		result.putExtra(Audio592138_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio592138_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null if the file is missing, stale, unreadable or cancelled, and sets the status to
	 * say which. A loader that reports failure gives ERROR_LOADING; if it reports cancellation,
	 * the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					long age = now - loader.lastModified;
					// Example: with a limit of 86,400,000 ms (24 h) and a file modified 25 h ago,
					// the age is 90,000,000 and the playlist is STALE; a negative age, from a
					// modification time in the future, is also treated as stale when a limit is
					// set.
					if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; a stored name that does not match a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREF_NAME)) {
				String status = preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	public static String getActionPrefix()
		{ return ACTION_PREFIX; }

	static void setLastPlaylist(Playlist lastPlaylist)
		{ Audio592138_PlaylistManager.lastPlaylist = lastPlaylist; }

	/**
	 * A null or empty file name and a failed write both end in ERROR_SAVING plus an error
	 * broadcast; the early return on success is what skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && "".equals(fileName) == false) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Persisting the status lets other components see progress through readStatus while this
	 * service runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_PREF_NAME, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus made right after setStatus already sees the new
	 * value.
	 */
	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached as the reason; the file name and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null)
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
		{ return lastPlaylist; }

	static boolean isExpanding(ContextWrapper context)
		{ return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks report true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance; the framework calls onCreate before any
		// intent reaches onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is not cancelled while saving, so a write in progress can finish; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
		 // still busy; the intent is then queued anyway, and onHandleIntent ignores it.
		 if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			 cancelled = true;
			 if (loader != null)
				 loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			 if (expander != null)
				 expander.cancel();
			 stopSelf();
		 }
		 return super.onStartCommand(intent, flags, startId);
	 }

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String playlistId;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String saveFileName;
		boolean autoSave;
		Resources resources;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Playlist expandedPlaylist;
		Intent notLoadedIntent;
		String action;
		String loadFileName;
		long maxAge;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, the limit defaults to 86,400,000 ms, which is 24 hours.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (loadFileName != null && "".equals(loadFileName) == false) {
					playlist = loadPlaylist(loadFileName, maxAge);
					// Cancellation is checked before the result: a cancelled loader returns null
					// and leaves the status unchanged, so CANCELLED_LOADING is set here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Stored so that later EXPAND and SAVE requests work on this playlist.
						    lastPlaylist = playlist;
						    loadedIntent.putExtra(EXTRA_FILENAME, loadFileName);
						    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcaster.sendBroadcast(loadedIntent);
						}
					}
				    else {
				    	notLoadedIntent = new Intent();
				    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status tells receivers the reason: NOT_FOUND, STALE or ERROR_LOADING.
				    	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    	notLoadedIntent.putExtra(EXTRA_FILENAME, loadFileName);
				    	broadcaster.sendBroadcast(notLoadedIntent);
				    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio592138_PlaylistManager.lastPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					expandedPlaylist = null;

					// An absent extra gives resource id 0, which getStringArray cannot resolve and
					// rejects with Resources.NotFoundException.
					filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name is null, not "", so autoSave still follows the extra;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if ("".equals(saveFileName) == false)
						autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					else
						autoSave = false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The list ids and owner are copied from the source playlist so
								// that the expanded one keeps them.
								expander.fileListID = playlist.fileListID;
								expander.descriptionListID = playlist.descriptionListID;
								expander.titleListID = playlist.titleListID;
								expander.trackTypeListID = playlist.trackTypeListID;
								expander.ownerName = playlist.ownerName;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand yields CANCELLED_EXPANDING; otherwise a null result
					// means the expand failed.
					if (expander == null || expander.isCancelled() == false) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before receivers of the broadcast, the same
							// order the load path uses.
							AudioService.onPlaylistExpanded(expandedPlaylist);
						    if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    lastPlaylist = expandedPlaylist;
							    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    broadcaster.sendBroadcast(expandedIntent);
						    }
						    // Saving runs after the broadcast, so the status moves from EXPANDED
						    // to SAVING and then to SAVED or ERROR_SAVING.
						    if (autoSave) {
						    	savePlaylist(expandedPlaylist, saveFileName);
						    }
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Works on whatever lastPlaylist holds; a null playlist gives ERROR_SAVING in
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				playlist = Audio592138_PlaylistManager.lastPlaylist;
				saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
