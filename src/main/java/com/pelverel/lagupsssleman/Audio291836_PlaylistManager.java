/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners through LocalBroadcastManager. Each stage is recorded as a
 * PlaylistStatus name in private SharedPreferences, so the static readStatus, isLoading, isSaving
 * and isExpanding helpers can query progress from another component. The static currentPlaylist
 * links the actions: load and expand store their result there, expand uses it as its source, and
 * save writes it out. Cancel requests are handled in onStartCommand, which sets volatile flags and
 * task states that the worker-thread code checks after its blocking steps.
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

/**
 * Queued intents are handled serially, so a single fileTask and a single expander are live at a
 * time; the volatile fields let the main thread cancel them while the worker is using them.
 */
public class Audio291836_PlaylistManager extends IntentService {

   /**
    * IntentService name
    */
   private static final String SERVICE_NAME =
      "Audio291836_PlaylistManager";

   /**
    * All action and broadcast names share this prefix, so ACTION_LOAD becomes
    * "com.pelverel.lagupsssleman.Audio291836.PlaylistManager.action.LOAD"; getActionPrefix exposes
    * it so receivers can build matching filters.
    */
   private static final String INTENT_ACTION_PREFIX =
      "com.pelverel.lagupsssleman" + '.' + "Audio291836" + '.' + "PlaylistManager" + '.';

   private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED =
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR =
      INTENT_ACTION_PREFIX + "broadcast.ERROR";

   /**
    * Extra keys use their own prefix, which lacks the "Audio291836" segment found in the action
    * names, so an extra key never matches an action string.
    */
   private static final String EXTRA_PREFIX =
      "com.pelverel.lagupsssleman.PlaylistManager.extra.";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Name of the private preferences file that holds the persisted status under the STATUS key.
    */
   private static final String PLAYLIST_MANAGER_SHARED_DATA_ID =
      "com.pelverel.lagupsssleman.Audio291836.PlaylistManager";

   private static final String STATUS = "STATUS";


   private LocalBroadcastManager broadcaster;

   /**
    * Replaced by each load or save; onStartCommand and onDestroy set its state from the main
    * thread, so it is volatile.
    */
   private volatile Playlist.PlaylistLoader fileTask;

   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set only by a cancel request and not cleared in this class, so later load and expand intents
    * handled by the same service instance are also reported as cancelled.
    */
   private volatile boolean cancelled;

   /**
    * In-memory copy of the last saved status; broadcastError and the not-loaded broadcast send its
    * name as EXTRA_STATUS, and onDestroy reads it to spare a save in progress.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


   public Audio291836_PlaylistManager() {
      super(SERVICE_NAME);
   }

   /**
    * Creates Playlist Manager Intent for loading a playlist file
    * @param context App context
    * @param filename Playlist filename to load
    */
   static Intent createLoadIntent(
         Context context, String filename) {
      // Max age 0 turns off the age check in loadPlaylist; if the extra were missing,
      // onHandleIntent would instead use its one-day default.
      Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio291836_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(
         EXTRA_MAX_AGE_MILLISECS, 0L /* no maximum age */
      );
      return intent;
   }

