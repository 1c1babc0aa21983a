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
 * Class to run operations in the background on playlists.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;1. Run a background task that loads a playlist file from the local drive.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;2. Run a background task that expands the current playlist with tracks from string array resources.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;3. Run a background task that saves the current playlist to a file on the local drive.
 *
 * @see android.app.IntentService
 */
public class Audio592133_PlaylistManager extends IntentService
{
	/**
	 * Action to read a playlist from the local drive.
	 */
	private static final String ACTION_LOAD = Audio592133_PlaylistManager.getActionPrefix() + "action.LOAD";
	/**
	 * Loads and saves playlist files.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Expands the current playlist with tracks from resources.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Cancel the current background task.
	 * The currently running background task should check cancelled be true and leave immediately.
	 */
	private volatile boolean cancelled;
	/**
	 * Sends local broadcasts with the results of the background tasks.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current state of the Audio592133_PlaylistManager. Also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;


    /**
     * Constructor to instantiate IntentService. The parameter is used to name the background thread.
     */
	public Audio592133_PlaylistManager()
	{
		super("Audio592133_PlaylistManager");
	}

	/**
	 * Create an intent that reads a playlist from the local drive.
	 *
	 * @param context Context used to address this service.
	 * @param filename Name of file to read.
	 * @return Intent initialized with the filename and maximum age of the playlist (0 ms).
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio592133_PlaylistManager.class);
		intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load playlist from local drive.
	 * If the playlist is not current (file older than the maximum age)
	 * or unavailable, then it returns null.
	 *
	 * @param filename Name of file to load.
	 * @param maxAgeMillis Maximum age (in milliseconds) of the file. If 0, then load regardless of age.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
		// the main thread while this runs on the worker thread.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) { return null; }
		Playlist ret = null;

		try
		{
			// The time is taken before load, so time spent reading the file does not count
			// toward its age.
			long currentTimeMillis = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// A file that holds no playlist ends in ERROR_LOADING. On cancel the status is left
			// unchanged, and onHandleIntent reports CANCELLED_LOADING.
			if (fileLoader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) { return null; }
			// A negative age means the saved time is later than now; with a maximum age set, that
			// is treated as stale too.
			long ageMillis = currentTimeMillis - fileLoader.lastModified;
			// Example: with maxAgeMillis 86,400,000 (24 h), a file saved 90,000,000 ms ago is
			// STALE. A maxAgeMillis of 0 skips the check.
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				ret = null;
			}
			else
			{
				// FRESH is set only after readPlaylist returns; an IOException from it ends in
				// ERROR_LOADING instead.
				ret = fileLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
			}
			return ret;
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay before the IOException one. FileNotFoundException is a
			// subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Get status of PlaylistManager from the shared preferences.
	 *
	 * @param context Context passed from callers.
	 * @return Stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// The file name must match the one in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant. Values are written with name(), so they read back
			// unchanged.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Return the String prefix for actions performed by the PlaylistManager.
	 *
	 * @return The prefix for playlist actions and broadcasts.
	 */
	public static String getActionPrefix() { return "com.melrilia.anittaapps.apv.Audio592133.PlaylistManager."; }

