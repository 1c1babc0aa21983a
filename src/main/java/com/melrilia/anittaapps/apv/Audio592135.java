/*
 * Runs one audio-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar, time and title) in step with them. The playlist is built
 * directly from resource arrays, or, when those arrays are expandable, loaded or expanded in the
 * background by Audio592135_PlaylistManager, whose results come back as local broadcasts. onStart
 * binds both services and registers three receivers, and onStop unbinds and unregisters them, so
 * service-driven updates arrive between those calls. Commands go to the service as intents, and
 * AudioServiceReceiver turns its state, position and title broadcasts back into view changes. A
 * per-row context menu offers track info, sharing, setting a system sound after write-settings and
 * storage permission steps, and cache actions, while CacheSyncTask reconciles cache entries with
 * files on disk.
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
import android.content.res.Resources;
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

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onTrackClicked and onItemContextMenu
 * with row positions.
 */
public class Audio592135 extends AndromoActivity
   implements
   View.OnClickListener,
   PlaylistAdapter.OnItemClickListener,
   PlaylistAdapter.OnItemContextMenuListener
{

   /**
    * Turns the audio service's local broadcasts into control-bar updates. It is registered in
    * onStart and unregistered in onStop, so it only acts while the screen is started.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(
         Context context,
         Intent intent
      ) {
         String action = intent.getAction();
         // Checked before the action is read: with no bound service, no playlist, or a service
         // playlist that isSameAs rejects, the broadcast is dropped and these controls keep
         // showing their own state.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED".equals(action)) {
            // Each state change restarts the cache sync, so the rows' cache statuses (playing,
            // streaming, paused, stopped) follow the player.
            runCacheTask();
            String state = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.STATE");
            int playerType =
               intent.getIntExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);

            // valueOf needs a valid PlayerState name: an unknown name throws
            // IllegalArgumentException and a missing extra throws NullPointerException, so the
            // sender must always put the state extra.
            switch (AudioService.PlayerState.valueOf(state)) {
            // Playing shows the pause button in place of play and ends any pause blink, leaving
            // the time label visible.
            case Playing:
               // Update button and progress bar
               updateControls();
               updatePlayPauseButtons(true);
               stopBlink();
               break;

            // Paused starts the blink, whose runnable flips the current-time label between visible
            // and invisible on each tick.
            case Paused:
               updatePlayPauseButtons(false);
               if (blinkTimer != null)
                  blinkTimer.start();
               break;

            // The seek bar reference is dropped in onStop, so it is looked up again before being
            // reset to zero.
            case Stopped:
               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               updatePlayPauseButtons(false);
               stopBlink();

               // The title is cleared only when it holds something other than the no-track
               // placeholder; a null or placeholder title is left as it is.
               if (statusText != null && !statusText
                  .equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;

            // While preparing, the play button is already swapped for pause and the position
            // resets to 0:00, so a tap during buffering reads as a pause request.
            case Preparing:
               // Update track title
               if (audioService != null)
                  setTrackTitle(audioService.getTrackTitle());
               updatePlayPauseButtons(true);
               stopBlink();
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;

            default:
               break;
            }

            // Update recyclerview playing indicators
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows draw their playing indicators from the playlist, so the whole list is rebound
            // after every state change rather than a single row.
            if (adapter != null) {
               adapter
                  .notifyDataSetChanged();
            }
         } else if ("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra goes unchanged to the seek bar, whose max updateControls sets
            // from getDuration, and formatted to the time label; a missing extra reads as 0.
            if (seekBar != null) {
               int position = intent
                  .getIntExtra("com.melrilia.anittaapps.apv.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
            String text = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no-track placeholder. Non-empty text is blanked
            // while the service is stopped and the label shows something else, matching the
            // Stopped case so a stopped player shows no title.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null && (audioService
                  .getState() == AudioService.PlayerState.Stopped)
                  && statusText != null && !statusText
                  .equals(getString(R.string.no_track)))
                  text = "";
            }
            setTrackTitle(text);
         } else if ("com.melrilia.anittaapps.apv.broadcast.ERROR".equals(action)) {
            // Only a non-null message replaces the title; buttons and position are left to the
            // state broadcasts.
            String errorMessage = intent
               .getStringExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(
         Context context,
         Intent intent
      ) {
      }
   }


   // Contextual menu handling
   @Override
   public void onItemContextMenu(
      ContextMenu menu,
      int position
   ) {
      // Builds the long-press menu for one row. Each entry's group id names its action and its
      // item id is the row position, which onContextItemSelected reads back through getItemId. A
      // position outside the playlist adds nothing.
      if (playlist == null || !playlist.isValidIndex(position)) {
         return;
      }

      AudioItem item = playlist.getItem(position);
      // A null item still gets a menu with the generic header and the enabled sound and share
      // entries, but no track-info or cache entries.
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(MENU_GROUP_TRACK_INFO, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio; hasTelephony answers true when no
      // TelephonyManager is available.
      if (ringtoneMenuEnabled && hasTelephony()) {
         menu.add(MENU_GROUP_RINGTONE, position, 0,
            (R.string.audio_context_menu_ringtone));
      }
      if (notificationMenuEnabled) {
         menu.add(MENU_GROUP_NOTIFICATION, position, 0,
            (R.string.audio_context_menu_notification_sound));
      }
      if (alarmMenuEnabled) {
         menu.add(MENU_GROUP_ALARM, position, 0,
            (R.string.audio_context_menu_alarm_sound));
      }
      if (shareMenuEnabled) {
         menu.add(MENU_GROUP_SHARE, position, 0,
            (R.string.audio_context_menu_share));
      }

      // Cache entries, for a remote track that is not live, by its cache status.
      if (item != null && item.isRemote() && !item.source.isLive()
         && CacheSettings.isCacheEnabled()) {
         // Without a bound cache service an empty CacheItem is used, so its status and downloaded
         // flag decide which entries appear.
         CacheItem cacheItem =
            cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
         CacheItem.Status status = cacheItem.status;
         // PLAYING and STREAMING both count as playing for the pause, stop and replay entries.
         boolean playing =
            status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING;
         // Download entries and cancel exclude each other. Example: a QUEUED item that is not
         // downloaded gets cancel and play but no stop or replay; a downloaded PAUSED item gets
         // play-cached, stop, replay and delete, with no download entries.
         if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(MENU_GROUP_CACHE_CANCEL, position, 0,
               R.string.audio_context_menu_cancel_download);
         } else if (!cacheItem.downloaded) {
            menu.add(MENU_GROUP_CACHE_DOWNLOAD_PLAY, position, 0,
               R.string.audio_context_menu_download_play);
            menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0,
               R.string.audio_context_menu_download);
         }
         if (playing) {
            menu.add(MENU_GROUP_CACHE_PAUSE_ITEM, position, 0,
               R.string.audio_context_menu_pause);
         } else if (cacheItem.downloaded) {
            menu.add(MENU_GROUP_CACHE_PLAY_ITEM_CACHED, position, 0,
               R.string.audio_context_menu_play_cached);
         } else {
            menu.add(MENU_GROUP_CACHE_PLAY_ITEM, position, 0,
               R.string.audio_context_menu_play);
         }
         if (playing || status == CacheItem.Status.PAUSED) {
            menu.add(MENU_GROUP_CACHE_STOP_ITEM, position, 0,
               R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_CACHE_REPLAY_ITEM, position, 0,
               R.string.audio_context_menu_replay);
         }
         if (cacheItem.downloaded) {
            menu.add(MENU_GROUP_CACHE_DELETE_FILE, position, 0,
               R.string.audio_context_menu_delete);
         }
      }
   }


   // List adapter interface implementation methods
   @Override
   public void onTrackClicked(
      int position
   ) {
      // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
      // ignored; any other row goes through playTrack.
      if (position < 0)
         return;

      playTrack(position);
      String eventName = getEventName();
      String title = getActivityTitleForAnalytics();
   }


   /**
    * The screen title for analytics; onCreate uses the same string resource for the toolbar.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio592135_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }


   /**
    * Parent activity class names come from a string array resource rather than from code.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }


   /**
    * One checker shared by every instance of this screen; isParentReachable asks it about the
    * "material" parent.
    */
   private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();


   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Returns here from the system write-settings page opened by promptWriteSettings. The grant is
    * judged by asking canWriteSettings again, not by resultCode; if granted and a sound request is
    * still pending, the storage step resumes with the saved code and row, otherwise the pending
    * pair is cleared to -1.
    */
   @Override
   public void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data
   ) {
      switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
               checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
         break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the control-bar buttons by view id; a null view does nothing.
    */
   @Override
   public void onClick(
      View view
   ) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      String eventName;
      String title;

      // Play gives this screen's playlist to the service and starts it at the playlist's current
      // index, or 0 without a playlist. With no bound service the tap has no effect.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService
               .setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            intent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX",
               playlist != null ? playlist.getCurrentIndex() : 0);
            intent
               .putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventName = getEventName();
            title = getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
               audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
               audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // When the service plays this list, prev goes through the service's own prev action.
         // Otherwise only the local cursor moves and the rows are rebound, with nothing played;
         // without a playlist a toast reports it.
         if (isPlayingCurrentPlaylist()) {
            Intent i = new Intent(audioService.getPrevAction(), null, this,
               audioService.getClass());
            startService(i);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
         }
      } else if (id == R.id.next) {
         // Same split as prev: the service advances when it plays this list, otherwise the local
         // list advances with MANUAL as its reason.
         if (isPlayingCurrentPlaylist()) {
            Intent i = new Intent(audioService.getNextAction(), null, this,
               audioService.getClass());
            startService(i);
         } else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         // SEQUENTIAL turns shuffle on; any other mode turns it off. Each change shows its toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
         // toast.
         Playlist.RepeatMode repeat = getRepeatMode();
         switch (repeat) {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
               getString(R.string.repeating_current_song));
            break;

         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
               getString(R.string.repeating_all_songs));
            break;

         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
               getString(R.string.repeat_is_off));
            break;

         default:
            break;
         }
      }
   }


   @Override
   public boolean onContextItemSelected(
      MenuItem item
   ) {
      // The item id carries the row position set in onItemContextMenu; an id of -1 goes straight
      // to the base class.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      String eventName;
      String title;

      // Each group handled here returns true at the end, even when its guards skip the action;
      // unknown groups go to the base class.
      switch (item.getGroupId()) {
      // Sound entries need WRITE_SETTINGS first. With it the storage check runs at once; without
      // it promptWriteSettings sends the user to system settings and onActivityResult resumes the
      // request later.
      case MENU_GROUP_RINGTONE:
         if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
               checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
            } else {
               promptWriteSettings(REQUEST_SET_RINGTONE, position);
            }
         }
         break;

      case MENU_GROUP_NOTIFICATION:
         if (notificationMenuEnabled) {
            if (canWriteSettings()) {
               checkStoragePermissionAndSet(REQUEST_SET_NOTIFY, position);
            } else {
               promptWriteSettings(REQUEST_SET_NOTIFY, position);
            }
         }
         break;

      case MENU_GROUP_ALARM:
         if (alarmMenuEnabled) {
            if (canWriteSettings()) {
               checkStoragePermissionAndSet(REQUEST_SET_ALARM, position);
            } else {
               promptWriteSettings(REQUEST_SET_ALARM, position);
            }
         }
         break;

      case MENU_GROUP_SHARE:
         if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  String shareText = buildNowPlayingText(audioItem);
                  // Empty share text falls back to the listening_to message with the app name, so
                  // the chooser always gets some text.
                  if (shareText.length() == 0) {
                     shareText =
                        getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                  }

                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");

                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (intent != null)
               startActivity(intent);
         }
         break;

      // Track info loads asynchronously: the item is parked in pendingItem and the loading
      // dialog's onPrepareDialog starts the lookup.
      case MENU_GROUP_TRACK_INFO:
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               pendingItem = audioItem;
               showDialog(DIALOG_LOADING_TRACK_INFO);
            }
         }
         break;

      // Download without playing, for remote non-live items only. With no bound cache service the
      // request goes as an intent, which also starts the service; otherwise the bound service is
      // called directly.
      case MENU_GROUP_CACHE_DOWNLOAD:
         if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.source
               .isLive()) {
               AudioCacheService cacheService = this.cacheService;
               if (cacheService == null) {
                  Intent intent =
                     new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI",
                     audioItem.uri);
                  intent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false);
                  startService(intent);
               } else {
                  cacheService.downloadFileSimple(audioItem.uri);
               }
            }
         }
         break;

      // Download then play: the cache service is handed a PendingIntent that starts AudioService
      // on this row, so playback can begin without this screen being open.
      case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
         if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.source
               .isLive()) {

               // A fresh request code keeps this PendingIntent distinct, because PendingIntent
               // matching ignores extras and flags 0 would otherwise return an existing one with
               // another row's extras.
               int requestCode = IdGenerator.next();

               // Intent that starts playback once the download is ready
               Playlist currentPlaylist = playlist;
               String trackTitle = audioItem.title;
               Intent startIntent = new Intent("com.melrilia.anittaapps.apv.audio.action.PLAY",
                  null, this, AudioService.class);
               startIntent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", position);
               startIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
               if (currentPlaylist != null) {
                  startIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_ID",
                     currentPlaylist.id);
               }
               // The start intent also carries the playlist's manager prefix and a PendingIntent
               // that loads the saved playlist file, so the service gets the list along with the
               // row index.
               startIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio592135_PlaylistManager.getPrefix());
               if (trackTitle != null && !trackTitle.isEmpty()) {
                  startIntent.putExtra("com.melrilia.anittaapps.apv.extra.TITLE", trackTitle);
               }
               Intent loadIntent = Audio592135_PlaylistManager.createLoadIntent(this,
                  "Audio592135_playlist.json");
               startIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent startPendingIntent =
                  PendingIntent.getService(this, requestCode, startIntent, 0);

               if (startPendingIntent != null) {
                  AudioCacheService cacheService = this.cacheService;
                  // Same bound-or-intent split as the plain download, here with autoplay on and
                  // the start PendingIntent attached.
                  if (cacheService == null) {
                     Intent intent =
                        new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI",
                        audioItem.uri);
                     intent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", true);
                     intent.putExtra(
                        "com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT",
                        startPendingIntent);
                     startService(intent);
                  } else {
                     cacheService
                        .downloadFile(audioItem.uri, false, true, startPendingIntent);
                  }
                  eventName = getEventName();
                  title = getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this,
                     R.string.error_unable_to_start_audio_service,
                     Toast.LENGTH_LONG).show();
               }
            }
         }
         break;

      // Cancel needs a bound cache service; without one the entry does nothing.
      case MENU_GROUP_CACHE_CANCEL:
         if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
               cacheService.cancelDownload(audioItem.uri);
         }
         break;

      // Both play entries take the same path through playTrack on this row.
      case MENU_GROUP_CACHE_PLAY_ITEM:
      case MENU_GROUP_CACHE_PLAY_ITEM_CACHED:
         playTrack(position);
         eventName = getEventName();
         title = getActivityTitleForAnalytics();
         break;

      // Pause and stop act only when the service holds this list and the row is its current track;
      // any other row is left alone. startPosition 0 and autoplay off go with the request.
      case MENU_GROUP_CACHE_PAUSE_ITEM:
         if (audioService != null && playlist != null) {
            boolean current = playlist.isSameAs(audioService.getPlaylist());
            if (current && playlist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent intent =
                  new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
         }
         break;

      case MENU_GROUP_CACHE_STOP_ITEM:
         if (audioService != null && playlist != null) {
            boolean current = playlist.isSameAs(audioService.getPlaylist());
            if (current && playlist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent intent =
                  new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
         }
         break;

      // Replay on the current track seeks the player to 0 and zeroes the stored cache progress; on
      // another row only the stored progress is zeroed, and only with a bound cache service. The
      // rows are rebound when either happened.
      case MENU_GROUP_CACHE_REPLAY_ITEM:
         if (audioService != null && playlist != null) {
            boolean current = playlist.isSameAs(audioService.getPlaylist());
            boolean update = false;
            if (current && playlist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if (cacheService != null)
                  cacheService.setItemProgress(playlist.getItemUri(position), 0);
               update = true;
            } else {
               if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getItemUri(position), 0);
                  update = true;
               }
            }

            if (update) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;

      // Delete uses the same bound-or-intent split as download: an intent to AudioCacheService
      // when unbound, a direct call otherwise.
      case MENU_GROUP_CACHE_DELETE_FILE:
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               if (cacheService == null) {
                  Intent intent =
                     new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI",
                     audioItem.uri);
                  startService(intent);
               } else {
                  cacheService.deleteFile(audioItem.uri);
               }
            }
         }
         break;

      default:
         return super.onContextItemSelected(item);
      }

      return true;
   }


   /**
    * Order matters here: the controls stub is inflated before its buttons are looked up, the
    * RecyclerView and layout manager exist before refreshList runs, and saved state is read before
    * the playlist is loaded because an open track-info dialog changes the load's max age.
    */
   @Override
   public void onCreate(
      Bundle savedInstanceState
   ) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio592135_activity_title);

      // The control bar lives in a ViewStub. A layout whose stub is missing simply has no control
      // bar, and every button lookup below tolerates null.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking one
         // from the stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // A fixed size lets RecyclerView skip measuring itself again when rows change.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 marks the theme id as not yet read; it is looked up once and reused by the share
      // fallbacks.
      if (themeId == -1)
         themeId = AppColors.getThemeColor(this);

      // list adapter will be created after expanding tracks array
      boolean showingTrackInfo = false;

      // Restores the track-info dialog state written by onSaveInstanceState; every key here must
      // match the one written there.
      if (savedInstanceState != null) {
         showingTrackInfo =
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A restored pendingItem means a lookup was under way when the screen was torn down; it
         // counts as showing info, and the re-shown loading dialog's onPrepareDialog starts the
         // lookup again.
         pendingItem =
            (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            showingTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved status goes back into the title view through setTrackTitle, which stores it
         // again.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      boolean fromNotification = false;
      // A recreated screen keeps the launch intent; the track it asks for was played already.
      if (intent != null && savedInstanceState == null) {
         // -1 means no row was asked for. refreshList or the service connection plays the
         // asked-for row once both the playlist and the service exist, then resets it to -1.
         autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
         fromNotification =
            intent.getBooleanExtra("fromNotification", false);
      }

      // autoPlay starts false on every create; refreshList and the service connection play track 0
      // only when it is true.
      autoPlay = false;

      // Expand playlist from xml
      boolean isLoading = Audio592135_PlaylistManager.isLoadingOrExpanding(this);
      // If the manager is already loading or expanding, nothing new starts and its broadcast later
      // delivers the list to PlaylistManagerReceiver. Otherwise an expandable list is loaded from
      // the saved file and a plain one is built here from the resource arrays.
      if (!isLoading) {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio592135_track_types,
               R.array.Audio592135_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // maxAge is 0 while the track-info dialog is up or restored, otherwise 86400000 ms,
            // which is one day. It goes to the manager as the load's max age.
            long maxAge = (this.showingTrackInfo || showingTrackInfo)
               ? 0L
               : 86400000L;
            loadPlaylist(maxAge);
         } else {
            // A plain list is built in place with the saved shuffle and repeat modes and shown at
            // once through refreshList.
            Playlist.Builder
               builder = new Playlist.Builder(this);
            builder.name = "Audio592135/playlist_2";
            Playlist.Builder trackBuilder =
               builder.withTracks(this, R.array.Audio592135_track_files,
                  R.array.Audio592135_track_titles,
                  R.array.Audio592135_track_descriptions,
                  R.array.Audio592135_track_types);
            trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerName = getClass().getName();

            playlist = trackBuilder.build();

            refreshList();
         }
      } else {
         // A recreated screen keeps its saved flags; a fresh one works out again whether the
         // refresh action is needed.
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio592135_track_types,
                  R.array.Audio592135_track_files);
            needRefreshAction = playlistExpandable;
         }

         // While expansion runs the refresh progress shows; if the menu is not built yet,
         // showRefreshButton records the request for onCreateOptionsMenu.
         if (Audio592135_PlaylistManager.isExpanding(this))
            showRefreshButton();
      }

      // Volume keys should affect media volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadInto(this, ll);

      // Track rotation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
         .getDefaultDisplay();
      // The display rotation at creation is kept in rotation.
      if (display != null)
         rotation = display.getRotation();

      // -1 asks applyThemeColors to take the primary color from the toolbar theme.
      applyThemeColors(-1);
   }


   /**
    * Builds the two managed dialogs; onPrepareDialog fills them each time they are shown,
    * including after recreation.
    */
   @Override
   protected Dialog onCreateDialog(
      int id
   ) {
      Dialog dialog;

      switch (id) {
      case DIALOG_TRACK_INFO:
         // trackInfoView is kept so onPrepareDialog can fill its fields and onSaveInstanceState
         // can read its scroll offset.
         trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(
                     DialogInterface dialog,
                     int which
                  ) {
                     // Closing by OK or by cancel clears showingTrackInfo, which
                     // onSaveInstanceState stores for recreation.
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(
                     DialogInterface dialog
                  ) {
                     showingTrackInfo = false;
                  }
               }).create();
         break;

      case DIALOG_LOADING_TRACK_INFO:
         ProgressDialog pd = new ProgressDialog(this);
         dialog = pd;
         pd.setMessage(getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(
                  DialogInterface dialog
               ) {
                  // Cancelling the spinner cancels the running lookup and drops the pending item.
                  // removeDialog discards the dialog so the next show builds a new one. With no
                  // task running, the cancel leaves the state as it is.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;

                     removeDialog(DIALOG_LOADING_TRACK_INFO);
                  }
               }
            });
         break;

      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }


   @Override
   public boolean onCreateOptionsMenu(
      Menu menu
   ) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // shareMenuCheck keeps the share item as an always-shown toolbar action with a share icon;
      // otherwise the item is removed.
      if (shareMenuCheck) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Provide shareable icon.
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // needRefreshAction decides whether the refresh item stays. refreshItem is kept so
      // showRefreshButton and hideRefreshButton can expand or collapse its action view.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         // A progress request made before the menu existed is replayed here.
         if (progressWhenReady) {
            showRefreshButton();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }


   /**
    * A delayed ad load puts the ad into the same content layout onCreate used.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadInto(this, contentAdLayout);
   }


   /**
    * Cancels any info lookup, drops the pending item and the service reference, and stops the
    * pause blink before the base class tears down.
    */
   @Override
   public void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      // The blink of a paused player's time ends with the screen.
      blinkTimer.stop();

      super.onDestroy();
   }


   /**
    * Items not handled here go on to the base class, which also gets the shuffle choices after
    * they are applied because handled stays false for them.
    */
   @Override
   public boolean onOptionsItemSelected(
      MenuItem item
   ) {
      boolean handled = true;
      String eventName;
      String title;

      switch (item.getItemId()) {
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;

      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         }
         else {
            handled = false;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         }
         else {
            handled = false;
         }
         break;

      // Shuffle choices apply the mode without a toast, then still reach the base class.
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;

      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;

      // Refresh saves the scroll row first, so refreshList reopens the rebuilt list at the same
      // row.
      case R.id.refresh: {
         saveScrollPosition();
         expandPlaylist();
         eventName = getEventName();
         title = getActivityTitleForAnalytics();
      } break;

      // Share prefers what a prepared service reports: its title as listening_to plus, for a
      // remote track, its URI. Example: title Song on a remote item gives listening_to of Song, a
      // space, then the URI. Without a prepared service the playlist's current item is used, then
      // the app name.
      case R.id.share: {
         String shareText = "";
         if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getTrackTitle();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying
               .equals(getString(R.string.no_track))) {
               shareText = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            // Only remote items add their URI; local and asset tracks share just the title text.
            if (currentItem != null && currentItem.isRemote()) {
               if (shareText.length() > 0)
                  shareText += " ";
               shareText += currentItem.uri;
            }
         } else {
            // A current index of -1 means no track is selected, and the text stays empty.
            if (playlist != null && playlist.getCurrentIndex() != -1)
               shareText = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");

         intent.putExtra(Intent.EXTRA_TEXT, shareText);

         startActivity(intent);

      } break;

      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
               audioService.getClass());
            startService(intent);
         }
         break;

      // Shows a fixed message; no scrolling or selection takes place.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
         break;

      default:
         handled = false;
         break;
      }

      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }


   /**
    * The first fully visible row is saved to preferences on each pause, for restoreScrollPosition.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveScrollPosition();

      // Let go of retained state
      retainedState = false;
   }


   /**
    * Runs each time a managed dialog is shown, including after recreation. The info dialog is
    * refilled from the trackInfo fields, and the loading dialog starts the lookup for pendingItem.
    */
   @Override
   protected void onPrepareDialog(
      int id,
      Dialog dialog
   ) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
      case DIALOG_TRACK_INFO:
         // Skipped while no info is meant to be showing, or before onCreateDialog inflated the
         // view.
         if (!showingTrackInfo || trackInfoView == null)
            break;

         TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (tv != null) {
            // An empty or null title shows a placeholder string rather than a blank header.
            tv.setText(trackInfoTitle != null && trackInfoTitle
               .length() > 0 ? trackInfoTitle : getString(
               R.string.track_has_no_title));
         }

         View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
         View artistLineView = trackInfoView.findViewById(R.id.artist_line);
         TextView artistTextView =
            (TextView) trackInfoView.findViewById(R.id.artist_text);

         // Each optional field shows its heading, divider and text together, or hides all three
         // when its value is null or empty; album, year, shoutcast and description below follow
         // the same rule.
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null)
               artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
               artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
               artistTextView.setText(trackInfoArtist);
               artistTextView.setVisibility(View.VISIBLE);
            }
         } else {
            if (artistHeadingView != null)
               artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
               artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
               artistTextView.setVisibility(View.GONE);
         }

         View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
         View albumLineView = trackInfoView.findViewById(R.id.album_line);
         TextView albumTextView =
            (TextView) trackInfoView.findViewById(R.id.album_text);

         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null)
               albumHeadingView.setVisibility(View.VISIBLE);
            if (albumLineView != null)
               albumLineView.setVisibility(View.VISIBLE);
            if (albumTextView != null) {
               albumTextView.setText(trackInfoAlbum);
               albumTextView.setVisibility(View.VISIBLE);
            }
         } else {
            if (albumHeadingView != null)
               albumHeadingView.setVisibility(View.GONE);
            if (albumLineView != null)
               albumLineView.setVisibility(View.GONE);
            if (albumTextView != null)
               albumTextView.setVisibility(View.GONE);
         }

         View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
         View yearLineView = trackInfoView.findViewById(R.id.year_line);
         TextView yearTextView =
            (TextView) trackInfoView.findViewById(R.id.year_text);

         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null)
               yearHeadingView.setVisibility(View.VISIBLE);
            if (yearLineView != null)
               yearLineView.setVisibility(View.VISIBLE);
            if (yearTextView != null) {
               yearTextView.setText(trackInfoYear);
               yearTextView.setVisibility(View.VISIBLE);
            }
         } else {
            if (yearHeadingView != null)
               yearHeadingView.setVisibility(View.GONE);
            if (yearLineView != null)
               yearLineView.setVisibility(View.GONE);
            if (yearTextView != null)
               yearTextView.setVisibility(View.GONE);
         }

         View shoutcastHeadingView =
            trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLineView =
            trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastTextView =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null)
               shoutcastHeadingView.setVisibility(View.VISIBLE);
            if (shoutcastLineView != null)
               shoutcastLineView.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null) {
               shoutcastTextView.setText(trackInfoShoutcast);
               shoutcastTextView.setVisibility(View.VISIBLE);
            }
         } else {
            if (shoutcastHeadingView != null)
               shoutcastHeadingView.setVisibility(View.GONE);
            if (shoutcastLineView != null)
               shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastTextView != null)
               shoutcastTextView.setVisibility(View.GONE);
         }

         View descriptionHeadingView =
            trackInfoView.findViewById(R.id.description_heading);
         View descriptionLineView =
            trackInfoView.findViewById(R.id.description_line);
         TextView descriptionTextView =
            (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription
            .length() > 0) {
            if (descriptionHeadingView != null)
               descriptionHeadingView.setVisibility(View.VISIBLE);
            if (descriptionLineView != null)
               descriptionLineView.setVisibility(View.VISIBLE);
            if (descriptionTextView != null) {
               descriptionTextView.setText(trackInfoDescription);
               descriptionTextView.setVisibility(View.VISIBLE);

               // The scroll is applied in a post so it runs after the dialog's content is laid
               // out; trackInfoScrollY comes from saved state or is 0 for new info.
               final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  final Audio592135 self = this;
                  scrollView.post(
                     new Runnable()
                     {
                        @Override
                        public void run() {
                           scrollView
                              .scrollTo(0, self.trackInfoScrollY);
                        }
                     });
               }
            }
         } else {
            if (descriptionHeadingView != null)
               descriptionHeadingView.setVisibility(View.GONE);
            if (descriptionLineView != null)
               descriptionLineView.setVisibility(View.GONE);
            if (descriptionTextView != null)
               descriptionTextView.setVisibility(View.GONE);
         }
         break;

      case DIALOG_LOADING_TRACK_INFO:
         // With nothing pending, for example a dialog brought back without its item, a
         // TrackInfoErrorTask is posted instead of starting a lookup.
         final AudioItem item = pendingItem;
         if (item == null) {
            if (handler != null) {
               handler.post(new TrackInfoErrorTask(this));
            }
            break;
         }

         // Live streams fetch metadata with HtmlLoadTask, unless this URL is the last one that
         // failed (lastBadHtml); then empty metadata is shown at once without a fetch.
         if (item.source.isLive()) {
            if (isNewHtml(item.uri)) {
               pendingItem = item;
               HtmlLoadTask htmlTask =
                  new HtmlLoadTask(new HtmlLoadTask.ItemListener()
                  {
                     @Override
                     public void onItemLoaded(
                        StreamMetadata metaData
                     ) {
                        // A null or empty result also marks the URL as bad, so the next info
                        // request for it skips the fetch.
                        if (metaData == null || metaData == StreamMetadata.empty()) {
                           lastBadHtml = item.uri;
                        }
                        showTrackInfo(item, metaData);
                     }

                     @Override
                     public void onItemError(
                        String streamUri,
                        int code
                     ) {
                        // Errors for any other URL are ignored by this listener.
                        if (!item.uri.equals(streamUri)) {
                           return;
                        }

                        lastBadHtml = streamUri;
                        showTrackInfo(item, null);
                     }
                  });
               infoTask = htmlTask;
               htmlTask.execute(new String[]{item.uri});
            } else {
               showTrackInfo(item, StreamMetadata.empty());
            }
         } else {
            // Non-live items go through TrackInfoLoadedListener: assets are read from an
            // AssetFileDescriptor, anything else by URI with StreamInfoTask.
            pendingItem = item;
            TrackInfoListener callback =
               new TrackInfoLoadedListener(this, item);

            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(callback);
               infoTask = assetTask;

               try {
                  String assetPath = item.uri;
                  // Asset URLs are relative to the playlist folder when one is set. Folder "music"
                  // and URL "a.mp3" open "music/a.mp3". A dialog restored before the playlist is
                  // back opens the URL as is.
                  if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                     assetPath = playlist.folder + "/" + assetPath;
                  AssetFileDescriptor afd = getAssets().openFd(assetPath);
                  assetTask.execute(new AssetFileDescriptor[]{afd});
               } catch (IOException e) {
                  // A missing or unreadable asset clears the lookup and shows info with empty
                  // metadata; the dialog work is posted to the handler instead of being done
                  // inside onPrepareDialog.
                  e.printStackTrace();

                  infoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(
                        new Runnable()
                        {
                           @Override
                           public void run() {
                              removeDialog(DIALOG_LOADING_TRACK_INFO);
                              showTrackInfo(item, StreamMetadata
                                 .empty());
                           }
                        });
                  }
               }
            } else {
               // The URI goes to StreamInfoTask as its only argument; infoTask is set first so the
               // spinner's cancel can stop it.
               StreamInfoTask streamTask = new StreamInfoTask(callback);
               infoTask = streamTask;
               streamTask.execute(new String[]{item.uri});
            }
         }
         break;
      }
   }


   /**
    * Each time the menu opens, the submenu entry matching the current shuffle and repeat modes is
    * checked.
    */
   @Override
   public boolean onPrepareOptionsMenu(
      Menu menu
   ) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int choiceId = mode == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on;
            item = subMenu.findItem(choiceId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int choiceId;
            // default shares the OFF case, so an unknown repeat mode shows as off.
            switch (mode) {
            default:
            case OFF:
               choiceId = R.id.repeat_mode_off;
               break;

            case ALL_TRACKS:
               choiceId = R.id.repeat_mode_all;
               break;

            case ONE_TRACK:
               choiceId = R.id.repeat_mode_single;
               break;
            }
            item = subMenu.findItem(choiceId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }


   /**
    * Request codes are the sound kinds. A grant runs setAsSound for pendingTrackIndex; a denial
    * does nothing more.
    */
   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults
   ) {
      switch (requestCode) {
      case REQUEST_SET_RINGTONE:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;

      case REQUEST_SET_NOTIFY:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

      case REQUEST_SET_ALARM:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      // Whatever the outcome, and for any request code, the pending pair is cleared afterwards.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }


   /**
    * For expandable lists, resumes work the manager left unfinished while the screen was stopped.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.resume();

         // Restart expanding or loading if it stopped while stopped.
         PlaylistStatus status =
            Audio592135_PlaylistManager.getStatus(this);
         // EXPANDED starts a new expansion; SAVED reloads the file with a one-day max age. Other
         // statuses start nothing.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }


   @Override
   protected void onRestoreInstanceState(
      Bundle savedState
   ) {
      super.onRestoreInstanceState(savedState);
   }


   @Override
   public void onResume() {
      super.onResume();
   }


   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedState = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   /**
    * Writes the keys onCreate reads back. The scroll offset is taken from the live view only while
    * the info dialog is showing; otherwise the last stored trackInfoScrollY is not written.
    */
   @Override
   public void onSaveInstanceState(
      Bundle outState
   ) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // Reading the ScrollView here keeps the user's place in a long description across rotation.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }


   /**
    * Binding and receiver registration are guarded so a repeated onStart does not bind or register
    * twice; onStop clears the flags and fields that these checks read.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Get preference setting for music player impl to use
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind audio service
      if (!serviceBound && !serviceBinding) {
         // serviceBinding covers the gap until onServiceConnected sets serviceBound, so a second
         // onStart in that gap does not bind again.
         serviceBinding = true;
         Intent i = new Intent("com.melrilia.anittaapps.apv.audio.action.START", null,
            this, AudioService.class);
         i.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
         bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Bind audio cache service
      if (!cacheBound) {
         bindService(new Intent("com.melrilia.anittaapps.apv.AudioCache.action.START", null,
            this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only while its field is null; onStop unregisters
      // it and sets the field back to null.
      if (audioServiceReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED");
         filter.addAction("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED");
         filter.addAction("com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED");
         filter.addAction("com.melrilia.anittaapps.apv.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.melrilia.anittaapps.apv.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // When the service is already bound, the controls reflect it at once; otherwise
      // onServiceConnected refreshes them later.
      updateControls();
   }


   @Override
   public void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio592135_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // The cache sync is cancelled; its onPostExecute checks isCancelled and then leaves the list
      // alone.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind audio service, also while its connection has not arrived yet
      if (serviceBound || serviceBinding) {
         unbindService(audioConnection);
         serviceBound = serviceBinding = false;
      }

      // Unbind audio cache service
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Release references to views for gc.
      trackTitleView = null;
      // Both views are looked up again on next use, by setTrackTitle and updateControls.
      seekBar = null;

      // Collapses the refresh progress and clears progressWhenReady, so a later
      // onCreateOptionsMenu does not show it again.
      hideRefreshButton();
   }


   /**
    * -1 means no swatch color was found; the control bar then keeps its background and only the
    * text color is applied. A -1 text color makes applyThemeColors read the theme.
    */
   @Override
   protected void onToolbarSwatchReady(
      int swatchColor,
      int swatchTextColor
   ) {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;

         LinearLayout llToolbarExtra =
            (LinearLayout) findViewById(R.id.music_controls);
         if (llToolbarExtra != null)
            llToolbarExtra.setBackgroundColor(toolbarColor);
       }

      applyThemeColors(swatchTextColor);
   }


   @Override
   protected void onUserLeaveHint() {
   }


   @Override
   protected void setContentView() {
      // The layout must contain the music_controls stub, the recycler view and the content ad
      // layout that onCreate looks up.
      setContentView(R.layout.audio_main);
   }


   // Helpers

   private String buildNowPlayingText(AudioItem item) {
      // Returns listening_to formatted with the title, an optional bracket of artist, album and
      // year, and for remote items the URI. Example: title Song, album LP, year 1999, no artist,
      // remote URI u gives listening_to of "Song (LP, 1999) u". An item without a title uses its
      // URI; a null item gives listening_to of an empty string.
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            // Append track info
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Parts are joined with commas in artist, album, year order, skipping empty ones; with
            // none of them the title stays bare.
            if (hasArtist || hasAlbum || hasYear) {
               String metadata = title + " (";
               if (hasArtist) {
                  metadata += artist;
                  if (hasAlbum)
                     metadata += ", " + album;
                  if (hasYear)
                     metadata += ", " + year;
               } else {
                  if (hasAlbum) {
                     metadata += album;
                     if (hasYear)
                        metadata += ", " + year;
                  } else if (hasYear) {
                     metadata += year;
                  }
               }
               metadata += ")";
               title = metadata;
            }

            text = title;
            // The space is added only when text is non-empty, though text here is always the
            // non-empty title.
            if (item.isRemote()) {
               if (text.length() > 0)
                  text += " ";
               text += item.uri;
            }
         } else {
            // use the name literal
            String name = item.uri;
            if (name != null && name.length() > 0) {
               text = item.uri;
            }
         }
      }
      // The result is always wrapped in listening_to, even when text is empty.
      String shareText =
         getString(R.string.listening_to, text);

      return shareText;
   }


   private void checkStoragePermissionAndSet(
      int requestCode,
      int index
   ) {
      // Last step before setting a sound: the request and row are stored, then
      // WRITE_EXTERNAL_STORAGE is requested, with a rationale dialog first when Android suggests
      // one. If the permission is already granted, setAsSound runs at once and the pending pair is
      // cleared; after a request, onRequestPermissionsResult finishes with the same code.
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog only asks; the real request follows from its OK button, and a
         // cancel or negative answer clears the pending pair.
         if (ActivityCompat
            .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode is read because the dialog answers later; it still
                        // holds this request code unless something cleared it meanwhile.
                        ActivityCompat.requestPermissions(Audio592135.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;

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
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });

         } else {
            // No explanation needed; request the permission
            ActivityCompat
               .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         // Each request code maps to one RingtoneManager type; the three cases mirror
         // onRequestPermissionsResult.
         switch (requestCode) {
         case REQUEST_SET_RINGTONE:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case REQUEST_SET_NOTIFY:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case REQUEST_SET_ALARM:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }


   /**
    * Settings.System.canWrite exists from API 23 (M); older releases have no runtime
    * write-settings check, so writing counts as allowed.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWrite = Settings.System.canWrite(this);
      else
         canWrite = true;
      return canWrite;
   }


   /**
    * Reads the saved repeat mode, defaulting to OFF. A stored name that is not a RepeatMode makes
    * valueOf throw. Null comes back only when getPrefs returns null.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeatMode = prefs == null
         ? null
         : Playlist.RepeatMode.valueOf(prefs.getString(SETTING_REPEAT_MODE,
            Playlist.RepeatMode.OFF.name()));
      return repeatMode;
   }


   /**
    * Same pattern for shuffle, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode shuffleMode = prefs == null
         ? null
         : Playlist.ShuffleMode.valueOf(prefs.getString(SETTING_PLAYLIST_MODE,
            Playlist.ShuffleMode.SEQUENTIAL.name()));
      return shuffleMode;
   }


   /**
    * The saved preference wins. The playlist's mode, then the service's, then OFF are used only
    * when loadRepeatMode returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = loadRepeatMode();
      if (mode == null) {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }


   /**
    * Same fallback chain for shuffle, ending in SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = loadShuffleMode();
      if (mode == null) {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }


   /**
    * Shuffle and repeat live in one private preferences file under a fixed name, apart from the
    * activity's own file used for the scroll row.
    */
   private SharedPreferences getPrefs() {
      SharedPreferences prefs =
         getSharedPreferences("com.melrilia.anittaapps.apv.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }


   /**
    * Binds the playlist to the adapter, creating the adapter on the first call, restarts cache
    * sync, restores the saved scroll row, then handles any pending autoplay.
    */
   private void refreshList() {
      if (recyclerView == null)
         return;

      // Add items to list.
      if (recyclerView.getAdapter() == null) {
         // The activity is passed as context and as both listeners, so row taps and long presses
         // come back here.
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio592135);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // The cache sync only starts once the cache service is bound; runCacheTask checks both.
      runCacheTask();

      restoreScrollPosition();

      boolean canAutoplay = playlist != null && audioService != null;
      // A requested row plays at most once: it is cleared to -1 whether or not the
      // stopped-or-paused check let it play.
      if (canAutoplay && autoPlayIndex >= 0) {
         boolean samePlaylist =
            playlist.isSameAs(audioService.getPlaylist());
         // This reads as isStopped() || (isPaused() && !samePlaylist). Playback starts when the
         // service is ready, or when it is paused on some other playlist. A service paused on this
         // same list is left paused.
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            playTrack(autoPlayIndex);

         autoPlayIndex = -1;
      } else {
         // Without a requested row, track 0 plays only when autoPlay is set, under the same
         // stopped-or-paused-elsewhere rule.
         if (!canAutoplay || !autoPlay)
            return;

         boolean samePlaylist =
            playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            playTrack(0);
      }

      autoPlay = false;
   }


   /**
    * Uses the activity's own preferences file from getPreferences; a missing key scrolls to row 0.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs == null)
         return;

      int index = prefs.getInt(SETTING_LIST_INDEX, 0);
      if (layoutManager != null)
         layoutManager.scrollToPosition(index);
   }


   private void saveScrollPosition() {
      if (layoutManager == null)
         return;

      // NO_POSITION when no row is fully visible, for example an empty list; it is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
         index = 0;

      // The player state and current track are stored with the row index; commit writes
      // synchronously, so the values are on disk before onPause returns.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt(SETTING_LIST_INDEX, index);
            if (playlist != null) {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }


   /**
    * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
    * JSON file; the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
    */
   private void expandPlaylist() {
      final Intent expandIntent =
         new Intent("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio592135_PlaylistManager.class);
      Playlist.Builder
         builder = new Playlist.Builder(this);
      builder.name = "Audio592135/playlist_2";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerName = getClass().getName();
      // A builder playlist carrying the name, modes and owner but no track arrays is set as the
      // manager's current playlist before the expand intent goes out.
      Audio592135_PlaylistManager.setCurrentPlaylist(builder.build());

      expandIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio592135_track_files);
      expandIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio592135_track_titles);
      expandIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio592135_track_descriptions);
      expandIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio592135_track_types);

      expandIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME",
         "Audio592135_playlist.json");
      // SAVE_AFTER_EXPANDING has the manager write the expanded list to the file, so a later load
      // can find it.
      expandIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      showRefreshButton();
   }


   /**
    * The list goes to the manager through its static current playlist, since the intent itself
    * carries only the file name; the static must be set before startService.
    */
   private void savePlaylist() {
      final Intent saveIntent = new Intent("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.SAVE",
         null, this, Audio592135_PlaylistManager.class);
      saveIntent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME",
         "Audio592135_playlist.json");
      Audio592135_PlaylistManager.setCurrentPlaylist(playlist);

      startService(saveIntent);
   }


   /**
    * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, to which
    * PlaylistManagerReceiver replies by expanding.
    */
   private void loadPlaylist(
      long maxAge
   ) {
      Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.LOAD",
         null, this, Audio592135_PlaylistManager.class);
      intent
         .putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592135_playlist.json");
      intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(intent);
   }


   // Hands the playlist to the service, keeping the service's current track
   // selected when the service already holds the same list.
   private void updateServicePlaylist(
      Playlist newPlaylist
   ) {
      // The new list copies the service's player state and replaces the service's list with
      // startPosition 0. Nothing changes without a service or a new list.
      if (audioService != null && newPlaylist != null) {
         Playlist oldList = audioService.getPlaylist();
         if (oldList != null) {
            Playlist.isDebugEnabled();
            // matches compares against the field playlist, which both callers have just set to
            // newPlaylist.
            if (!oldList.matches(playlist)) {
               // A service list that neither matches nor isSameAs the new list stays in the
               // service, and nothing is handed over.
               if (!oldList.isSameAs(newPlaylist))
                  return;

               // Picks the service's current track in the new list: the old index if it still
               // points at the service's current item, otherwise a search by item, then by URI.
               // Example: service at index 3 on track X with old index 3 still X selects 3 in the
               // new list.
               int pos = oldList.getCurrentIndex();
               if (pos == -1 || !AudioItem
                  .isSameItem(oldList.getItem(pos), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     pos = newPlaylist.indexOf(item);
                     if (pos == -1)
                        pos = newPlaylist.indexOfUri(item.uri);
                  } else {
                     pos = -1;
                  }
               }
               if (newPlaylist.isValidIndex(pos))
                  newPlaylist.setCurrentIndex(pos);
            }

            // Copying the state lets rows and controls drawn from the new list show playing or
            // paused correctly.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }


   /**
    * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE marks a device with
    * no phone radio, such as a Wi-Fi-only tablet.
    */
   private boolean hasTelephony() {
      boolean hasPhone = true;
      TelephonyManager tm =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasPhone;
   }


   /**
    * True only for MEDIA_MOUNTED; read-only and other states count as not mounted.
    */
   private static boolean isExternalStorageMounted() {
      if (Environment.MEDIA_MOUNTED
         .equals(Environment.getExternalStorageState())) {
         return true;
      }
      return false;
   }


   /**
    * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
    * so onCreateOptionsMenu expands it later.
    */
   private void showRefreshButton() {
      boolean needsProgress = true;
      if (refreshItem != null) {
         needsProgress = false;
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
      progressWhenReady = needsProgress;
   }


   /**
    * Collapsing is skipped when no menu item exists; the flag is cleared either way.
    */
   private void hideRefreshButton() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressWhenReady = false;
   }


   /**
    * Opens the system page for this app's write-settings grant; the answer returns through
    * onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending
    * pair.
    */
   private void promptWriteSettings(
      int requestCode,
      final int index
   ) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(
               DialogInterface dialog,
               int which
            ) {
               switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data URI names this app's package so the settings page opens on its own
                  // entry.
                  intent.setData(Uri.parse("package:com.melrilia.anittaapps.apv"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;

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
            public void onCancel(
               DialogInterface dialog
            ) {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }


   /**
    * One handler serves both buttons and tells them apart by its which argument; a back-press or
    * outside tap goes to the cancel listener.
    */
   private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener buttonHandler,
      DialogInterface.OnCancelListener cancelListener
   ) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, buttonHandler)
         .setNegativeButton(android.R.string.cancel, buttonHandler)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }


   /**
    * The view is looked up lazily and cached; a layout without it leaves the call doing nothing.
    */
   private void setCurrentTimeText(
      String text
   ) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }


   private void setTotalTimeText(
      String text
   ) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }


   /**
    * statusText takes the title even when the view is missing, so it can be saved and restored by
    * onCreate.
    */
   private void setTrackTitle(
      String title
   ) {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }


   private void stopBlink() {
      // Stops the paused-time blink and leaves the current time visible, whatever phase the
      // blink stopped in. Does nothing until the current-time view has been looked up.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }


   /**
    * Resyncs the control bar with the service. With no service, or another list playing,
    * everything resets to 0:00 with the no-track title. Otherwise the seek bar's max is the track
    * duration, position and time labels are set, and a once-a-second poll starts while playing.
    */
   private void updateControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               int duration = audioService.getDuration();

               seekBar.setMax(duration);
               // The service's title replaces the label only when the label shows nothing or the
               // placeholder, so a message set by a broadcast, such as an error, stays.
               if (trackTitleView == null || statusText == null || statusText
                  .equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getTrackTitle());

               String currentStr;
               int position = audioService.getPosition();
               // A position of -1 shows as 0 and 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  currentStr = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  currentStr = "0:00";
               }
               setCurrentTimeText(currentStr);

               // A duration of -1 shows as 0:00; that -1 has already gone to setMax.
               String endStr = duration != -1
                  ? TimeFormatter.format(duration)
                  : "0:00";
               setTotalTimeText(endStr);

               // The first poll is posted here; progressRunnable reposts itself while the service
               // keeps playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            // A fresh listener is set on each call. User drags seek the service only while it
            // plays this list, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener()
               {

                  @Override
                  public void onProgressChanged(
                     SeekBar progressBar,
                     int progress,
                     boolean fromUser
                  ) {
                     if (fromUser && audioService != null) {

                        // Only allow seek if this activity is still managing
                        // the playlist in the service.
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }


                  @Override
                  public void onStartTrackingTouch(
                     SeekBar bar
                  ) {
                  }


                  @Override
                  public void onStopTrackingTouch(
                     SeekBar bar
                  ) {
                  }
               });

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }


   /**
    * True only with both a service and a playlist and with isSameAs holding; receivers, seek and
    * prev/next check it before acting.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist
         .isSameAs(audioService.getPlaylist());
   }


   /**
    * Play shows unless playing is true and the service holds this list, so exactly one of play and
    * pause is visible after each call.
    */
   private void updatePlayPauseButtons(
      boolean playing
   ) {
      boolean displayPlay = true;
      if (playing && isPlayingCurrentPlaylist())
         displayPlay = false;

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (displayPlay)
            playButton.setVisibility(View.VISIBLE);
         else
            playButton.setVisibility(View.GONE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (displayPlay)
            pauseButton.setVisibility(View.GONE);
         else
            pauseButton.setVisibility(View.VISIBLE);
      }

   }


   /**
    * A URL counts as new unless it is null or equals the last one whose metadata failed.
    */
   private boolean isNewHtml(
      String url
   ) {
      return url != null && !url.equals(lastBadHtml);
   }


   private void setShuffleMode(
      Playlist.ShuffleMode shuffleMode,
      String message
   ) {
      if (playlist != null) {
         // Both this screen's list and the service's list take the mode. The service's list is
         // reshuffled only when there is no local list or hasSameOrder reports a difference.
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist otherList = audioService != null
         ? audioService.getPlaylist()
         : null;
      if (otherList != null) {
         otherList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Example: when the service's list already hasSameOrder as the just-shuffled local
            // list, it is not shuffled again, so the two orders stay the same.
            boolean differentPlaylist = playlist != null
               ? !otherList.hasSameOrder(playlist)
               : true;
            if (differentPlaylist)
               otherList.shuffle();
         }
      }

      // The indicator, the saved preference and an optional toast follow; a null or empty message
      // shows no toast, as the options menu uses.
      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(SETTING_PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }


   /**
    * SEQUENTIAL resets the icon and tints it secondaryColor; SHUFFLE keeps the current icon and
    * tints it primaryColor. Unknown modes fall to SEQUENTIAL.
    */
   private void updateShuffleIndicator(
      Playlist.ShuffleMode mode
   ) {
      ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         Resources resources = getResources();
         switch (mode) {
         default:
         case SEQUENTIAL:
            iv.setImageDrawable(resources
               .getDrawable(R.drawable.ic_shuffle_black_24dp));
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

         case SHUFFLE:
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }


   /**
    * Unlike shuffle, repeat changes neither list order; the service, the local list, the indicator
    * and the preference all take the new mode.
    */
   private void setRepeatMode(
      Playlist.RepeatMode repeatMode,
      String message
   ) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // The key written equals SETTING_REPEAT_MODE, which loadRepeatMode reads.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }


   /**
    * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ by
    * primary versus secondary tint.
    */
   private void updateRepeatIndicator(
      Playlist.RepeatMode mode
   ) {
      ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null) {
         Resources resources = getResources();
         switch (mode) {
         case OFF:
            iv.setImageDrawable(resources
               .getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

         case ALL_TRACKS:
            iv.setImageDrawable(resources
               .getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(ThemeUtils
               .resolveColor(this, R.attr.colorPrimary));
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

         case ONE_TRACK:
            iv.setImageDrawable(resources
               .getDrawable(R.drawable.ic_repeat_one_black_24dp));
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

         default:
            iv.setImageDrawable(resources
               .getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }


   /**
    * -1 means read the primary color from the toolbar theme; if that attribute resolves to 0,
    * primaryColor keeps its earlier value, initially 0xDFFFFFFF. The secondary color is derived
    * from the theme and the primary, or equals the primary without a theme.
    */
   private void applyThemeColors(
      int textColor
   ) {
      if (textColor == -1) {
         int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            textColor = ThemeUtils.readPrimaryColor(ThemeUtils.loadTheme(this, themeId));
            primaryColor = textColor;
         }
      } else {
         primaryColor = textColor;
      }

      // Play, pause, prev, next and the three labels take the primary color; the shuffle and
      // repeat indicators start at the secondary, and their update methods retint them by mode.
      secondaryColor = primaryColor; // default
      int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         secondaryColor =
            ThemeUtils.deriveSecondary(ThemeUtils.loadTheme(this, themeId), primaryColor);
      }

      ImageView imageView;

      imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(primaryColor);
      }

      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(primaryColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(primaryColor);
      }
   }


   /**
    * One Toast is reused, so quick repeated taps replace its text instead of queuing new toasts;
    * null or empty messages show nothing.
    */
   private void showToast(
      String message
   ) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }


   /**
    * Checks in order: external storage mounted, playlist present, row valid, item not a live
    * stream, and a phone radio for ringtones; each failure shows its own toast. A passing item
    * goes to SetRingtoneService with the playlist folder and the sound type.
    */
   private void setAsSound(
      int position,
      int ringtoneType
   ) {
      if (isExternalStorageMounted()) {
         AudioItem audioItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(position)) {
               audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
               if (audioItem.source.isLive()) {
                  String operation =
                     getSoundTypeLabel(ringtoneType);
                  Toast
                     .makeText(this, getString(R.string.unable_to_set_live_stream, operation),
                        Toast.LENGTH_LONG).show();
               } else {
                  // Only the ringtone needs telephony; notification and alarm sounds go ahead on
                  // any device.
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_ITEM", audioItem);
                     // The folder lets the service resolve asset URLs relative to the playlist
                     // folder, as the track-info lookup does.
                     intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      } else {
         String operation = getSoundTypeLabel(ringtoneType);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, operation),
            Toast.LENGTH_LONG).show();
      }
   }


   /**
    * Throws for any type other than alarm, notification or ringtone; setAsSound and its callers
    * pass only those three.
    */
   private String getSoundTypeLabel(
      int ringtoneType
   ) {
      int resId;
       switch (ringtoneType) {
       case RingtoneManager.TYPE_ALARM:
          resId = R.string.alarm_sound;
          break;

       case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;

       case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;

       default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
       }

       return getString(resId);
   }


   /**
    * May be called from a lookup callback. The field resets happen at once and the dialog work is
    * posted to the main-thread handler. With metadata, the stream title goes under the item title
    * after a blank line, and a listener and bitrate summary fills the shoutcast field.
    */
   private void showTrackInfo(
      final AudioItem item,
      final StreamMetadata metaData
   ) {
      // Clearing the lookup first lets a new info request start cleanly even before the posted
      // runnable runs.
      infoTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(
            new Runnable()
            {
               @Override
               public void run() {
                  removeDialog(DIALOG_LOADING_TRACK_INFO);

                  String linebreak = System.getProperty("line.separator");
                  String shoutcastText = "";
                  // The shared empty() instance is compared by reference and, like null, counts as
                  // no metadata.
                  if (metaData != null && metaData != StreamMetadata.empty()) {
                     // append metadata title to item title.
                     trackInfoTitle =
                        metaData.getTitle().length() > 0 ? item.title + linebreak + linebreak + metaData
                           .getTitle() : item.title;

                     // List shoutcast info.
                     shoutcastText =
                        getString(metaData.status != 0
                           ? R.string.metadata_status_online
                           : R.string.metadata_status_offline)
                           + linebreak
                           + getString(R.string.metadata_current_listeners,
                           metaData.currentListeners,
                           metaData.uniqueListeners)
                           + linebreak
                           + getString(R.string.metadata_peak_listeners,
                           metaData.peakListeners)
                           + linebreak
                           + getString(R.string.metadata_max_listeners,
                           metaData.maxListeners)
                           + linebreak + getString(
                           R.string.metadata_bitrate, metaData.bitrate);
                  } else {
                     // Without metadata the title is the item's own and the shoutcast field stays
                     // empty, which hides that section.
                     trackInfoTitle = item.title;
                  }

                  trackInfoShoutcast = shoutcastText;
                  // Artist, album and year are cleared, so only title, shoutcast and description
                  // sections can show.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  isNewHtml(item.uri);
               }
            });
      }
   }


   void onStreamMetadataLoaded(
      AudioItem item,
      StreamMetadata metaData
   ) {
      // As the live lookup's own listener does: a URL that gave no metadata is remembered in
      // lastBadHtml.
      if (metaData == null || metaData == StreamMetadata.empty()) {
         lastBadHtml = item.uri;
      }
      showTrackInfo(item, metaData);
   }


   void resetTrackInfo() {
      // The pending lookup is cleared, as showTrackInfo does first.
      infoTask = null;
      pendingItem = null;
   }


   void updateTrackInfoFields() {
      // Nothing to do here: onPrepareDialog fills the dialog from the trackInfo fields.
   }


   void resetTrackInfoDialog() {
      // The scroll is reset so new info opens at the top, as showTrackInfo does.
      trackInfoScrollY = 0;
   }


   /**
    * Sets the list's current index, then, when the adapter yields an item and the service is
    * bound, gives the service this list and sends its play action with the index. Without a
    * service nothing plays.
    */
   private void playTrack(
      int index
   ) {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The item comes from the adapter at the same index, so the adapter must already be bound to
      // this playlist.
      AudioItem item = adapter != null
         ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index)
         : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0; // indicate this is a user request
         audioService.setAutoPlay(false);

         Intent i = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
         i.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", index);
         startService(i);

         // The title view is dropped so the next title update looks it up again.
         trackTitleView = null;

         // When not yet bound, the same play intent is used to bind; otherwise the controls
         // refresh at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateControls();
         }
      }
   }


   /**
    * Lowercasing "Audio" gives "audio", so this returns "audio_event".
    */
   private static String getEventName() {
      return ("Audio").toLowerCase() + "_event";
   }


   // Receivers
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist,
    * reapply the saved repeat and shuffle, sync the service and rebuild the list; LOADED also
    * saves it and restarts the pause blink. NOT_LOADED falls back to expanding, and an ERROR while
    * expanding hides the progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(
         Context context,
         Intent intent
      ) {
         String action = intent.getAction();
         if ("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // onPlaylist is worked out before playlist is replaced: true when the service has no
            // list or was on this screen's old list, in which case the service is switched to the
            // new one.
            boolean onPlaylist = false;
            if (audioService != null) {
               Playlist otherList = audioService.getPlaylist();
               onPlaylist = otherList == null || otherList
                  .isSameAs(playlist);
            }

            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist xmlPlaylist =
               Audio592135_PlaylistManager.getCurrentPlaylist();
            if (xmlPlaylist != null) {
               playlist = xmlPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               updateServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded list is written back to the file through savePlaylist.
               savePlaylist();

               // Set audio service to new playlist
               if (onPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updateControls();

               // A paused player on this list resumes blinking, since updateControls just stopped
               // the blink.
               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlayerState.Paused) {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
         } else if ("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
            // A missing or stale file leads to a fresh expansion from the resource arrays.
            expandPlaylist();
         } else if ("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
            boolean onPlaylist = false;
            if (audioService != null) {
               Playlist oldlist = audioService.getPlaylist();
               onPlaylist = oldlist == null || oldlist
                  .isSameAs(playlist);
            }

            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist xmlPlaylist =
               Audio592135_PlaylistManager.getCurrentPlaylist();
            if (xmlPlaylist != null) {
               playlist = xmlPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               updateServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Set audio service to new playlist
               if (onPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshButton();
         } else if ("com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.ERROR".equals(action)) {
            String loadOrExpandState = intent
               .getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS");
            if (loadOrExpandState != null) {
               // valueOf throws for a status name PlaylistStatus does not define; only
               // ERROR_EXPANDING changes the screen.
               PlaylistStatus status =
                  PlaylistStatus.valueOf(loadOrExpandState);
               switch (status) {
               case ERROR_EXPANDING:
                  hideRefreshButton();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(
         Context context,
         Intent intent
      ) {
         String action = intent.getAction();
         if (!"com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.melrilia.anittaapps.apv.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Keys in the getPrefs file for repeat and shuffle, and in the activity's own preferences for
    * the scroll row.
    */
   private static final String SETTING_REPEAT_MODE = "REPEAT_MODE";
   private static final String SETTING_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String SETTING_LIST_INDEX = "listIndex";

   /**
    * Intent extra naming the row to play when the screen is launched.
    */
   private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

   /**
    * The sound request codes double as the permission request codes; REQUEST_WRITE_SETTINGS is the
    * activity-result code for the settings page.
    */
   private static final int REQUEST_SET_RINGTONE = 1;
   private static final int REQUEST_SET_NOTIFY = 2;
   private static final int REQUEST_SET_ALARM = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;

   private static boolean isFirstRun = true;

   /**
    * Context-menu group ids; onContextItemSelected switches on them, so each value must stay
    * distinct.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
   private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
   private static final int MENU_GROUP_CACHE_CANCEL = 13;
   private static final int MENU_GROUP_CACHE_PLAY_ITEM = 14;
   private static final int MENU_GROUP_CACHE_PLAY_ITEM_CACHED = 15;
   private static final int MENU_GROUP_CACHE_PAUSE_ITEM = 16;
   private static final int MENU_GROUP_CACHE_STOP_ITEM = 17;
   private static final int MENU_GROUP_CACHE_REPLAY_ITEM = 18;
   private static final int MENU_GROUP_CACHE_DELETE_FILE = 19;

   /**
    * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_LOADING_TRACK_INFO = 3;

   /**
    * Set in the cache connection's onServiceConnected and cleared by onStop or a disconnect.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;

   private Audio592135.CacheSyncTask cacheTask;

   private LocalBroadcastManager broadcastManager;

   // Unique theme id
   int themeId = -1;

   /**
    * The sound request waiting on a permission step; -1 in both means none is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   // Player type
   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;
   private int toolbarColor;
   /**
    * The last title text set, kept for saving and for updateControls' placeholder check.
    */
   private String statusText;
   /**
    * Tint used until applyThemeColors reads the theme.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;

   // Service properties
   private boolean serviceBound = false;
   /**
    * True from bindService until onServiceConnected sets serviceBound.
    */
   private boolean serviceBinding = false;
   /**
    * Taken from the binder in onServiceConnected and cleared in onDestroy.
    */
   private AudioService audioService;

   // Component properties
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   private View trackInfoView; // not in bundle
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private SeekBar seekBar;
   /**
    * Phase of the pause blink, flipped on each BlinkTimer tick.
    */
   private boolean blinkVisible = false;

   private boolean shareMenuCheck = true;

   /**
    * Created with the activity on the main thread, so the runnables posted to it run there.
    */
   private final Handler handler = new Handler();

   // Toggles the current time view while paused
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable()
      {
         @Override
         public void run() {
            // Does nothing until setCurrentTimeText or stopBlink has a current-time view to work
            // on.
            if (currentTimeView != null) {
               if (blinkVisible)
                  currentTimeView.setVisibility(View.VISIBLE);
               else
                  currentTimeView.setVisibility(View.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
      });

   /**
    * On connect, refreshes the controls, resumes the pause blink, then reconciles playlists and
    * runs any pending autoplay. A missing or empty service list takes this screen's list; an equal
    * one replaces the local list, and the adapter follows.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(
         ComponentName name,
         IBinder service
      ) {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;

         // Update track title
         updateControls();

         if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Paused) {
               if (blinkTimer != null)
                  blinkTimer.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist otherList = audioService.getPlaylist();
            // An empty service list takes this screen's list with autoplay off, so connecting
            // alone plays nothing.
            if (otherList == null || otherList.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            } else {
               if (playlist.isSameAs(otherList)) {
                  // From here on this screen and the service hold the same Playlist object, so
                  // index changes by either show in both.
                  playlist = otherList;

                  audioService.startPosition = 0; // indicate this is a user request
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(otherList);
                  }
               }
            }

            // A requested row wins over autoPlay; both are cleared after use so a reconnect does
            // not play again.
            if (autoPlayIndex >= 0) {
               playTrack(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlay = false;
            } else {
               if (autoPlay) {
                  playTrack(0);
                  autoPlay = false;
               }
            }
         }

         // Update shuffle indicator
         updateShuffleIndicator(getShuffleMode());

         // Update repeat indicator
         updateRepeatIndicator(getRepeatMode());
      }


      @Override
      public void onServiceDisconnected(
         ComponentName name
      ) {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   /**
    * Set nowhere in this class to true; when true, refreshList and the connection play track 0.
    */
   private boolean autoPlay;
   /**
    * Row to play on launch, -1 when none.
    */
   private int autoPlayIndex = -1;
   private int rotation = -1;

   private boolean retainedState;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh progress was asked for before the menu item existed.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; set for expandable lists.
    */
   private boolean needRefreshAction;
   /**
    * The refresh menu item, null while the menu is not built or the item was removed.
    */
   private MenuItem refreshItem;

   private Playlist playlist;
   /**
    * Whether the list comes from the manager rather than from the resource arrays directly; saved
    * across recreation.
    */
   private boolean playlistExpandable;

   // Track info dialog data
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the description in the info dialog, saved and restored with it.
    */
   int trackInfoScrollY;

   /**
    * True while the info dialog should be showing; onPrepareDialog fills the dialog only then.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info lookup is in flight, parcelled on save so the lookup can restart.
    */
   AudioItem pendingItem;
   LoadTask infoTask;
   /**
    * URL of the last live stream whose metadata failed or came back empty; isNewHtml skips it.
    */
   volatile String lastBadHtml;
   private AudioCacheApi cacheHandle;

   /**
    * On connect, calls selectCacheFile and mergeCacheFile with the two cache file names, then
    * starts the first sync now that both the list and the cache service can be present.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;

         // These calls need the service, so they run here rather than in onStart.
         cacheService.selectCacheFile("audio_cache.dat");
         cacheService.mergeCacheFile("Audio592135_cache.dat");
         runCacheTask();
      }


      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheHandle = null;
      }
   };


   /**
    * Updates the seek bar and time once, then reposts itself a second later while the service
    * plays, so polling stops by itself on pause or stop.
    */
   private Runnable progressRunnable = new Runnable()
   {

      @Override
      public void run()
      {
         if (audioService != null) {
            if (seekBar != null) {
               String currentStr;
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  currentStr = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(position);
                  currentStr = "0:00";
               }
               setCurrentTimeText(currentStr);

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressRunnable, 1000);
            }
         }
      }
   };


   // Runs the cache task, anew, once both the list and the cache service are there.
   private void runCacheTask() {
      if (playlist != null && cacheService != null) {
         // A running sync is cancelled before a new one starts, so the stale one's result is
         // dropped by its isCancelled check.
         if (cacheTask != null)
            cacheTask.cancel(true);
         cacheTask = new CacheSyncTask();
         cacheTask.activity = this;
         cacheTask.execute();
      }
   }


   /**
    * Reconciles each playlist item's cache entry with the files on disk and, when bound, with the
    * player, in the background. It returns whether anything changed, and onPostExecute rebinds the
    * rows only then.
    */
   final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
   {
      /**
       * Set by runCacheTask before execute; the worker reads the activity's playlist and services
       * through it.
       */
      Audio592135 activity;


      @Override
      protected Boolean doInBackground(Object[] params)
      {
         boolean changed = false;

         // Without a playlist or cache service the task returns false and changes nothing.
         if (activity.playlist != null && activity.cacheService != null) {

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               AudioItem currentItem;
               // current tells whether the service plays this list; when it does not,
               // AudioItem.empty() is compared instead, so no row counts as matched.
               boolean current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               if (current)
                  currentItem = activity.audioService.getCurrentItem();
               else
                  currentItem = AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     String url = item.uri;

                     boolean matched = item.isSameAs(currentItem);

                     // Only items the cache service knows about have their flags checked.
                     if (activity.cacheService.isItemAvailable(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // A downloaded flag is cleared when caching is off, the path is empty, or
                        // the file is gone. Example: a path whose getCachedFilePath file no longer
                        // exists gives setItemDownloaded(url, false).
                        if (cacheItem.downloaded) {
                           boolean cached =
                              cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                 (new File(activity.cacheService.getCachedFilePath(cacheItem.path))).exists();
                           if (!cached) {
                              activity.cacheService.setItemDownloaded(url, false);
                              changed = true;
                           }
                        } else {
                           // A DOWNLOADED status without the flag is settled: the flag is set if
                           // the file exists, otherwise the status resets to NONE.
                           if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                              boolean cached =
                                 cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                    (new File(activity.cacheService.getCachedFilePath(cacheItem.path))).exists();
                              if (cached)
                                 activity.cacheService.setItemDownloaded(url, true);
                              else
                                 activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                              changed = true;
                           }
                        }

                        CacheItem.Status status = cacheItem.status;
                        // With auto-download on, queued remote non-live items start downloading
                        // from here.
                        if (autoDownload && status == CacheItem.Status.QUEUED) {
                           // Start queued downloads.
                           if (item.isRemote() && !item.source.isLive()) {
                              activity.cacheService.downloadFileSimple(item.uri);
                           }
                        } else {
                           // A row still marked PLAYING or STREAMING that is not the service's
                           // current item on this list is set to STOPPED.
                           if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                              if (!current || !matched) {
                                 activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                 changed = true;
                              }
                           }
                        }
                     }

                     // The current item's status follows the player: STREAMING or PLAYING while
                     // playing, PAUSED when paused; any other state changes nothing for it.
                     if (current && matched) {
                        CacheItem.Status newStatus;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming())
                              newStatus = CacheItem.Status.STREAMING;
                           else
                              newStatus = CacheItem.Status.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                           newStatus = CacheItem.Status.PAUSED;
                        else
                           continue;

                        activity.cacheService.setItemStatus(url, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound audio service only the file checks run; play statuses are left as
               // they are.
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     String url = item.uri;
                     if (activity.cacheService.isItemAvailable(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                           boolean cached =
                              cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                 (new File(activity.cacheService.getCachedFilePath(cacheItem.path))).exists();
                           if (!cached) {
                              activity.cacheService.setItemDownloaded(url, false);
                              changed = true;
                           }
                        } else {
                           if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                              boolean cached =
                                 cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                    (new File(activity.cacheService.getCachedFilePath(cacheItem.path))).exists();
                              if (cached)
                                 activity.cacheService.setItemDownloaded(url, true);
                              else
                                 activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         return changed;
      }


      @Override
      protected void onPostExecute(Boolean changed)
      {
         // A cancelled task leaves the list alone, since a newer sync is running.
         if (isCancelled()) {
            return;
         }

         if (changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }


      @Override
      protected void onCancelled()
      {
      }
   }
}