   /**
    * Returns a playlist only when the loader finished without cancellation or failure and the file
    * is fresh enough; otherwise it returns null after recording STALE, NOT_FOUND or ERROR_LOADING.
    * A load that is cancelled without failing returns null and leaves the status as LOADING.
    */
   private Playlist loadPlaylist(
         String filename, long maxAgeMillis) {
      Playlist playlist = null;

      // Create the playlist file task
      fileTask = new Playlist.PlaylistLoader();

      if (fileTask != null) {
         try {
            // Taken before load so the file age is measured from the start of loading.
            final long now = System.currentTimeMillis();

            // Load it
            fileTask.load(this, filename);

            if ( !(fileTask.isCancelled() || fileTask.hasFailed()) ) {
               // Playlist was loaded successfully

               final long fileAge = now - fileTask.timestamp;
   
               // Example: with maxAgeMillis 86400000 and a timestamp two days old, fileAge is
               // 172800000, so the result is STALE and null. A timestamp in the future gives a
               // negative age and is also treated as stale.
               if (
                  maxAgeMillis > 0 &&
                  (fileAge < 0 || fileAge > maxAgeMillis)
               ) {
                  saveStatus(PlaylistStatus.STALE);
               }
               else {
                  // Get playlist from the load task
                  playlist = fileTask.getPlaylist(this);
                  saveStatus(PlaylistStatus.FRESH);
   
                  // Cache the loaded playlist
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (fileTask.hasFailed()) {
               saveStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            saveStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Gets the current status of the IntentService
    * @return Current status
    */
   static PlaylistStatus readStatus(
         ContextWrapper context) {
      // Default status
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // Reads the file that saveStatus writes. If no status has been stored yet, UNKNOWN is
      // returned.
      SharedPreferences preferences =
         context.getSharedPreferences(
               PLAYLIST_MANAGER_SHARED_DATA_ID, Context.MODE_PRIVATE
            );

      if (preferences != null && preferences.contains(STATUS)) {
         final String valueOfStatus =
            preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());

         // The stored string always comes from name() in saveStatus, so valueOf maps it back to
         // the same constant.
         status = PlaylistStatus.valueOf(valueOfStatus);
      }

      return status;
   }

   public static String getActionPrefix() {
      return INTENT_ACTION_PREFIX;
   }

   /**
    * Loaded or expanded playlist
    */
   private static Playlist currentPlaylist;

   /**
    * Loaded or expanded playlist
    */
   static void setCurrentPlaylist(Playlist playlist) {
      // Lets other code replace the playlist that ACTION_SAVE writes and ACTION_EXPAND uses as its
      // source.
      currentPlaylist = playlist;
   }


   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise it
    * ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast when the
    * write throws IOException.
    */
   private void savePlaylist(Playlist playlist, String filename) {

      if (
         (playlist == null || filename == null ||
         "".equals(filename))
      ) {
         saveStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null /* no playlistId */);
         return;
      }

      // SAVING is recorded before writing so that onDestroy leaves the save task running.
      saveStatus(PlaylistStatus.SAVING);

      // Create the playlist file task for saving
      fileTask = new Playlist.PlaylistLoader(playlist);

      if (fileTask == null) {
         return;
      }

      // Save it
      try {
         fileTask.save(this, filename);

         saveStatus(PlaylistStatus.SAVED);

         // Notify listeners that playlist is saved
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);

         intent.addCategory(Intent.CATEGORY_DEFAULT);

         intent.putExtra(EXTRA_FILENAME, filename);

         broadcaster.sendBroadcast(intent);
         // The return skips the error path below, which is reached only when save throws.
         return;
      }
      catch (IOException e) {
         e.printStackTrace();
      }

      saveStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null /* no playlistId */);
   }

   /**
    * Updates the field and the preferences together; commit writes synchronously, so a readStatus
    * call made after this returns sees the new value.
    */
   private void saveStatus(PlaylistStatus status) {
      this.status = status;

      SharedPreferences preferences =
         getSharedPreferences(PLAYLIST_MANAGER_SHARED_DATA_ID, Context.MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString(STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Status is always attached. Filename and playlist id are added only when non-null, so
    * receivers must allow for either one being missing.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);

      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

      errorIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      // Notify listeners of the error
      broadcaster.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * True only for EXPANDING; note that isLoading and isSaving also return true during EXPANDING.
    */
   static boolean isExpanding(ContextWrapper context) {
      final boolean isExpanding =
         (readStatus(context) == PlaylistStatus.EXPANDING);
      
      return isExpanding;
   }

   /**
    * EXPANDING counts as loading, so an expand blocks callers that wait on loads as well.
    */
   static boolean isLoading(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      final boolean isLoading =
         (status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING
      );
      
      return isLoading;
   }

   /**
    * EXPANDING counts as saving too, because an expand may end with a save when
    * SAVE_AFTER_EXPANDING is set.
    */
   static boolean isSaving(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      final boolean isSaving =
         (status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING
      );
      
      return isSaving;
   }


   /*
    * IntentService lifecycle methods
    */

   @Override
   public void onCreate() {
      super.onCreate();

      // The broadcaster must exist before onHandleIntent runs; the service lifecycle calls
      // onCreate first.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancels a pending or running load task unless a save is in progress, and cancels a live
    * expander, so neither keeps working after the service is gone.
    */
   @Override
   public void onDestroy() {
      // Interrupt pending load/expand task because the service is being destroyed
      if (  status != PlaylistStatus.SAVING &&  // let saving to finish
            fileTask != null &&
            (fileTask.isPending() ||
            fileTask.isRunning())) {
         fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null &&
            (expander.isPending() ||
              expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Dispatches on the intent action. Each branch records a starting status, runs its work and
    * finishes with a result or error broadcast.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         // Load playlist
         if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so even a rejected request
            // passes briefly through LOADING.
            saveStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // default: 1 day
            final long maxAge =
               intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
               saveStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null /* no playlistId */);
               return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancel can arrive through the service flag, the loader state or the expander, and
            // any one of them makes the result count as cancelled even if a playlist was loaded.
            if ( !(cancelled ||
                     (fileTask != null && fileTask.isCancelled()) ||
                     (expander != null && expander.isCancelled())) ) {
               if (playlist != null) {
                  if (playlist != null) {
                     // Notify listeners that playlist was loaded
                     final Intent playlistLoadedIntent = new Intent();
                     playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                     playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Set before the broadcast so that a receiver calling getCurrentPlaylist gets
                     // this playlist.
                     currentPlaylist = playlist;

                     playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                     playlistLoadedIntent.putExtra(
                        EXTRA_PLAYLIST_ID, playlist.id
                     );

                     // Notify listeners that playlist is loaded
                     broadcaster.sendBroadcast(playlistLoadedIntent);
                  }
               }
               else {
                  final Intent playlistNotLoadedIntent = new Intent();
                  playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                  playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // The status tells receivers why nothing was loaded, for example STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                  // Notify listeners that playlist couldn't be loaded
                  broadcaster.sendBroadcast(playlistNotLoadedIntent);
               }
            }
            else {
               saveStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null /* no playlistId */);
            }
         }
         // Expand playlist
         else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from the current one plus four string-array
            // resources whose ids come from the intent.
            saveStatus(PlaylistStatus.EXPANDING);

            Resources resources = null;
            Playlist oldPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            String oldPlaylistId = null;
            String newPlaylistFilename = null;
            boolean saveAfterExpanding = false;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;

            if (oldPlaylist != null) {
               oldPlaylistId = oldPlaylist.id;

               // Callers must supply all four array ids; the default of 0 is not a resource id.
               filesResId =
                  intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0
                  );

               titlesResId =
                  intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0
                  );

               descriptionsResId =
                  intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0
                  );

               trackTypesResId =
                  intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0
                  );

               newPlaylistFilename =
                  intent.getStringExtra(EXTRA_FILENAME);

               // Saving happens only when the flag is set and the filename is not empty. A null
               // filename is not excluded here, and savePlaylist then reports ERROR_SAVING.
               saveAfterExpanding =
                  !("".equals(newPlaylistFilename)) &&
                  intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false /* default */);
            }
            else {
               // Nothing to expand
               saveStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null /* no filename */, null /* no playlistId */);
               return;
            }

            // Checked before building the expander, so a cancel that arrives before this point
            // avoids loading the resources.
            if (cancelled) {
               saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null /* no filename */, oldPlaylist.id);
               return;
            }
            else {
               if (oldPlaylist != null) {
                  resources = getResources();

                  if (resources != null) {
                     // Create the expander
                     this.expander =
                        new Playlist.PlaylistExpander(
                           oldPlaylist.id, oldPlaylist.title
                        );

                     if (expander != null) {
                        final String[] files =
                           resources.getStringArray(filesResId);

                        final String[] titles =
                           resources.getStringArray(titlesResId);

                        final String[] descriptions =
                           resources.getStringArray(descriptionsResId);

                        final String[] trackTypes =
                           resources.getStringArray(trackTypesResId);

                        // Id and title go through the constructor; these fields are copied so the
                        // expanded playlist keeps the old metadata.
                        expander.description = oldPlaylist.description;
                        expander.artwork = oldPlaylist.artwork;
                        expander.author = oldPlaylist.author;
                        expander.genre = oldPlaylist.genre;

                        newPlaylist =
                           expander.expand(files, titles, descriptions, trackTypes).
                           build();
                     }
                  }
               }
            }

            // True only when an expander exists and was cancelled. If no expander was created,
            // control falls to the else branch, where newPlaylist is null and ERROR_EXPANDING is
            // reported.
            if (!(expander == null || !expander.isCancelled())) {
               saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null /* no filename */, oldPlaylistId);
            }
            else {
               if (newPlaylist != null) {
                  // The cache call that follows is given the source playlist, not the expanded
                  // one.
                  saveStatus(PlaylistStatus.EXPANDED);

                  // Cache the playlist that was expanded
                  AudioService.onPlaylistExpanded(oldPlaylist);

                  if (newPlaylist != null) {
                     // Notify listeners that playlist was expanded
                     Intent playlistExpandedIntent = new Intent();
                     playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                     playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Updated before the broadcast so that receivers and a later ACTION_SAVE see
                     // the expanded playlist.
                     currentPlaylist = newPlaylist;

                     playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                     // Notify listeners that playlist is expanded
                     broadcaster.sendBroadcast(playlistExpandedIntent);
                  }

                  // Runs after the expanded broadcast. savePlaylist moves the status on to SAVING
                  // and then to SAVED or ERROR_SAVING, so EXPANDED does not remain the final
                  // status.
                  if (saveAfterExpanding) {
                     savePlaylist(newPlaylist, newPlaylistFilename);
                  }
               }
               else {
                  saveStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null /* no filename */, oldPlaylistId);
               }
            }
         }
         // Save current playlist
         else if (ACTION_SAVE.equals(action)) {
            // Saves whatever load, expand or setCurrentPlaylist last stored; if that is null,
            // savePlaylist reports ERROR_SAVING.
            saveStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
         }
         // Cancel Load or Expand
         else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each request arrives, before the intent is queued, so a cancel
    * takes effect while earlier work is still running. The cancel intent is still passed to super
    * and queued, and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (
            intent != null &&
            ACTION_CANCEL.equals(intent.getAction())
      ) {
         // Marks the loader cancelled and cancels the expander, which the worker-thread checks
         // see; stopSelf then leads to onDestroy, which cancels again.
         cancelled = true;

         if (fileTask != null) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (expander != null) {
            expander.cancel();
         }

         // Stop the service
         stopSelf();
      }

      int startCommand =
         super.onStartCommand(intent, flags, startId);

      return startCommand;
   }

}