    /**
     * Return the current playlist.
     *
     * @return The most recently read or expanded Playlist.
     */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Set the current playlist.
	 *
	 * @param playlist Playlist in memory.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Return true if the Audio592133_PlaylistManager is currently expanding a playlist.
	 *
	 * @param context Context passed from caller.
	 * @return True if the current status is EXPANDING; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * True if the Audio592133_PlaylistManager has a current task that loads or expands the playlist.
	 *
	 * @param context Context passed from caller.
	 * @return True if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status, not the field, so this works from callers that have no
		// service instance.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * True if the Audio592133_PlaylistManager has a current task that saves or expands the playlist.
	 *
	 * @param context Context passed from caller.
	 * @return True if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called when the service is created. Get a broadcast manager to send the broadcast messages.
	 *
	 * @see android.app.Service#onCreate
	 * @see android.support.v4.content.LocalBroadcastManager
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed. Cancels a running loader or expander.
	 *
	 * @see android.app.Service#onDestroy
	 */
	@Override
	public void onDestroy()
	{
		// While SAVING, fileLoader holds the playlist being written, so it is not cancelled.
		if (((status != PlaylistStatus.SAVING))
				&& (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending() || expander.isRunning())))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle actions to load a playlist from local drive, save a playlist to local drive,
	 * or expand a playlist.
	 * The cancel action is handled by onStartCommand.
	 *
	 * @param intent The intent passed to the WorkerThread containing the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the default is 86,400,000 ms, which is 24 hours.
				// createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null filename gets an error broadcast with no FILENAME extra.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, because onStartCommand sets these flags
				// on the main thread while loadPlaylist runs.
				boolean canceling = (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()));
				if (canceling)
				{
					// The task was cancelled by the user
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (loadedPlaylist == null)
				{
					// Broadcast that playlist was not loaded
					Intent outIntent = new Intent();
					outIntent.setAction("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					outIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS", status.name());
					outIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(outIntent);
				}
				else if (loadedPlaylist != null)
				{
					// Broadcast that playlist was loaded.
					Intent outIntent = new Intent();
					outIntent.setAction("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.broadcast.PLAYLIST_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before the broadcast so that receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					outIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", filename);
					outIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

					broadcastManager.sendBroadcast(outIntent);
				}
			}
			else if ("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field once, so a concurrent setCurrentPlaylist cannot change
				// the playlist partway through.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing extra gives resource ID 0, and getStringArray throws
				// Resources.NotFoundException for it.
				int fileResId = intent.getIntExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME");
				// Only an empty filename disables saving here. A null filename still reaches
				// savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) == false) ? intent.getBooleanExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				Playlist expandedPlaylist = null;
				// This only catches a cancel that arrived before expansion. A cancel during
				// expand is detected through expander.isCancelled below.
				if (cancelled)
				{
					// The task was cancelled by the user
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field so that onStartCommand and onDestroy can cancel it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.ownerName = playlist.ownerName;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before expandedPlaylist, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((expander != null) && expander.isCancelled())
				{
					// The task was cancelled by the user
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent outIntent = new Intent();
						outIntent.setAction("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						outIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						broadcastManager.sendBroadcast(outIntent);
					}

					// If requested, also save the expanded playlist to the given file.
					if (saveAfterExpanding)
					{
						// This replaces the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME");
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Handle the cancel action as soon as it is received: set the cancel flag,
	 * cancel a running loader or expander and stop the service.
	 *
	 * @param intent The intent that had the action passed to startService.
	 * @see android.app.Service#onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread, before queueing, so it reaches a task already
		// running instead of waiting behind it.
		if ((intent != null) && "com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Set the cancel flag so that the currently running WorkerThread stops
			cancelled = true;
			if (fileLoader != null)
			{
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which again cancels a pending or running
			// loader or expander.
			stopSelf();
		}

		// The CANCEL intent still goes to the queue, where onHandleIntent matches no action and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist to a file on the local drive.
	 *
	 * @param playlist The playlist that is to be saved.
	 * @param filename The filename of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a load. Together with the SAVING status, it keeps
			// onDestroy from cancelling the write.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) { return; }
			try
			{
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status.
	 *
	 * @param newStatus The status to use.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it. Every caller sets the status
		// before broadcasting.
		status = newStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast playlist saved message.
	 *
	 * @param filename Name of the file that was saved.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save the current status to the preferences.
	 *
	 * @param key Name of the preference, 'STATUS' in this case.
	 * @param value Status to write to preferences.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message with the current status, and the filename
	 * and playlist ID when they are given.
	 *
	 * @param filename Filename of the playlist.
	 * @param playlistId ID of the playlist.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrilia.anittaapps.apv.Audio592133.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set just before this call, which tells receivers which operation
		// failed.
		intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
