/*
 * Shows a playlist of audio tracks with now-playing controls, binding to a playback service and a
 * cache service in onStart and unbinding both in onStop. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by the playlist manager service. The
 * manager's answers come back as local broadcasts that replace the playlist, push it into the
 * playback service and refresh the list. A second receiver turns the playback service's state,
 * position, title and error broadcasts into seek bar, time, title and play/pause updates. Each
 * row's context menu puts the action in the group id and the track index in the item id, leading
 * to device-sound setting, sharing, a track info dialog fed by background lookups, and cache
 * actions. Shuffle and repeat modes are stored in shared preferences, and the stored values win
 * over the playlist's own modes when read back.
 */
package com.melrilia.anittaapps.apv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Playlist screen with transport controls and a per-track context menu. Only the playlist whose
 * isSameAs matches the audio service's playlist drives the now-playing views; any other playback
 * leaves them alone.
 */
public class Audio592138
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	// Keys for saving instance data.
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Saved-state key for lastHtml, the stream address whose metadata lookup last came back empty
	 * or failed; restoring it keeps a rotation from re-requesting that page.
	 */
	private static final String KEY_LAST_HTML = "LastBad7Html";
	/**
	 * Key for the item whose track info was still loading at save time; finding it on restore
	 * makes onCreate treat the track info dialog as being restored.
	 */
	private static final String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Keys for the refresh action: whether its spinner must start once the menu exists, whether
	 * the refresh item is shown at all, and whether the playlist is expandable.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	// Track Info dialog id.
	static final int DIALOG_TRACK_INFO_DISPLAY = 2;
	/**
	 * Showing this dialog is what starts a lookup: onPrepareDialog reads pendingTrackInfoItem and
	 * launches the matching background task.
	 */
	static final int DIALOG_TRACK_INFO_LOADING = 3;

	// Request codes.
	private static final int REQUEST_CODE_REQUEST_PERMISSION_RINGTONE = 1;
	/**
	 * The three storage request codes double as the choice of sound type, mapped to a
	 * RingtoneManager type in saveSoundWithPermission and onRequestPermissionsResult; the
	 * write-settings code marks the return from the system settings screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// PlaylistManager filenames.
	private static final String PLAYLIST_FILE = "Audio592138_playlist.json";

	// PlaylistManager playlist name.
	private static final String PLAYLIST_NAME = "Audio592138/playlist_4";

	/**
	 * This screen's own cache file, merged into the shared cache file each time the cache service
	 * connects.
	 */
	private static final String CACHE_FILENAME = "Audio592138_cache.dat";

	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// Cached theme colors.
	int 	themeColor = -1;
	/**
	 * Last non-default swatch from onToolbarSwatchReady, used as the background of the music
	 * controls bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * Track info dialog contents. They are filled by setTrackInfo (stream path) or
	 * TrackInfoCallback (file and asset path), read by onPrepareDialog, and saved and restored
	 * across recreation so a rotated dialog shows the same text.
	 */
	String 	trackInfoTitle,		// Title.
			trackInfoAlbum,		// Album.
			trackInfoArtist,	// Artist.
			trackInfoYear,		// Year.
			trackInfoShoutcast,	// Shoutcast stream metadata.
			trackInfoDescription;	// Description.
	/**
	 * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
	 * applied by a posted scrollTo in onPrepareDialog; each new lookup sets it to 0 so fresh info
	 * opens at the top.
	 */
	int		trackInfoScrollY;
	/**
	 * Volatile because the stream lookup callbacks write it while isNewHtml reads it on the UI
	 * thread; a match makes the loading dialog show the item's own info instead of fetching again.
	 */
	volatile String lastHtml;
	/**
	 * True while the display dialog is up; its OK button and cancel clear it. onPrepareDialog
	 * fills nothing while it is false, and it is saved so a rotation can bring the dialog back.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. Callbacks compare it by reference and drop any result
	 * for another item; it is cleared when a result is shown, when loading is cancelled, and in
	 * onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Kept so the loading dialog's cancel and onDestroy can cancel the running lookup.
	 */
	LoadTask trackInfoTask;

	// Pending permission request code and track index.
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound action and track to resume after a
	 * permission dialog or the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	// Handler for posting to the UI thread.
	private final Handler handler = new Handler();

	// Blinks the current time view while paused.
	private boolean timeVisible = false;
	/**
	 * Each tick flips the current time view between visible and hidden, so while paused the time
	 * flashes; stopTimeBlink stops the ticks and forces the view visible so it never stays hidden.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run ()
		{
			// The view is looked up lazily, so ticks before the first time update change nothing.
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after it is applied: starting from false, the first tick
				// hides the view, the second shows it, and so on.
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and current time while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run ()
		{
			// Refreshes the seek bar and time once, then reschedules itself a second later only
			// while the service is still playing, so the loop ends by itself on pause or stop and
			// updatePlayerUi starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int currentPos = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 rather than formatted.
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the callback to that view's message queue;
						// onStop drops the reference to the seek bar and updatePlayerUi finds it
						// again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Read once in onCreate from the default display; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	// Show/Hide "Refresh playlist" button.
	private boolean refreshNeeded;
	/**
	 * True when the resource track list needs the playlist manager to expand it; it gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Track to play automatically.
	private int autoPlayTrack = -1;

	// Broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Obtained in onCreate before onStart, which needs it to register the three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	// Play the first track when the playlist is ready.
	private boolean playFirstTrack;

	// Bound to audio service?
	private boolean bindRequested = false;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStop unbinds when either is set, so a bind still in flight is released
	 * too, and onStart binds only when both are false.
	 */
	private boolean serviceBound = false;

	// Playlist.
	private Playlist playlist;

	// Allow setting device features from context menu.
	private boolean allowRingtone = true;
	/**
	 * These flags gate both adding a context menu entry and acting on it when chosen.
	 */
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;

	// Allow/Disallow sharing
	private boolean showShareMenu = true;

	// Status bar text;
	private String statusText;

	// Audio service.
	private AudioService audioService;

	// Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set only when the cache connection arrives, so onStop unbinds only a connected cache
	 * service.
	 */
	private boolean cacheServiceBound;
	/**
	 * At most one sync task runs: runCacheSyncTask cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi currentCacheItem;

	// Player type.
	@SuppressWarnings("unused")
	private PlayerType playerType = PlayerType.STREAM;

	// Toast.
	private Toast toast = null;

	// Track info view.
	private View trackInfoView;

	// Custom toolbar icon colors.
	private int activeIconColor = 0xdfffffff;
	/**
	 * Both start as the same ARGB value; applyThemeColors replaces them from the toolbar theme or
	 * swatch, and the mode indicators use the inactive color for OFF and SEQUENTIAL.
	 */
	private int inactiveIconColor = 0xdfffffff;

	// Flag for retaining instance state on rotation.
	private boolean retainingInstance;

	// Start progress animation when options menu ready.
	private boolean startProgressWhenReady;

	// Progress indicator menu item.
	private MenuItem refreshMenuItem;

	// Playlist views.
	protected RecyclerView recyclerView;
	/**
	 * Used to store and restore the first fully visible row across pauses and playlist reloads.
	 */
	protected LinearLayoutManager layoutManager;

	// Now playing views.
	private SeekBar seekBar;
	/**
	 * The now-playing views are found lazily by id and cached; onStop forgets trackTitleView and
	 * seekBar so they are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Build the "listening to" text for sharing.
	 *
	 * @return Track item/album information.
	 */
	private String buildNowPlayingText (final AudioItem item)
	{
		// Builds "title (artist, album, year)" and adds the address for remote items. For title
		// "Song", artist "A", no album and year "2001" the text is "Song (A, 2001)"; the result is
		// then passed as the argument of the listening_to string.
		final StringBuilder builder = new StringBuilder();
		if (item != null)
		{
			String title = item.title;
			// With no title the artist, album and year are ignored and only the item's uri, if
			// any, is used.
			if ((title != null) && (title.length() > 0))
			{
				builder.append(title);

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean artistAvail = (artist != null)
					&& (artist.length() > 0);
				final boolean albumAvail = (album != null)
					&& (album.length() > 0);
				final boolean yearAvail = (year != null)
					&& (year.length() > 0);

				// Only the parts that are present go inside the parentheses, comma-separated in
				// the fixed order artist, album, year; with none present no parentheses are
				// written.
				if (artistAvail || albumAvail || yearAvail)
				{
					builder.append(" (");

					if (artistAvail)
					{
						builder.append(artist);

						if (albumAvail)
						{
							builder.append(", ");
							builder.append(album);
						}

						if (yearAvail)
						{
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (albumAvail)
					{
						builder.append(album);

						if (yearAvail)
						{
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (yearAvail)
					{
						builder.append(year);
					}

					builder.append(")");
				}

				// Remote items also carry their address, separated by one space from the title
				// text.
				if (item.isRemote())
				{
					if (builder.length() > 0)
					{
						builder.append(" ");
					}
					builder.append(item.uri);
				}
			}
			else
			{
				final String streamUri = item.uri;
				if ((streamUri != null) && (streamUri.length() > 0))
				{
					builder.append(item.uri);
				}
			}
		}
		// A null item gives an empty builder, so the formatted string then has an empty argument.
		return getString(R.string.listening_to, builder.toString());
	}

	/**
	 * Check for permission before saving sound.
	 */
	private void saveSoundWithPermission (final int requestCode, final int trackIndex)
	{
		// Save request code and track index in case we need the permissions
		// dialog.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// The second step of setting a device sound, after the write-settings check in
		// onContextItemSelected: external storage write access is checked next.
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// When not granted, the rationale check decides whether a confirmation dialog comes first;
		// either way the answer arrives in onRequestPermissionsResult under the same request code,
		// which tells it the sound type.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the field rather than the argument, which hold the same
									// code since both were set just above.
									ActivityCompat.requestPermissions(Audio592138.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE: // Fall through.
								default:
									// Declining clears the pending action so a later permission or
									// settings result cannot resume it.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel (final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Request permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Already granted: the request code maps straight to the sound type, for example code
			// 2 sets the notification sound. Any other code does nothing here.
			switch (requestCode)
			{
				case REQUEST_CODE_REQUEST_PERMISSION_RINGTONE:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_REQUEST_PERMISSION_ALARM:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after acting so nothing is resumed a second time.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Load existing playlist.
	 */
	private void loadPlaylistService (final long maxAge)
	{
		// Asks the playlist manager to load the saved playlist file; the answer comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is in milliseconds, so 86400000
		// means 24 hours.
		final Intent serviceIntent = new Intent("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.action.LOAD", null,
			this, Audio592138_PlaylistManager.class);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Task to show the basic track info when the asset could not be read.
	 */
	private static class ItemRefreshTask implements Runnable
	{
		/**
		 * Holds the screen weakly so a posted task does not keep a destroyed screen alive; if it
		 * was collected the task does nothing.
		 */
		private WeakReference<Audio592138> activityRef;
		private AudioItem item;

		private ItemRefreshTask (final Audio592138 activity, final AudioItem item)
		{
			super();
			activityRef = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void run ()
		{
			final Audio592138 activity = activityRef.get();
			if (activity == null)
			{
				return;
			}

			// Replaces the loading dialog with the display dialog, showing only the item's title
			// and description because setTrackInfo gets no metadata.
			activity.removeDialog(DIALOG_TRACK_INFO_LOADING);

			activity.setTrackInfo(item, null);
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO_DISPLAY);
		}
	}

	/**
	 * Task to close the loading dialog when there is no track to show.
	 */
	private static class TrackInfoErrorTask implements Runnable
	{
		/**
		 * Weak reference for the same reason as ItemRefreshTask; the task only removes the loading
		 * dialog.
		 */
		private WeakReference<Audio592138> activityRef;

		private TrackInfoErrorTask (final Audio592138 activity)
		{
			super();
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run ()
		{
			final Audio592138 activity = activityRef.get();
			if (activity == null)
			{
				return;
			}

			activity.removeDialog(DIALOG_TRACK_INFO_LOADING);
		}
	}

	/**
	 * Callback for loading stream metadata.
	 */
	private static class AudioItemCallback implements HtmlLoadTask.ItemListener
	{
		/**
		 * Receives the stream page lookup result from HtmlLoadTask and forwards it to
		 * showTrackInfo, which posts the dialog work to the UI thread.
		 */
		private WeakReference<Audio592138> activityRef;

		/**
		 * Item to show track info for.
		 */
		private AudioItem item;

		private AudioItemCallback (final Audio592138 activity, final AudioItem item)
		{
			super();
			activityRef = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void onItemLoaded (final StreamMetadata metadata)
		{
			final Audio592138 activity = activityRef.get();
			// Results are dropped when the screen is gone or the user has moved on to another
			// item, compared by reference with the pending item.
			if ((activity == null) || (activity.pendingTrackInfoItem != item))
			{
				return;
			}

			// Both null and the shared empty instance count as no metadata; the comparison is by
			// identity with StreamMetadata.empty().
			if ((metadata == null) || (metadata == StreamMetadata.empty()))
			{
				// Remember the stream so its metadata page isn't requested again.
				activity.lastHtml = item.uri;
			}

			// showTrackInfo clears the pending state at once and posts the dialog switch.
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public void onItemError (final String url, final int code)
		{
			final Audio592138 activity = activityRef.get();
			// Same stale-result check as onItemLoaded, so an error for an older item changes
			// nothing.
			if ((activity == null) || (activity.pendingTrackInfoItem != item))
			{
				return;
			}

			// No metadata came: the stream is remembered as failed and the dialog shows the
			// item's own info.
			activity.lastHtml = url;
			activity.showTrackInfo(item, null);
		}
	}

	/**
	 * Callback for loading track metadata from a file or asset.
	 */
	private static class TrackInfoCallback implements TrackInfoListener
	{
		/**
		 * Receives tag data read from an asset or a stream by AssetInfoTask or StreamInfoTask and
		 * fills all five fields before showing the display dialog.
		 */
		private WeakReference<Audio592138> activityRef;

		/**
		 * Item to show track info for.
		 */
		private AudioItem item;

		private TrackInfoCallback (final Audio592138 activity, final AudioItem item)
		{
			super();
			activityRef = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void onTrackInfoLoaded (final TrackInfo result)
		{
			// Tags that could not be read count as empty tags.
			final TrackInfo trackInfo = (result != null) ? result : new TrackInfo();
			final Audio592138 activity = activityRef.get();
			// A result for an item that is no longer pending, or after the screen is gone, is
			// dropped.
			if ((activity == null) || (activity.pendingTrackInfoItem != item))
			{
				return;
			}

			// The pending state is cleared before posting, so a second delivery for the same item
			// fails the check above.
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;

			// The dialog calls go through the handler, created with the screen on the UI thread,
			// so they run there whatever thread delivered the result.
			activity.handler.post(new Runnable()
			{
				@Override
				public void run ()
				{
					activity.removeDialog(DIALOG_TRACK_INFO_LOADING);

					// An empty or missing tag title falls back to the item's own title; a tag
					// title "Live Take" would replace an item title "Track 1".
					activity.trackInfoTitle = ((trackInfo.title != null) && (trackInfo.title.length() > 0)) ? trackInfo.title : item.title;
					activity.trackInfoArtist = trackInfo.artist;
					activity.trackInfoAlbum = trackInfo.album;
					activity.trackInfoYear = trackInfo.year;
					// Files and assets have no stream status, so that section of the dialog stays
					// hidden.
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;

					activity.showingTrackInfo = true;
					activity.showDialog(DIALOG_TRACK_INFO_DISPLAY);
				}
			});
		}
	}

	/**
	 * Fill the track info fields from the item and its stream metadata.
	 */
	private void setTrackInfo (final AudioItem item, final StreamMetadata metadata)
	{
		// Fills the dialog fields for a stream. With metadata, the title becomes the item title, a
		// blank line and the current song, for example "Radio X", empty line, "Song"; the status
		// block lists online state, listeners, peak, maximum and bitrate, one per line.
		final String shoutcastStatus;
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			final String separator = System.getProperty("line.separator");

			trackInfoTitle = (metadata.getTitle().length() > 0)
				? (item.title + separator + separator + metadata.getTitle())
				: item.title;
			// A status of 0 reads as offline; any other value as online.
			shoutcastStatus = getString((metadata.status != 0)
				? R.string.metadata_status_online
				: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners,
						metadata.currentListeners, metadata.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners,
						metadata.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners,
						metadata.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate,
						metadata.bitrate);
		}
		else
		{
			// Without metadata only the item's title and description are shown.
			trackInfoTitle = item.title;
			shoutcastStatus = "";
		}

		trackInfoShoutcast = shoutcastStatus;
		// Streams have no tag data, so artist, album and year are cleared and their dialog
		// sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show the single track info dialog based on stream metadata.
	 *
	 * @param item
	 *            Track to show info for.
	 */
	private void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
	{
		// Clearing the pending state here makes any later callback for this item fail its check.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run ()
				{
					removeDialog(DIALOG_TRACK_INFO_LOADING);

					// setTrackInfo runs in the posted runnable, so the fields change on the UI
					// thread just before the dialog is shown.
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DISPLAY);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle mode has changed.
	 *
	 * @param mode
	 *            New shuffle mode.
	 */
	private void updateShuffleIndicator (final Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL restores the plain icon in the inactive color; SHUFFLE keeps the current icon
		// in the active color; any other mode falls to the inactive look and returns early.
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int filterColor;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = inactiveIconColor;
					break;

				case SHUFFLE:
					filterColor = activeIconColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the playlist shuffle mode, update shuffle mode indicator and display
	 * toast.
	 *
	 * @param mode
	 *            New shuffle mode.
	 * @param msgText
	 *            Text to display.
	 */
	private void setShuffleMode (final Playlist.ShuffleMode mode, final String msgText)
	{
		// Sets the mode on both this screen's playlist and the service's. The service copy is
		// shuffled only when it exists and its order differs from the local playlist, so a list
		// that is the same or in the same order is not reshuffled a second time.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
				&& ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save playlist shuffle mode setting for next session.
		final SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			final SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Menu changes pass null and show no toast; the indicator button passes a message.
		if ((msgText != null) && (msgText.length() > 0))
		{
			showToast(msgText);
		}
	}

	/**
	 * Repeat mode has changed.
	 *
	 * @param mode
	 *            New repeat mode.
	 */
	private void updateRepeatIndicator (final Playlist.RepeatMode mode)
	{
		// OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one
		// icon, and both ONE_TRACK and ALL_TRACKS end with the active color from the final filter;
		// other modes return early in the inactive color.
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int filterColor = activeIconColor;
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = inactiveIconColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the playlist repeat mode, update repeat mode indicator and display
	 * Toast.
	 *
	 * @param mode
	 *            New repeat mode.
	 * @param msgText
	 *            Text to display.
	 */
	private void setRepeatMode (final Playlist.RepeatMode mode, final String msgText)
	{
		// The service gets the mode through its setter, while the local playlist's field is set
		// directly; both are set so playback and the screen agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save playlist repeat mode setting for next session.
		final SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			final SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if ((msgText != null) && (msgText.length() > 0))
		{
			showToast(msgText);
		}
	}

	/**
	 * Show a confirmation dialog with yes and no options.
	 */
	private void showConfirmDialog (final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener that tells them apart by the which argument;
		// dismissing by back or touching outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Set the visibility of the Play and Pause buttons.
	 *
	 * @param playing
	 *            Flag indicating state of audio service.
	 */
	private void setPlayPauseVisible (final boolean playing)
	{
		// The pause button shows only while playing this screen's playlist; playback of another
		// playlist leaves the play button visible. Buttons are found lazily and either may be
		// missing.
		final boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Run the cache sync task anew once both the playlist and the cache service are there.
	 */
	private void runCacheSyncTask ()
	{
		// Runs only once both the playlist and the cache service exist; it is called from the
		// cache connection, refreshPlaylistView and state broadcasts, so whichever comes last
		// actually starts the sync.
		if ((playlist != null) && (audioCacheService != null))
		{
			if (cacheTask != null)
			{
				// The previous task is cancelled first so only the newest sync can redraw the
				// list.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Check if the cached file exists.
	 *
	 * @param filename
	 *            Name of the cached file.
	 *
	 * @return True if the file exists in the cache.
	 */
	private boolean isCachedFileAvailable (final String filename)
	{
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the path the cache service builds for that name.
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
			&& new File(audioCacheService.getCachedFilePath(filename)).exists();
	}

	/**
	 * Check if the stream differs from the last one whose metadata page failed.
	 *
	 * @param url
	 *            Stream address.
	 *
	 * @return True if it's not null and not the last failed stream.
	 */
	private boolean isNewHtml (final String url)
	{
		// For example, after stream A failed, isNewHtml(A) is false and the loading dialog shows A
		// without fetching; any other address, or A after lastHtml changes, is true.
		return (url != null) && !url.equals(lastHtml);
	}

	/**
	 * Clear the pending lookup, as the track info callback does before showing the dialog.
	 */
	void clearTrackInfoState ()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Reset the dialog's scroll so new info opens at the top, as the screen does before showing
	 * it.
	 */
	void resetTrackInfoDialog ()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do here: onPrepareDialog builds the dialog's header from the trackInfo fields.
	 */
	void updateTrackInfoFields ()
	{
	}

	/**
	 * Show the stream metadata for the item, as the stream metadata callback does.
	 *
	 * @param item
	 *            Track the metadata was loaded for.
	 * @param metadata
	 *            Loaded metadata.
	 */
	void handleItemResult (final AudioItem item, final StreamMetadata metadata)
	{
		// A late result for an item that is no longer pending is dropped.
		if (pendingTrackInfoItem != item)
		{
			return;
		}

		// Remember the stream so its metadata page isn't requested again.
		if ((metadata == null) || (metadata == StreamMetadata.empty()))
		{
			lastHtml = item.uri;
		}

		showTrackInfo(item, metadata);
	}

	/**
	 * Update the service playlist from a newly loaded playlist.
	 */
	private void syncServicePlaylist (final Playlist newPlaylist)
	{
		// Replaces the service's playlist with a newly loaded one, keeping the service's current
		// track. If the service holds a playlist that neither matches the old one nor is the same
		// as the new one, the service is left alone, since it is playing another screen's list.
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Make sure the current track matches the service's current item.
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if its item is still the one the
					// service reports as current; otherwise the current item is searched in the
					// new list, first as an item and then by uri. For example index 3 pointing at
					// a different item, with the current item found at 5 in the new list, selects
					// 5.
					if ((currentTrack == -1)
						|| !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					// A lookup that failed leaves -1, which is not a valid index, so the new
					// list's own current index is kept.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The new list takes the service's player state, so the playlist.playerState that
				// saveListPosition stores reflects the service.
				newPlaylist.playerState = audioService.getState();
			}

			// Update the audio service playlist data.
			audioService.setPlaylist(newPlaylist);
			// Playback of the next track starts from the beginning rather than a stored position.
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reset the seek bar and current time view.
	 */
	private void resetSeekBar ()
	{
		// The seek bar is found again if onStop forgot it.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Start blinking the current time view.
	 */
	private void startTimeBlink ()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/**
	 * Update the shuffle and repeat indicators from the current modes.
	 */
	private void updateModeIndicators ()
	{
		// Reads both modes through the preference-first getters, so the indicators show the stored
		// settings.
		updateShuffleIndicator(getPlaylistShuffleMode());
		updateRepeatIndicator(getPlaylistRepeatMode());
	}

	/**
	 * Audio service receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors the playback service's broadcasts in the now-playing views, but only while this
		 * screen's playlist is the service's; broadcasts for another playlist change nothing.
		 */
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED".equals(action))
				{
					// The rows' cache status follows the player.
					runCacheSyncTask();

					// Update track info/visibility of now playing views based on new player state.
					final String stateString = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.STATE");
					intent.getIntExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);

					// The state extra must be the name of an AudioService.PlayerState constant; valueOf
					// throws on null or on any other string.
					switch (AudioService.PlayerState.valueOf(stateString))
					{
						// Preparing shows the service's title and the pause button and resets the
						// position, so the previous track's time does not linger.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getTrackTitle());
							}
							setPlayPauseVisible(true);

							stopTimeBlink();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// On stop the title is cleared unless it already shows the no-track text,
						// which is left in place.
						case Stopped:
							resetSeekBar();
							setPlayPauseVisible(false);

							stopTimeBlink();

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;

						// updatePlayerUi reads the new duration and restarts the one-second
						// progress loop.
						case Playing:
							updatePlayerUi();
							setPlayPauseVisible(true);

							stopTimeBlink();
							break;

						// Paused shows the play button and starts the time view flashing.
						case Paused:
							setPlayPauseVisible(false);

							startTimeBlink();
							break;

						default:
							break;
					}

					// The rows are redrawn so the per-track state follows the player.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED".equals(action))
				{
					// The broadcast's position, defaulting to 0, is shown directly without asking
					// the service.
					if (seekBar != null)
					{
						// Update seek bar and current time view.
						final int seekPos = intent.getIntExtra("com.melrilia.anittaapps.apv.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update track title.
					String title = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.NOW_PLAYING_TEXT");
					// An empty or missing title shows the no-track text; a non-empty one is
					// blanked while the service is stopped, unless the status already reads
					// no-track.
					if ((title != null) && (title.length() != 0))
					{
						if ((audioService != null) &&
							(audioService.getState() == AudioService.PlayerState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					else
					{
						title = getString(R.string.no_track);
					}

					setTrackTitleText(title);
				}
				else if (!"com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melrilia.anittaapps.apv.broadcast.ERROR".equals(action))
				{
					// Only ERROR reaches this branch; TRACK_CHANGED is received but does nothing
					// here. A missing message leaves the title as it is.
					final String errorMsg = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE");
					if (errorMsg != null)
					{
						setTrackTitleText(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Cache service receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Playlist manager broadcast receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// PLAYLIST_LOADED: the manager finished loading the saved playlist, which it hands
			// over through getLastPlaylist rather than the intent.
			if ("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or holds one that is the same as this screen's.
				final boolean playing = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap so the loaded list takes the current stored
				// settings rather than those saved with the file.
				final Playlist.RepeatMode currentRepeatMode = getPlaylistRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getPlaylistShuffleMode();

				final Playlist loadedPlaylist = Audio592138_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// The reloaded list is saved back through the manager.
					savePlaylist();

					// When this screen was the one playing, the service gets the new list even if
					// syncServicePlaylist returned early.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// A paused player after reload gets its time flashing again, since
					// updatePlayerUi stops the blink.
					if ((audioService != null) && isPlayingCurrentPlaylist()
						&& (audioService.getState() == AudioService.PlayerState.Paused))
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// PLAYLIST_EXPANDED is handled like PLAYLIST_LOADED except that nothing is saved
				// here, since expandPlaylist asked the manager to save after expanding.
				final boolean playing = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode currentRepeatMode = getPlaylistRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getPlaylistShuffleMode();

				final Playlist loadedPlaylist = Audio592138_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (!"com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must name a PlaylistStatus constant; valueOf throws on any
					// other string.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						// Only a failed expansion needs the spinner stopped; other statuses are
						// ignored.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Ringtone receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.melrilia.anittaapps.apv.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Task to sync cached file availability and status with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground reads the screen's playlist and services from a
		 * worker thread through this reference.
		 */
		Audio592138 activity;

		/**
		 * Sync cache and playlist items and return true if any changed.
		 */
		@Override
		protected Object doInBackground (final Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// The two settings are read once per run, so a change mid-run applies on the next
				// sync.
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Only when this screen's list is the service's does any row count as the
					// current track; otherwise the empty item matches no row.
					final boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem nowPlaying = playingList
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							final boolean isCurrentAudioItem = audioItem.isSameAs(nowPlaying);
							if (activity.audioCacheService.isItemAvailable(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded whose file is gone, or with caching
								// off, is marked not downloaded.
								if (cacheItem.downloaded)
								{
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								final CacheItem.Status itemStatus = cacheItem.status;
								// With auto-download on, queued rows start downloading, but only
								// cacheable items that are not live streams.
								if (autoDownload && (itemStatus == CacheItem.Status.QUEUED))
								{
									// Only start downloads for items that can be downloaded.
									if (audioItem.isCacheable() && !audioItem.source.isLive())
									{
										activity.audioCacheService.downloadFileSimple(audioItem.uri);
									}
								}
								else if (((itemStatus == CacheItem.Status.PLAYING) ||
									(itemStatus == CacheItem.Status.STREAMING)) &&
									(!playingList || !isCurrentAudioItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Update current item status if playing.
							if (playingList && isCurrentAudioItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the file reconciliation runs; the continue
					// statements skip rows that need no change so changed stays false for them.
					final int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							if (activity.audioCacheService.isItemAvailable(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					final AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected void onCancelled ()
		{
		}

		/**
		 * Redraw the list on the main thread if anything changed.
		 */
		@Override
		protected void onPostExecute (final Object resultObject)
		{
			// Runs on the UI thread; a cancelled task does not redraw, so only the newest sync
			// touches the list.
			final Boolean itemsChanged = (Boolean) resultObject;
			if (!isCancelled() && itemsChanged && (activity.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Audio service connection.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected (final ComponentName name, final IBinder service)
		{
			// The binder exposes the service through a reference that can return null; later steps
			// check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The views are brought in line with the service before the playlist is reconciled.
			updatePlayerUi();

			if ((audioService != null) && isPlayingCurrentPlaylist()
				&& (audioService.getState() == AudioService.PlayerState.Paused))
			{
				startTimeBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already plays this list, the screen adopts the service's
					// instance so both work on one object and the adapter shows it.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Copy playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested in the launch intent wins over playing the first track; both
				// requests are cleared once served.
				if (autoPlayTrack >= 0)
				{
					// Start playback.
					playTrack(autoPlayTrack);

					// Done.
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					// Start playback.
					playTrack(0);

					// Done.
					playFirstTrack = false;
				}
			}

			// Mode indicators may now fall back on the service's modes, so they are redrawn.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected (final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected (final ComponentName name, final IBinder service)
		{
			// The shared cache file is selected first and this screen's file merged into it, then
			// the rows are synced against the result.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
			runCacheSyncTask();
		}

		@Override
		public void onServiceDisconnected (final ComponentName name)
		{
			cacheServiceBound = false;
			// Forgetting the cache item keeps a stale record from outliving its service.
			currentCacheItem = null;
		}
	};

	/**
	 * Get analytics event name.
	 *
	 * @return Analytics event name.
	 */
	private static String getEventName ()
	{
		// Yields "audio_event"; the callers do not use the value.
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Get the sound type name for messages.
	 *
	 * @param soundType
	 *            Device sound type.
	 *
	 * @return Name string of sound type.
	 */
	private String getSoundTypeName (final int soundType)
	{
		// Only the three RingtoneManager types have names; any other value throws, and callers
		// pass only those three.
		String name;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Set the track title view to the specified text.
	 *
	 * @param text
	 *            New title text.
	 */
	private void setTrackTitleText (final String text)
	{
		// statusText is kept even when the view is missing, because the no-track checks and saved
		// state read it.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Set the total time view to the specified text.
	 *
	 * @param text
	 *            New total text.
	 */
	private void setTotalTimeText (final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Set the current time view to the specified text.
	 *
	 * @param text
	 *            New time text.
	 */
	private void setCurrentTimeText (final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stop blinking and reset visibility of the current time view.
	 */
	private void stopTimeBlink ()
	{
		// Nothing happens until the time view has been found, since there would be nothing to show
		// again.
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update player views based on audio service player state.
	 */
	private void updatePlayerUi ()
	{
		// The seek bar is looked up each time, because onStop forgets it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With no service or another playlist playing, every control is reset: seek bar
			// disabled at 0, play shown, both times 0:00, title no-track, no blink, rows redrawn.
			if ((audioService == null) || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				// Duration, position and title are read only once the service's player is
				// prepared; before that the bar is just set to 0.
				if (audioService.isPrepared())
				{
					// Set seeker max to stream length.
					seekBar.setMax(audioService.getDuration());

					// Update track title.
					if ((trackTitleView == null) ||
						(statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getTrackTitle());
					}

					// Update seeker and current time.
					final int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update total time.
					final int totalTime = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Update seeker.
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop, which reschedules itself while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call; only user drags act, and they seek only
				// when this playlist is the one playing, otherwise just moving the displayed time.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged (final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// Seek if player is running.
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch (final SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch (final SeekBar seekBar)
					{
					}
				});

				// Play/pause visibility is set last, from the service's current playing flag.
				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Play the track at the specified index.
	 *
	 * @param trackIndex
	 *            New track index to play.
	 */
	private void playTrack (final int trackIndex)
	{
		// Select the track that was played.
		if (playlist != null)
		{
			// The index is selected locally first so the playlist handed to the service carries it
			// as current.
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is read through the adapter; with no adapter or no item at that index nothing
		// is sent.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selectedItem = ((adapter != null)
			? (AudioItem) adapter.getItem(trackIndex)
			: null);

		// Service takes care of preparing/playing the track.
		if ((selectedItem != null) && (audioService != null))
		{
			// Update the audio service playlist data.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// The service receives the playlist directly and the index as an extra, then prepares
			// and plays that track.
			final Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forgetting the title view makes the next title update find it again.
			trackTitleView = null;
			// If the service is not connected yet, binding with the same intent brings the
			// connection callback, which updates the views; otherwise they are updated now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Handle clicks of the player buttons.
	 *
	 * @param view
	 *            Button view.
	 */
	@Override
	public void onClick (final View view)
	{
		// Dispatches the now-playing bar's buttons by view id.
		if (view != null)
		{
			final int buttonClicked = view.getId();
			if (buttonClicked == R.id.play)
			{
				// Sync playlist and start the service playing.
				if (audioService != null)
				{
					// Update the audio service playlist data.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The playlist's current index is played; with no playlist the first track is
					// asked for.
					int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", track);
					intent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);

					// Start service playing playlist.
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonClicked == R.id.pause)
			{
				if (audioService != null)
				{
					// Put service in paused state.
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (buttonClicked == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop player.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (buttonClicked == R.id.prev)
			{
				// When this list is playing, the service moves to the previous track; otherwise
				// only the local selection moves and the rows are redrawn, with nothing played.
				if (isPlayingCurrentPlaylist())
				{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Select previous track to play.
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonClicked == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Select the next track to play.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonClicked == R.id.indicator_shuffle)
			{
				// The button toggles between the two shuffle modes, reading the current one from
				// preferences first.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonClicked == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode currentRepeatMode = getPlaylistRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (currentRepeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Get the preferences storing playlist repeat/shuffle mode.
	 *
	 * @return Shared preferences.
	 */
	private SharedPreferences getPrefs ()
	{
		// One private preferences file holds both stored modes.
		return getSharedPreferences("com.melrilia.anittaapps.apv.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Get playlist repeat mode.
	 *
	 * @return Repeat mode for playlist.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode ()
	{
		// Try to read saved repeat mode.
		Playlist.RepeatMode repeatMode = readRepeatModePref();

		// If none, get from playlist or use default.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Get playlist shuffle mode.
	 *
	 * @return Shuffle mode for playlist.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode ()
	{
		// Try to read saved shuffle mode.
		Playlist.ShuffleMode shuffleMode = readShuffleModePref();

		// If none, get from playlist or use default.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Read playlist repeat mode from persistent storage.
	 *
	 * @return Saved repeat mode.
	 */
	private Playlist.RepeatMode readRepeatModePref ()
	{
		Playlist.RepeatMode repeatMode;

		final SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			final String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// The stored string must name a RepeatMode constant; valueOf throws otherwise.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		else
		{
			repeatMode = null;
		}

		return repeatMode;
	}

	/**
	 * Read playlist shuffle mode from persistent storage.
	 *
	 * @return Saved shuffle mode.
	 */
	private Playlist.ShuffleMode readShuffleModePref ()
	{
		final Playlist.ShuffleMode mode;

		final SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			final String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule for shuffle: any stored string that is not a ShuffleMode name makes
			// valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		else
		{
			mode = null;
		}

		return mode;
	}

	/**
	 * Restore list view vertical position.
	 */
	private void restoreListPosition ()
	{
		// Uses this screen's own preferences, where saveListPosition wrote listIndex; 0 when
		// nothing was saved.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int listPos = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPos);
			}
		}
	}

	/**
	 * Save list view vertical position and player state.
	 */
	private void saveListPosition ()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example on an empty list, and is stored as row
			// 0.
			int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPos == -1)
			{
				currentPos = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentPos);
					if (playlist != null)
					{
						// The player state and current track are saved with the row when a
						// playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Check if current playlist is playing.
	 *
	 * @return True if current playlist is playing.
	 */
	private boolean isPlayingCurrentPlaylist ()
	{
		// False while unbound or with no playlist. Otherwise the result depends on isSameAs against
		// the service's playlist.
		return (audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Check if app has permission to write settings (ringtone).
	 *
	 * @return True if permission granted.
	 */
	private boolean canWriteSettings ()
	{
		// Before API level 23 there is no separate write-settings grant, so it counts as
		// permitted.
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * Check if device has a phone service.
	 *
	 * @return True if device has a phone service.
	 */
	private boolean hasPhoneService ()
	{
		// Without a TelephonyManager the device is assumed to have a phone; otherwise any phone
		// type other than NONE counts.
		boolean hasPhoneService = true;
		final TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			final int phoneType = telephonyManager.getPhoneType();
			hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	/**
	 * Check if external storage is mounted.
	 *
	 * @return True if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted ()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Start refresh progress animation.
	 */
	private void startRefreshAnimation ()
	{
		// If the refresh item is not in the menu yet, the spinner request is remembered and
		// onCreateOptionsMenu starts it once the item exists.
		boolean updateReady = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			updateReady = false;
		}
		startProgressWhenReady = updateReady;
	}

	/**
	 * Stop refresh progress animation.
	 */
	private void stopRefreshAnimation ()
	{
		// Clearing the flag keeps a menu built later from starting the spinner again.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Save the current playlist.
	 */
	private void savePlaylist ()
	{
		// The playlist is passed to the manager through its static last-playlist slot, set before
		// the save request is sent, rather than in the intent.
		final Intent serviceIntent = new Intent("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.action.SAVE", null,
			this, Audio592138_PlaylistManager.class);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio592138_PlaylistManager.setLastPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist ()
	{
		// Expansion starts from an empty playlist carrying the name and current modes, placed in
		// the manager's static slot; the intent adds the resource arrays of files, titles,
		// descriptions and types. The answer comes back as PLAYLIST_EXPANDED or ERROR.
		final Intent serviceIntent = new Intent("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio592138_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = PLAYLIST_NAME;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = getPlaylistRepeatMode();
		builder.ownerName = getClass().getName();
		Audio592138_PlaylistManager.setLastPlaylist(builder.build());

		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592138_track_files);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592138_track_titles);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592138_track_descriptions);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592138_track_types);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Item was clicked in the recycler view.
	 */
	@Override
	public final void onTrackClicked (final int trackIndex)
	{
		// Negative indexes, such as a row with no position, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Update playlist view based on new playlist.
	 */
	private void refreshPlaylistView ()
	{
		// The adapter is created once and later calls only swap the playlist, so rows and scroll
		// state survive reloads.
		if (recyclerView == null)
		{
			return;
		}

		// Create or update the list view adapter.
		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter adapter = new PlaylistAdapter(this,
				this, this, playlist,
				R.layout.audio_list_row_audio592138);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Sync the rows' cache status.
		runCacheSyncTask();

		// Restore saved scroll position.
		restoreListPosition();

		// Start playback if needed.
		if ((playlist != null) && (audioService != null))
		{
			// A requested track starts only if the service is stopped, or paused on another
			// playlist; a paused player on this playlist is left paused. The request is dropped
			// either way.
			if (autoPlayTrack >= 0)
			{
				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstTrack)
			{
				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			// Reached after either request was handled, so the first-track request is not
			// repeated.
			playFirstTrack = false;
		}
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	/**
	 * Context menu item selected.
	 *
	 * @param menuItem
	 *            Item selected.
	 *
	 * @return True if item was consumed.
	 */
	@Override
	public boolean onContextItemSelected (final MenuItem menuItem)
	{
		// The menu item id carries the track index and the group id carries the action. Items with
		// -1 go to the superclass. The group ids match those added in onItemContextMenu.
		final int trackIndex = menuItem.getItemId();
		// The item id is the track index, so -1 is not a track.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			// Setting a device sound takes two steps: the system write-settings grant first, then
			// the storage permission in saveSoundWithPermission, which finally calls
			// setRingtoneForItem.
			case 1: // Set ringtone.
				if (allowRingtone)
				{
					// Request write permission if needed.
					if (canWriteSettings())
					{
						saveSoundWithPermission(
							REQUEST_CODE_REQUEST_PERMISSION_RINGTONE,
							trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(
							REQUEST_CODE_REQUEST_PERMISSION_RINGTONE,
							trackIndex);
					}
				}
				break;

			case 2: // Set notification sound.
				if (allowNotificationSound)
				{
					// Request write permission if needed.
					if (canWriteSettings())
					{
						saveSoundWithPermission(
							REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION,
							trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(
							REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION,
							trackIndex);
					}
				}
				break;

			case 3: // Set alarm sound.
				if (allowAlarmSound)
				{
					// Request write permission if needed.
					if (canWriteSettings())
					{
						saveSoundWithPermission(
							REQUEST_CODE_REQUEST_PERMISSION_ALARM,
							trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(
							REQUEST_CODE_REQUEST_PERMISSION_ALARM,
							trackIndex);
					}
				}
				break;

			case 4: // Share.
				if (allowShare)
				{
					// Shares the selected track's text as plain text through the system chooser.
					Intent shareIntent = null;

					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String msgText = buildNowPlayingText(item);
							// An empty text is replaced by a listening_to text naming the app.
							if (msgText.length() == 0)
							{
								msgText = getString(R.string.listening_to,
									AppColors.getAppName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 6: // Track info.
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						// Only the pending item is set here; showing the loading dialog makes
						// onPrepareDialog start the lookup for it.
						pendingTrackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLive())
					{
						// Each PendingIntent gets a fresh request code, because Android returns an
						// existing PendingIntent when the intent and request code match, ignoring
						// extras; reusing codes would deliver an older track's extras.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String audioTitle = selectedItem.title;

						// Create play intent.
						final Intent playIntent = new Intent("com.melrilia.anittaapps.apv.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						// The intent names the playlist and the manager's action prefix so the
						// service can tell which playlist the track belongs to.
						playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_MANAGER_PREFIX",
							Audio592138_PlaylistManager.getActionPrefix());

						if ((audioTitle != null) && !audioTitle.isEmpty())
						{
							playIntent.putExtra("com.melrilia.anittaapps.apv.extra.TITLE", audioTitle);
						}

						// A pending load intent for this screen's playlist file is attached as an
						// extra of the play intent.
						final Intent loadIntent = Audio592138_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// When the cache service is bound the download is asked for directly;
							// otherwise a DOWNLOAD intent carries the address, the autoplay flag
							// and the play intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Download
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLive())
					{
						// The simple download asks for no autoplay; an unbound cache service is
						// reached by intent instead.
						if (audioCacheService == null)
						{
							final Intent downloadIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.downloadFileSimple(selectedItem.uri);
						}
					}
				}
				break;

			case 13: // Stop downloading
				if ((playlist != null) && (audioCacheService != null))
				{
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			// Play and play cached both go through playTrack; the service chooses the source.
			case 14:
			case 15:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				// Pause and stop act only on the current track of this playlist while the service
				// holds it; for any other row they do nothing.
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Put service in paused state.
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17: // Stop
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Stop player.
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Replay: for the current track the player seeks to 0 and the saved progress is reset;
			// for another row only the saved progress is reset, and only when the cache service is
			// bound.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						changed = true;
					}

					if (changed)
					{
						// Force list view redraw.
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						// Deletion goes through the bound cache service, or by DELETE intent when
						// it is not bound.
						if (audioCacheService == null)
						{
							final Intent deleteIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteFile(selectedItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every matched group is reported as consumed, even when its allow flag stopped the
		// action.
		return true;
	}

	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager is needed by onStart, which runs after this.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title.
		setToolbarTitle(R.string.Audio592138_activity_title);

		// Inflate the music controls.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout rather than
			// taking a new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub so no empty space is left.
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Find the music control buttons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// The layout must contain the recycler; the following calls assume it was found.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set theme color from preferences if needed.
		if (themeColor == -1)
		{
			themeColor = AppColors.getThemeColor(this);
		}

		// True if the track info dialog is showing or being loaded.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Both an open display dialog and a lookup that was still loading count as restoring
			// track info.
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;

			lastHtml = savedInstanceState.getString(KEY_LAST_HTML);

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// A title shown before recreation is put back at once, which also sets the status
			// text.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
				KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		// A recreated screen keeps the launch intent; the track it asks for was played already.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only a launch intent's track can auto-play; the first-track request always starts off.
		playFirstTrack = false;

		// When the manager is not already loading this playlist, the screen decides how to get
		// one; otherwise it waits for the manager's broadcasts, received once onStart registers
		// the receiver.
		if (!Audio592138_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio592138_track_types,
				R.array.Audio592138_track_files);
			// An expandable list is loaded from its saved file, accepting a copy up to 24 hours
			// old, and expanded only if loading fails.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load without age limit when restoring track info.
				loadPlaylistService((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Load static playlist synchronously.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = PLAYLIST_NAME;
				final Playlist.Builder resourceBuilder = builder.withTracks(this, R.array.Audio592138_track_files,
					R.array.Audio592138_track_titles, R.array.Audio592138_track_descriptions,
					R.array.Audio592138_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = getPlaylistRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();

				// Update adapter.
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation the saved flags are kept; on a fresh start they are worked out from
			// the resource arrays.
			if (savedInstanceState == null)
			{
				// Get whether the playlist is expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio592138_track_types,
					R.array.Audio592138_track_files);
				refreshNeeded = playlistExpandable;
			}

			// A running expansion shows the spinner, started once the refresh item exists.
			if (Audio592138_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set music volume keys to control track volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is loaded into the content ad layout here and again from onDelayedAdLoad.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Cache display rotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Create track info dialog.
	 *
	 * @param id
	 *            Id of dialog to create.
	 *
	 * @return New Dialog object.
	 */
	@Override
	protected Dialog onCreateDialog (final int id)
	{
		// Android calls this once per dialog id and reuses the result until removeDialog, while
		// onPrepareDialog runs on every show; that is why the loading dialog is removed after each
		// lookup so the next one starts afresh.
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_DISPLAY:
			{
				// Create the track info view.
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (final DialogInterface dialog, final int which)
						{
							// Clearing the flag on OK or cancel keeps a later recreation from
							// showing the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel (final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case DIALOG_TRACK_INFO_LOADING:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel loading the track info.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel (final DialogInterface dialog)
					{
						// Cancelling stops the lookup and clears the pending item, so a late
						// result is dropped by its callback; with no task running, the dialog is
						// just dismissed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Set track info dialog elements when showing dialog.
	 *
	 * @param id
	 *            Id of dialog to prepare.
	 * @param dialog
	 *            Dialog object to initialize.
	 */
	@Override
	protected void onPrepareDialog (final int id, final Dialog dialog)
	{
		// Runs each time a dialog is shown: the display dialog is filled from the fields, and the
		// loading dialog starts the lookup.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_DISPLAY)
		{
			// Nothing is filled when the flag was cleared or the view does not exist yet.
			if (!showingTrackInfo || (trackInfoView == null))
			{
				return;
			}

			final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null)
			{
				// An empty or missing title shows a fixed no-title text.
				title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section, artist, album, year, stream status and description, is shown with its
			// heading and divider only when its text is non-empty; otherwise all three are hidden.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null)
				{
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null)
				{
					artist.setVisibility(View.GONE);
				}
			}

			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null)
				{
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (album != null)
				{
					album.setVisibility(View.GONE);
				}
			}
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null)
				{
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (year != null)
				{
					year.setVisibility(View.GONE);
				}
			}

			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null)
				{
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null)
				{
					shoutcast.setVisibility(View.GONE);
				}
			}

			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null)
				{
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog has been laid out;
						// applied earlier it would be clamped to the unmeasured height.
						scrollView.post(new Runnable()
						{
							@Override
							public void run ()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null)
				{
					description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_LOADING)
		{
			// Chooses the lookup by item kind: live streams fetch the stream's status page, assets
			// read tags from the packaged file, and anything else reads tags from the stream
			// address.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// A stream whose lookup already failed is shown with empty metadata instead of
					// fetching again.
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						final AudioItemCallback callback = new AudioItemCallback(this, item);
						final HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						// Get audio asset file track info.
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							final String audioFolder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist's audio folder when one is
							// set. For example, folder "audio" and uri "track1.mp3" open
							// "audio/track1.mp3"; with no folder, or before the playlist is loaded
							// (a dialog restored after a rotation), the uri is opened as is.
							final String filename = ((audioFolder != null) && !"".equals(audioFolder))
								? audioFolder + "/" + item.uri
								: item.uri;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;

							// Reset for next attempt.
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new ItemRefreshTask(this, item));
							}
						}
					}
					else
					{
						final StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no pending item, for example after a restore that saved none, the loading
				// dialog is closed and the user is told that the track info could not be fetched.
				if (handler != null)
				{
					handler.post(new com.melrilia.anittaapps.apv.TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Add options menu.
	 *
	 * @param menu
	 *            Menu object.
	 *
	 * @return True if menu creation successful.
	 */
	@Override
	public boolean onCreateOptionsMenu (final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		// The menu is inflated first and then items are removed or adjusted.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share menu item.
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner that was asked for
		// before the menu existed is started now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base activity's overload receives the inflater and menu to finish setting up the
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Check the current shuffle and repeat mode items.
	 */
	@Override
	public boolean onPrepareOptionsMenu (final Menu menu)
	{
		// Checks the radio item that matches each stored mode each time the menu opens.
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			final SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				final MenuItem modeItem = subMenu.findItem((getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			final SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				// Defaults to the off item, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// off.
				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				final MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Load ad asynchronously.
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad();

		// The delayed ad fills the same layout that onCreate used.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Destroy activity.
	 */
	@Override
	public void onDestroy ()
	{
		// Cancel track info load task.
		if (trackInfoTask != null)
		{
			// Cancelling the lookup and clearing the pending item make any late callback a no-op.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Dropping the service keeps callbacks that arrive after this from using it.
		audioService = null;
		// The blink of a paused player's time ends with the screen.
		timeBlinker.stop();

		super.onDestroy();
	}

	/**
	 * Menu item was selected.
	 *
	 * @param item
	 *            Item selected.
	 *
	 * @return True if item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		boolean handled = true;
		// Options: jump to current track, refresh, repeat modes, share, shuffle modes and stop.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Update the current playlist.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				// Share what is currently being listened to.
				String title = "";
				// A prepared service supplies the title it is playing and, for remote items, its
				// address; otherwise the playlist's current track is described, and an empty
				// result falls back to naming the app.
				if ((audioService != null) && audioService.isPrepared())
				{
					final String nowPlaying = audioService.getTrackTitle();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, nowPlaying);
					}

					// Add stream address if it has one.
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop player.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items go to the base activity.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Save the list position when pausing.
	 */
	@Override
	public void onPause ()
	{
		super.onPause();

		// Saving here means the row and player state survive the screen being stopped or
		// destroyed.
		saveListPosition();

		// Reset after each pause; onRetainCustomNonConfigurationInstance sets it during a
		// configuration change.
		retainingInstance = false;
	}

	/**
	 * Add the context menu items for a track.
	 */
	@Override
	public final void onItemContextMenu (final ContextMenu contextMenu, final int trackIndex)
	{
		// Menu entries use the action as group id and the track index as item id, which
		// onContextItemSelected decodes; invalid indexes get no menu.
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			final AudioItem selectedItem = playlist.getItem(trackIndex);
			if (selectedItem != null)
			{
				contextMenu.setHeaderTitle(selectedItem.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entry.
			if (allowRingtone && this.hasPhoneService())
			{
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			// Notification sound entry.
			if (allowNotificationSound)
			{
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			// Alarm sound entry.
			if (allowAlarmSound)
			{
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share item.
			if (allowShare)
			{
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// Cache entries, for a remote track that is not live, by its cache status.
			if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLive()
				&& CacheSettings.isCacheEnabled())
			{
				// With the cache service unbound every row reads as the empty cache item.
				final CacheItem cacheItem = (audioCacheService != null)
					? audioCacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
				final CacheItem.Status status = cacheItem.status;
				final boolean playing = (status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING);
				// Cache entries follow the status. For example, a downloaded, paused track shows
				// play cached, stop, replay and delete, while a queued one shows cancel download
				// plus play.
				if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
				{
					contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (!cacheItem.downloaded)
				{
					contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_play);
					contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
				if (playing)
				{
					contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				else if (cacheItem.downloaded)
				{
					contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play_cached);
				}
				else
				{
					contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (playing || (status == CacheItem.Status.PAUSED))
				{
					contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_replay);
				}
				if (cacheItem.downloaded)
				{
					contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult (final int requestCode, final String permissions[],
		final int[] grantResults)
	{
		// The pending index saved before the request says which track to set; a refusal does
		// nothing beyond clearing the pending action.
		switch (requestCode)
		{
			case REQUEST_CODE_REQUEST_PERMISSION_RINGTONE:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission allowed; go ahead and set ringtone.
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission allowed; go ahead and set notification.
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_REQUEST_PERMISSION_ALARM:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission allowed; go ahead and set alarm.
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Expand or reload the playlist when restarting.
	 */
	@Override
	protected void onRestart ()
	{
		// When the screen returns, an expandable playlist is refreshed from the manager's last
		// status: re-expanded if it was expanded but not saved, reloaded up to a day old if saved;
		// other statuses leave it as is.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			// Expand or load existing playlist.
			final PlaylistStatus status = Audio592138_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
	}

	/**
	 * Flag that the instance is being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks a configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save instance data.
	 */
	@Override
	public void onSaveInstanceState (final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A lookup still running is saved so the restored screen can start it again.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}

		outState.putString(KEY_LAST_HTML, lastHtml);

		// Used to restore last dialog info when rotating device.
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the live dialog view, only while it is showing.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Used to restore progress indicator action.
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

		// Used to enable/disable refresh action.
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	public void onStart ()
	{
		// Binds both services, registers the three receivers and refreshes the views; onStop
		// reverses each step.
		super.onStart();

		// Get player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to a running service or start a new one if service isn't running.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent serviceIntent = new Intent(
				"com.melrilia.anittaapps.apv.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the audio cache service.
		if (!cacheServiceBound)
		{
			// The cache service binds with BIND_AUTO_CREATE, so it is created if not running.
			bindService(new Intent("com.melrilia.anittaapps.apv.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when none is registered; onStop unregisters and forgets them,
		// so each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			// Setup the audio service broadcast receiver.
			final IntentFilter playStateFilter = new IntentFilter(
				"com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED");
			playStateFilter.addAction("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playStateFilter.addAction("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED");
			playStateFilter.addAction("com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED");
			playStateFilter.addAction("com.melrilia.anittaapps.apv.broadcast.ERROR");
			playStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, playStateFilter);
			}
		}

		// Setup the ringtone broadcast receiver.
		if (setRingtoneReceiver == null)
		{
			final IntentFilter setRingtoneFilter = new IntentFilter("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.melrilia.anittaapps.apv.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Setup the playlist manager broadcast receiver.
		if (playlistManagerReceiver == null)
		{
			final IntentFilter playlistManagerFilter = new IntentFilter(
				"com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.melrilia.anittaapps.apv.Audio592138.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Update player UI.
		updatePlayerUi();
	}

	/**
	 * Save the playlist, unbind the service and release the receivers.
	 */
	@Override
	public void onStop ()
	{
		super.onStop();

		// Save the playlist.
		if (playlistExpandable)
		{
			// An expandable playlist is saved unless the manager is already saving it.
			if (!Audio592138_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// A running cache sync is cancelled so it cannot redraw a stopped screen.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect the service, also while its connection has not arrived yet.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Disconnect the cache service.
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Release the broadcast receivers.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached UI views.
		trackTitleView = null;
		seekBar = null;

		// The spinner is stopped; a running expansion starts it again on the next create.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected void setContentView ()
	{
		// Supplies the layout the base activity puts on screen.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Apply the toolbar swatch colors to the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady (final int toolbarSwatch,
		final int tintColor)
	{
		// -1 means no swatch, so the controls keep their background and only the tint is applied.
		if (toolbarSwatch != -1)
		{
			toolbarSwatchColor = toolbarSwatch;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(tintColor);
	}

	/**
	 * Update views based on theme color.
	 */
	private void applyThemeColors (int tintColor)
	{
		// With no tint given, the active color is read from the toolbar theme's primary color, and
		// left as it was when the screen has no toolbar theme.
		if (tintColor == -1)
		{
			// Derive button colors from the toolbar theme if no swatch.
			final int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tintColor = ThemeUtils.readPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
				activeIconColor = tintColor;
			}
		}
		else
		{
			activeIconColor = tintColor;
		}
		// The inactive color defaults to the active one and is replaced by a secondary color
		// derived from the toolbar theme when one exists.
		inactiveIconColor = activeIconColor;

		final int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveIconColor = ThemeUtils.deriveSecondary(ThemeUtils.loadTheme(this, toolbarTheme),
				activeIconColor);
		}

		// Set button colors.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Set text colors.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Set the item at the specified index as a device sound.
	 *
	 * @param trackIndex
	 *            Selected playlist track index.
	 * @param ringtoneType
	 *            Type of ringtone to set.
	 */
	private void setRingtoneForItem (final int trackIndex, final int ringtoneType)
	{
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// a phone for ringtones; each failure shows a toast and stops.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(trackIndex)
			? playlist.getItem(trackIndex)
			: null;
		if (item != null)
		{
			if (item.source.isLive())
			{
				// Live streams can't be set as device sounds.
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			// Ringtones need a phone service.
			if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}

			// The service gets the item, the playlist's audio folder and the sound type; its
			// result is a RINGTONE_SET or ERROR broadcast.
			final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(serviceIntent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Show Toast with specified message.
	 */
	private void showToast (final String msgText)
	{
		// One Toast is reused and its text replaced, so quick taps update a single toast instead
		// of queuing many.
		if ((msgText != null) && (msgText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msgText);
				toast.show();
			}
		}
	}

	@Override
	public void onActivityResult (final int requestCode, final int resultCode,
		final Intent data)
	{
		// Retry save sound after the write settings permission screen.
		if (requestCode == REQUEST_CODE_REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			// With the grant in place the storage step runs for the action pending before the
			// settings screen; a refusal drops it.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					saveSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step for device sounds when the write-settings grant is missing: the chosen action and
	 * track are stored before asking.
	 */
	private void requestWriteSettingsPermission (final int requestCode,
		final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Show dialog prompting the user to grant permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the write settings screen.
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this app's own
							// package.
							intent.setData(Uri.parse("package:com.melrilia.anittaapps.apv"));
							startActivityForResult(intent, REQUEST_CODE_REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel (final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Get analytics activity type name.
	 *
	 * @return Name of activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics ()
	{
		// The type name for analytics is the fixed string "Audio".
		return "Audio";
	}

	/**
	 * Get activity title for analytics.
	 *
	 * @return Title of activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics ()
	{
		// Analytics use the same title resource as the toolbar.
		return getString(R.string.Audio592138_activity_title);
	}

	/**
	 * Do not handle custom window color.
	 *
	 * @return False.
	 */
	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		// The screens that count as this one's parents are listed in a string array resource.
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	/**
	 * This is a top-level activity.
	 *
	 * @return False.
	 */
	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	/**
	 * Check if a parent activity is reachable.
	 *
	 * @return True if the "material" check passes.
	 */
	@Override
	protected boolean isParentReachable ()
	{
		// Delegates to the shared static checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * The toolbar is enabled.
	 *
	 * @return True.
	 */
	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}
}
