/*
 * Keeps the download state of audio items, keyed by source URI string, for whichever cache-state
 * file is current, and hands the slow work to helper services. FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read cache states, and AudioCacheUpdater records
 * downloads that finish for a file that is no longer current. Clients call the AudioCacheManager
 * methods while bound, or send action intents to onStartCommand; the four inner receivers turn the
 * helpers' local broadcasts into the BROADCAST_ACTION_* broadcasts that clients listen for.
 * Download jobs are counted in activeJobCount and tracked in pendingDownloads; when the count
 * falls to zero, unsaved changes are saved and the foreground notification is removed. Cache maps
 * pass between the service and its helpers by file name through the static cacheMaps registry, and
 * savingFileName and loadingFileName stop a second save or load of a file already in flight.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a bound service, where onBind wraps this instance in a ServiceBinder so clients call
 * the AudioCacheManager methods directly, and as a started service driven by the action intents
 * handled in onStartCommand.
 */
public class AudioCacheService
   extends Service
   implements AudioCacheManager

   {
   /**
    * Registry of cache maps keyed by cache-state file name, created lazily by registerCacheMap and
    * null until then; being static, it outlives any one service instance, and a ConcurrentHashMap
    * is used for its entries.
    */
   @Nullable
   private static Map<String,AudioCacheMap> cacheMaps;

   /**
    * Passed as the first constructor argument to every AudioCacheMap this class creates, and
    * returned by getDefaultCacheSize so other code can use the same value.
    */
   private static final int CACHE_DATA_FULL_SIZE = 1024;

   static int getDefaultCacheSize()
      { return CACHE_DATA_FULL_SIZE; }

   /* These broadcasts are sent to indicate changes in the cached items for the
      benefit of clients of the service:
    */
   static final String BROADCAST_ACTION_DOWNLOADING = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.DOWNLOADING";
   /**
    * Sent by broadcastDownloaded with the source URI in EXTRA_FROM_URI and the local path in
    * EXTRA_TO_PATH, both from the downloader receiver and from the updater receiver.
    */
   static final String BROADCAST_ACTION_DOWNLOADED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.DOWNLOADED";
   static final String BROADCAST_ACTION_LOADED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.LOADED";
   static final String BROADCAST_ACTION_SAVED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.SAVED";
   static final String BROADCAST_ACTION_DELETED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.DELETED";
   /**
    * Sent by enqueueDownload instead of starting a download when overwriting is off and the item's
    * cached file still exists on disk.
    */
   static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.ALREADY_IN_CACHE";
   static final String BROADCAST_ACTION_CANCELLED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.CANCELLED";
   /**
    * Three senders share this action with different extras: broadcastError puts an empty
    * EXTRA_FILE, broadcastDownloadError puts the message in EXTRA_FILE, and broadcastDeleteError
    * puts the message in EXTRA_ERROR_MSG and the URI in EXTRA_FILE.
    */
   static final String BROADCAST_ACTION_ERROR = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.ERROR";
   /**
    * Sent for every status change reported by a cache map, with the status enum name in
    * EXTRA_STATUS and the URI in EXTRA_FILE.
    */
   static final String BROADCAST_ACTION_STATUS_CHANGE = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.broadcast.STATUS_CHANGE";

   /* These extras are used with the above action broadcasts:
   */
   static final String EXTRA_FILENAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.FILENAME";
   static final String EXTRA_FILE = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.FILE";
   static final String EXTRA_STATUS = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.STATUS";
   static final String EXTRA_FROM_URI = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.FROM_URI";
   static final String EXTRA_TO_PATH = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.TO_PATH";
   static final String EXTRA_ERROR_MSG = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.ERROR_MESSAGE";

   /**
    * Prepended to a cache-state file name to form a boolean key in the PREF_SECTION preferences,
    * so "notfound_" plus "songs.cache" becomes the flag read by isAlreadyLoaded and written by
    * markNotFound.
    */
   private static final String PREF_PREFIX_NOTFOUND = "notfound_";

   private static final String PREF_SECTION = "AudioCacheService";

   // For AudioCacheService service:
   private static final String ACTION_START =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.action.START";
   private static final String ACTION_DOWNLOAD =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.action.DOWNLOAD";
   /**
    * onStartCommand accepts this action but does nothing with it, the same as ACTION_START, so
    * either one only gets the service started.
    */
   private static final String ACTION_SET_ITEM =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.action.SET_ITEM";
   private static final String ACTION_LOAD_CACHE =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.action.LOAD_CACHE";
   private static final String ACTION_SAVE_CACHE =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.action.SAVE_CACHE";
   private static final String ACTION_DELETE =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCache.action.DELETE";

   private static final String EXTRA_OVERWRITE =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.OVERWRITE";
   private static final String EXTRA_AUTOPLAY =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.AUTOPLAY";
   private static final String EXTRA_AUTOPLAY_INTENT =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.AUTOPLAY_INTENT";
   private static final String EXTRA_ONLY_IF_CHANGED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.ONLY_IF_CHANGED";
   private static final String EXTRA_AUDIO_CACHE_FILENAME =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.AUDIO_CACHE_FILENAME";
   private static final String EXTRA_KEY =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.KEY";
   private static final String EXTRA_PATH =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.PATH";
   private static final String EXTRA_ACCEPT_HEADER =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.ACCEPT_HEADER";
   private static final String EXTRA_TIMESTAMP =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.TIMESTAMP";
   private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.UNACCEPTABLE_MIME_TYPES";
   private static final String EXTRA_MERGE_AND_DELETE =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.MERGE_AND_DELETE";
   private static final String EXTRA_PROGRESS_BYTES =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.PROGRESS_BYTES";
   private static final String EXTRA_TOTAL_BYTES =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.TOTAL_BYTES";

   /**
    * Sent to FileDownloader as EXTRA_ACCEPT_HEADER with every download request.
    */
   private static final String ACCEPT_HEADER_VALUE = "audio/*";

   /**
    * Used both to create the notification channel on Android O and later and to build the download
    * notification, so the two must stay equal.
    */
   private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

   // For FileDownloader service:
   private static final String DOWNLOADER_ACTION_CANCEL =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.action.CANCEL";
   private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.DOWNLOADED";
   private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.DOWNLOADING";
   private static final String DOWNLOADER_BROADCAST_PROGRESS =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.PROGRESS";
   private static final String DOWNLOADER_BROADCAST_CANCELLED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.CANCELLED";
   private static final String DOWNLOADER_BROADCAST_ERROR =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.ERROR";

   // For AudioCacheSaver service:
   private static final String SAVER_BROADCAST_SAVED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheSaver.broadcast.SAVED";
   private static final String SAVER_BROADCAST_CANCELLED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheSaver.broadcast.CANCELLED";
   private static final String SAVER_BROADCAST_ERROR =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheSaver.broadcast.ERROR";

   // For AudioCacheLoader service:
   private static final String LOADER_BROADCAST_LOADED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.LOADED";
   private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
   private static final String LOADER_BROADCAST_CANCELLED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.CANCELLED";
   private static final String LOADER_BROADCAST_ERROR =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.ERROR";

   // For AudioCacheUpdater service:
   private static final String UPDATER_ACTION_SET_DOWNLOADED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.action.SET_DOWNLOADED";
   private static final String UPDATER_BROADCAST_SAVED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.broadcast.SAVED";
   private static final String UPDATER_BROADCAST_CANCELLED =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.broadcast.CANCELLED";
   private static final String UPDATER_BROADCAST_ERROR =
       "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.broadcast.ERROR";

   /**
    * Incremented only in startForegroundNotification and decremented once per finished, cancelled
    * or failed job, then clamped at zero; reaching zero triggers a save of unsaved changes and
    * stopForeground.
    */
   private int activeJobCount;

   /**
    * Empty means no file is current; set only in switchCacheFile and stamped into each download
    * request so results can be matched to the file they were made for.
    */
   private String currentFileName = "";
   /**
    * When non-empty after a save ends, whatever its outcome, the saver receiver starts a load of
    * this file; it is cleared whenever a load of it starts or finishes.
    */
   private String pendingLoadFileName = "";

   /**
    * Together with lastChangeTime this drives hasUnsavedChanges; lastSaveTime moves only on a
    * confirmed save, while lastChangeTime moves on every status change and every applied load.
    */
   private long lastSaveTime;
   private long lastChangeTime;

   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * Name of the file whose save or load is in flight, or empty; the receivers ignore results for
    * any other name, and startSaver and startLoader refuse to start a second job for the same
    * name.
    */
   private String savingFileName;
   private String loadingFileName;

   /**
    * Null whenever empty: every removal sets it back to null once the set empties, and
    * addPendingDownload recreates it.
    */
   private Set<String> pendingDownloads;

   /**
    * Attached to every map this service creates or takes from the registry, so a map's delete
    * result reaches clients as DELETED when updated is true and as ERROR with a formatted message
    * otherwise.
    */
   @NonNull
   private AudioCacheMap.FileDeleteListener cacheListener =
      new AudioCacheMap.FileDeleteListener()
         {
         @Override
         public void onFileDeleted(@NonNull String path, @NonNull String errorMsg, boolean updated)
            {
            if (updated)
               broadcastDeleted(path,errorMsg);
            else
               broadcastDeleteError(path,getString(R.string.unable_to_delete_file,errorMsg));
            }
         };

   /**
    * Set to null in onDestroy, which is why every public method checks for null before using it;
    * onCreate replaces it if it is missing or the shared EMPTY map.
    */
   private AudioCacheMap cache = new AudioCacheMap(CACHE_DATA_FULL_SIZE,cacheListener);

   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * When non-null it is told of each status change after the status broadcast has gone out.
    */
   private AudioCacheManager.StatusListener listener;
   LocalBroadcastManager localBroadcastManager;

   /**
    * Acts on an outcome only when its file name equals savingFileName, so late broadcasts from an
    * earlier save of another file are dropped.
    */
   public class AudioCacheSaverReceiver
         extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, @NonNull Intent intent)
         {
         final String action = intent.getAction();
         if (SAVER_BROADCAST_SAVED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
               {
               // lastSaveTime moves only on success, so after a cancelled or failed save
               // hasUnsavedChanges stays true and a later saveCacheIfChanged tries again.
               lastSaveTime = System.currentTimeMillis();
               broadcastSaved(filename);
               savingFileName = "";
               // A load deferred in pendingLoadFileName starts only after savingFileName is
               // cleared; the cancel and error branches below do the same.
               if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                  {
                  startLoader(pendingLoadFileName);
                  pendingLoadFileName = "";
                  }
               }
            }
         else if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
               {
               broadcastCancelled(filename);
               savingFileName = "";
               if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                  {
                  startLoader(pendingLoadFileName);
                  pendingLoadFileName = "";
                  }
               }
            }
         else if (SAVER_BROADCAST_ERROR.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
               {
               broadcastError();
               savingFileName = "";
               if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                  {
                  startLoader(pendingLoadFileName);
                  pendingLoadFileName = "";
                  }
               }
            }
         }
      }

   /**
    * Handles two kinds of load: merge loads started by loadCacheIfNeeded carry
    * EXTRA_MERGE_AND_DELETE, while loads started by startLoader do not, so the flag reads false
    * for them.
    */
   public class AudioCacheLoaderReceiver
         extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, @NonNull Intent intent)
         {
         final String action = intent.getAction();
         if (LOADER_BROADCAST_LOADED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.length() > 0)
               {
               // Merge loads never touch loadingFileName, since loadCacheIfNeeded starts them
               // without going through startLoader, so they can run alongside a load of the
               // current file.
               if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false))
                  {
                  // Nothing is broadcast and lastChangeTime stays put when no map for the file is
                  // in the registry.
                  if (mergeAndDisposeLoadedCache(filename))
                     {
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                     }
                  }
               else if (filename.equals(currentFileName))
                  {
                  // Passing true means that if the registry holds a map for the file other than
                  // the present one, the present state is merged into it before it becomes
                  // current.
                  switchCacheFile(filename,true);
                  if (filename.equals(pendingLoadFileName))
                     pendingLoadFileName = "";
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                  loadingFileName = "";
                  }
               }
            }
         else if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFileName))
               {
               broadcastCancelled(filename);
               loadingFileName = "";
               }
            }
         else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // For a merge load a missing file is marked not found, so loadCacheIfNeeded never asks
            // for it again, and clients are not told; markNotFound ignores a null name.
            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false))
               markNotFound(filename);
            else if (filename != null && filename.equals(loadingFileName))
               {
               broadcastError();
               loadingFileName = "";
               }
            }
         else if (LOADER_BROADCAST_ERROR.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Errors in merge loads produce no broadcast and set no not-found mark, so a later
            // loadCacheIfNeeded call for the same file will retry it.
            if (! intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)
                && filename != null && filename.equals(loadingFileName))
               {
               broadcastError();
               loadingFileName = "";
               }
            }
         }
      }

   /**
    * AudioCacheUpdater identifies an item by EXTRA_KEY rather than EXTRA_FROM_URI. When the
    * current map held the item, the downloader receiver has already taken the URI out of
    * pendingDownloads and counted the job, so the accounting here applies only to URIs still left
    * in the set.
    */
   public class AudioCacheUpdaterReceiver
         extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, @NonNull Intent intent)
         {
         final String action = intent.getAction();
         if (UPDATER_BROADCAST_SAVED.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_KEY);
            if (fromUriStr != null && fromUriStr.length() > 0)
               {
               String pathName = intent.getStringExtra(EXTRA_PATH);
               // The autoplay intent is fired before any accounting; a PendingIntent cancelled by
               // its owner is skipped without error.
               if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false))
                  {
                  PendingIntent pendingIntent =
                     intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                  if (pendingIntent != null)
                     try
                        { pendingIntent.send(); }
                     catch (PendingIntent.CanceledException e)
                        { /* Do nothing */ }
                  }
               if (isPendingDownload(fromUriStr))
                  {
                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(fromUriStr);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                     }
                  // DOWNLOADED is broadcast whether or not the URI was pending, and only the
                  // pending case also closes a job.
                  broadcastDownloaded(fromUriStr,pathName);
                  --activeJobCount;
                  // Clamping at zero keeps unmatched completions from driving the count negative;
                  // at zero, unsaved state is saved and stopForeground(true) also removes the
                  // download notification.
                  if (activeJobCount <= 0)
                     {
                     activeJobCount = 0;
                     saveCacheIfChanged();
                     stopForeground(true);
                     }
                  }
               else // Not having it in pending set.
                  broadcastDownloaded(fromUriStr,pathName);
               }
            }
         else if (UPDATER_BROADCAST_CANCELLED.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_KEY);
            if (fromUriStr != null && fromUriStr.length() > 0
                && isPendingDownload(fromUriStr))
               {
               if (pendingDownloads != null)
                  {
                  pendingDownloads.remove(fromUriStr);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
                  }
               --activeJobCount;
               if (activeJobCount <= 0)
                  {
                  activeJobCount = 0;
                  saveCacheIfChanged();
                  stopForeground(true);
                  }
               }
            }
         else if (UPDATER_BROADCAST_ERROR.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_KEY);
            if (fromUriStr != null && fromUriStr.length() > 0
                && isPendingDownload(fromUriStr))
               {
               if (pendingDownloads != null)
                  {
                  pendingDownloads.remove(fromUriStr);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
                  }
               --activeJobCount;
               if (activeJobCount <= 0)
                  {
                  activeJobCount = 0;
                  saveCacheIfChanged();
                  stopForeground(true);
                  }
               }
            }
         }
      }

   /**
    * The EXTRA_AUDIO_CACHE_FILENAME extra echoes the current file name at the time the download
    * was requested; an event is accepted when that file is still current or when the current map
    * already holds the URI.
    */
   public class FileDownloaderReceiver
         extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, @NonNull Intent intent)
         {
         final String action = intent.getAction();
         String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
         boolean isCurrent =
            (filename != null && filename.equals(currentFileName));
         // The DOWNLOADED test starts its own if-else chain; since each intent carries one action,
         // at most one branch runs.
         if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUriStr != null && fromUriStr.length() > 0
                && (isCurrent || cache.isItemPresent(fromUriStr)))
               {
               String toPathStr = intent.getStringExtra(EXTRA_TO_PATH);
               cache.setStatus(fromUriStr,CacheItem.Status.DOWNLOADING);
               // Adding the URI here means a download that started outside enqueueDownload is
               // still counted as a job when it ends; the set ignores a repeat.
               addPendingDownload(fromUriStr);
               broadcastDownloading(fromUriStr,toPathStr);
               }
            }
         if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUriStr != null && fromUriStr.length() > 0)
               {
               if (isCurrent || cache.isItemPresent(fromUriStr))
                  {
                  String toPathStr = intent.getStringExtra(EXTRA_TO_PATH);
                  // Marks the item cached before setting DOWNLOADED, so anything reacting to the
                  // status change already sees it cached.
                  cache.setCached(fromUriStr,true);
                  cache.setStatus(fromUriStr,CacheItem.Status.DOWNLOADED);
                  if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false))
                     {
                     PendingIntent pendingIntent =
                       intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                     if (pendingIntent != null)
                        try
                           { pendingIntent.send(); }
                        catch (PendingIntent.CanceledException e)
                           { /* Do nothing */ }
                     }
                  // Computed before the URI is taken out of pendingDownloads, because after
                  // removal isPendingDownload would always answer false.
                  boolean wasJob = (isCurrent || isPendingDownload(fromUriStr));
                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(fromUriStr);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                     }
                  broadcastDownloaded(fromUriStr,toPathStr);
                  if (wasJob)
                     {
                     --activeJobCount;
                     if (activeJobCount <= 0)
                        {
                        activeJobCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                        }
                     }
                  }
               // Runs whether or not the current map held the item: if the download was made for a
               // file that is no longer current, AudioCacheUpdater records it in that file's saved
               // state and reports back through the updater receiver.
               if (! isCurrent)
                  {
                  // Record the download in the cache state of the file it was made for.
                  final String toPathStr = intent.getStringExtra(EXTRA_TO_PATH);
                  if (filename != null && ! filename.isEmpty()
                      && fromUriStr != null && ! fromUriStr.isEmpty()
                      && toPathStr != null && ! toPathStr.isEmpty())
                     {
                     Intent serviceIntent =
                             new Intent(
                                        UPDATER_ACTION_SET_DOWNLOADED,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                     // All the downloader's extras, including the autoplay ones, are copied first,
                     // then the file name, key and path are set under the names AudioCacheUpdater
                     // reads.
                     if (intent != null)
                        serviceIntent.putExtras(intent);
                     serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,filename);
                     serviceIntent.putExtra(EXTRA_KEY,fromUriStr);
                     serviceIntent.putExtra(EXTRA_PATH,toPathStr);
                     ContextCompat.startForegroundService(AudioCacheService.this,serviceIntent);
                     }
                  }
               }
            }
         else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUriStr != null && fromUriStr.length() > 0
                && (isCurrent || cache.isItemPresent(fromUriStr)))
               {
               // Missing byte counts read as zero; the notification shows only the last path
               // segment, so "/data/cache/abc.mp3" becomes "abc.mp3", with a backslash separator
               // tried when there is no slash.
               long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
               long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
               String toPath = intent.getStringExtra(EXTRA_TO_PATH);
               String msg = "";
               if (toPath != null)
                  {
                  int nml = toPath.lastIndexOf('/');
                  if (nml < 0)
                     nml = toPath.lastIndexOf('\\');
                  if (nml >= 0)
                     toPath = toPath.substring(nml+1);
                  msg = toPath;
                  }
               Notification notification =
                      getNotificationBuilder()
                         .setContentText(msg)
                         .setProgress((int)totalBytes,(int)progressBytes,false)
                         .build();
               // Reuses the foreground notification id, so each progress update replaces the
               // notification that startForegroundNotification posted.
               notificationManager.notify(R.id.audio_download_notification,notification);
               }
            }
         else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUriStr != null && fromUriStr.length() > 0
                && (isCurrent || cache.isItemPresent(fromUriStr)))
               {
               // Every accepted cancellation sets CANCELLED, but a job is closed only when the
               // file is current or the URI is pending.
               cache.setStatus(fromUriStr,CacheItem.Status.CANCELLED);
               if (isCurrent|| isPendingDownload(fromUriStr))
                  {
                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(fromUriStr);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                     }
                  --activeJobCount;
                  if (activeJobCount <= 0)
                     {
                     activeJobCount = 0;
                     saveCacheIfChanged();
                     stopForeground(true);
                     }
                  }
               }
            }
         else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
            String fromUriStr = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUriStr != null && fromUriStr.length() > 0
                && (isCurrent || cache.isItemPresent(fromUriStr)))
               {
               cache.setStatus(fromUriStr,CacheItem.Status.ERROR);
               final String errorMsg =
                  intent.getStringExtra(EXTRA_ERROR_MSG);
               // A non-empty message goes out through broadcastDownloadError in EXTRA_FILE;
               // otherwise a generic ERROR with an empty EXTRA_FILE is sent.
               if (errorMsg != null && errorMsg.length() > 0)
                  broadcastDownloadError(errorMsg);
               else
                  broadcastError();
               if (isCurrent|| isPendingDownload(fromUriStr))
                  {
                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(fromUriStr);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                     }
                  --activeJobCount;
                  if (activeJobCount <= 0)
                     {
                     activeJobCount = 0;
                     saveCacheIfChanged();
                     stopForeground(true);
                     }
                  }
               }
            }
         }
      }


   /******************\
    * PUBLIC METHODS *
   \******************/

   @Override
   public IBinder onBind(Intent intent)
      { return new ServiceBinder<AudioCacheService>(this); }

   /**
    * Creates the low-importance notification channel, makes sure a cache map exists, and registers
    * the four receivers with the local broadcast manager, so only broadcasts sent inside this app
    * process reach them.
    */
   @Override
   public void onCreate()
      {
      super.onCreate();

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      notificationManager = (NotificationManager)
              getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
         NotificationChannel channel =
            new NotificationChannel(
               NOTIFICATION_CHANNEL_AUDIO_CACHE,
               getString(R.string.audio_manager_notification_channel),
               NotificationManager.IMPORTANCE_LOW);
         // The channel is hidden on the lock screen and shows no badge, lights or vibration.
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         notificationManager.createNotificationChannel(channel);
         }

      // Java runs field initializers in textual order and cacheStatusListener is declared after
      // cache, so the map built by the field initializer got no status listener; it is attached
      // here.
      if (cache == null || cache == AudioCacheMap.EMPTY)
         cache = new AudioCacheMap(CACHE_DATA_FULL_SIZE,cacheListener);
      cache.statusListener = cacheStatusListener;

      if (downloaderReceiver == null)
         {
         IntentFilter filter = new IntentFilter();
         filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADED);
         filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
         filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
         filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
         filter.addAction(DOWNLOADER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            localBroadcastManager.registerReceiver(downloaderReceiver,filter);
         }

      if (saverReceiver == null)
         {
         IntentFilter filter = new IntentFilter();
         filter.addAction(SAVER_BROADCAST_SAVED);
         filter.addAction(SAVER_BROADCAST_CANCELLED);
         filter.addAction(SAVER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
            {
            localBroadcastManager.registerReceiver(saverReceiver,filter);
            // Clearing the in-flight name as each receiver is registered means no stale name can
            // block the first save or load.
            savingFileName = "";
            }
         }

      if (loaderReceiver == null)
         {
         IntentFilter filter = new IntentFilter();
         filter.addAction(LOADER_BROADCAST_LOADED);
         filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
         filter.addAction(LOADER_BROADCAST_CANCELLED);
         filter.addAction(LOADER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
            {
            localBroadcastManager.registerReceiver(loaderReceiver,filter);
            loadingFileName = "";
            }
         }

      if (updaterReceiver == null)
         {
         IntentFilter filter = new IntentFilter();
         filter.addAction(UPDATER_BROADCAST_SAVED);
         filter.addAction(UPDATER_BROADCAST_CANCELLED);
         filter.addAction(UPDATER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null)
            localBroadcastManager.registerReceiver(updaterReceiver,filter);
         }
      }

   /**
    * Receivers are unregistered before the final save, so that save's outcome is never received by
    * this instance.
    */
   @Override
   public void onDestroy()
      {
      if (downloaderReceiver != null)
         {
         localBroadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
         }
      if (saverReceiver != null)
         {
         localBroadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFileName = "";
         }
      if (loaderReceiver != null)
         {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
         }
      if (updaterReceiver != null)
         {
         localBroadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
         }
      saveCacheIfChanged();
      if (cache != null)
         {
         // The map can stay in the static registry after the service is gone, so its listeners are
         // detached to stop it calling back into this destroyed instance.
         cache.statusListener = null;
         cache.deleteListener = null;
         }
      cache = null;

      super.onDestroy();
      }

   @Override
   public void onLowMemory()
      { super.onLowMemory(); }

   /**
    * START_NOT_STICKY means the system does not restart the service on its own after killing it;
    * work resumes only when a client starts or binds it again.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
      {
      String action = intent.getAction();

      if (action.equals(ACTION_START))
         ;

      else if (action.equals(ACTION_SAVE_CACHE))
         {
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // With no file name given, the current file is used; with neither, saveCache reaches
         // startSaver, which ignores an empty name.
         if (filename == null || filename.length() == 0)
            if (currentFileName != null && currentFileName.length() > 0)
               filename = currentFileName;
         // With EXTRA_ONLY_IF_CHANGED false the save always runs; with it true the save runs only
         // when lastChangeTime is later than lastSaveTime.
         if (! intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false) || hasUnsavedChanges())
            saveCache(filename);
         }

      else if (action.equals(ACTION_LOAD_CACHE))
         {
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // The default to the current file works as for saving, and startLoader ignores an empty
         // or already-loading name.
         if (filename == null || filename.length() == 0)
            if (currentFileName != null && currentFileName.length() > 0)
               filename = currentFileName;
         startLoader(filename);
         }

      else if (action.equals(ACTION_SET_ITEM))
         {
         // Nothing is done for this action.
         }

      else if (action.equals(ACTION_DOWNLOAD))
         {
         // A missing EXTRA_AUTOPLAY_INTENT comes through as null, which enqueueDownload accepts.
         enqueueDownload(
            intent.getStringExtra(EXTRA_FROM_URI),
            intent.getBooleanExtra(EXTRA_OVERWRITE,false),
            intent.getBooleanExtra(EXTRA_AUTOPLAY,false),
            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
         }

      else if (action.equals(ACTION_DELETE))
         {
         deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
         }

      return Service.START_NOT_STICKY;
      }

   @Override
   public void onTaskRemoved(Intent rootIntent)
      { super.onTaskRemoved(rootIntent); }

   @Override
   public boolean onUnbind(Intent intent)
      { return true; } // Connected clients will be able to rebind.


   /*********************************************\
    * AUDIOCACHEMANAGER INTERFACE IMPLEMENTATION *
   \*********************************************/

   @Override
   public final boolean downloadFile(@NonNull String uriString)
      { return enqueueDownload(uriString,false,false,null); }

   /**
    * Returns true if the URI is already pending, is already cached with its file present, or a
    * download was started. It returns false when there is no cache, the URI is empty, or the
    * network is unavailable. An item marked cached whose file has gone from disk falls through to
    * a fresh download.
    */
   @Override
   public final boolean enqueueDownload(
                     @NonNull String uriString,
                     boolean overwriteIfAlreadyExists,
                     boolean andPlayImmediately,
                     PendingIntent intentToPlay)
      {
      if (isPendingDownload(uriString)) return true;
      if (cache != null && uriString != null && uriString.length() > 0)
         {
         if (! overwriteIfAlreadyExists && cache.isItemCached(uriString))
            {
            final String pathStr = cache.getCachedFilePath(uriString);
            File file = new File(pathStr);
            if (file.exists())
               {
               cache.setStatus(uriString,CacheItem.Status.READY);
               broadcastAlreadyInCache(uriString,pathStr);
               return true;
               }
            }
         if (NetworkUtil.isAvailable())
            {
            // The target path is made and stored in the map before the intent is built, so
            // EXTRA_TO_PATH below reads the new path back from the map.
            cache.setStatus(uriString,CacheItem.Status.QUEUED);
            File cacheDir = new File(cache.getCacheDirectory());
            cacheDir.mkdirs();
            final String tempPathStr = cache.makeFilePath(uriString);
            cache.setFilePath(uriString,tempPathStr);
            Intent intent =
               new Intent(
                  this,
                  FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI,uriString);
            intent.putExtra(EXTRA_TO_PATH,cache.getCachedFilePath(uriString));
            intent.putExtra(EXTRA_ACCEPT_HEADER,ACCEPT_HEADER_VALUE);
            intent.putExtra(EXTRA_AUTOPLAY,andPlayImmediately);
            // Stamps the current file name so the downloader receiver can later tell whether the
            // result belongs to the file that is current by then.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
            if (intentToPlay != null)
               intent.putExtra(EXTRA_AUTOPLAY_INTENT,intentToPlay);
            // The downloader is always told not to overwrite, whatever overwriteIfAlreadyExists
            // was; that flag only decides whether an existing cached file is reused above.
            intent.putExtra(EXTRA_OVERWRITE,false);
            ArrayList<String> unacceptableMimeTypesList =
               new ArrayList<String>();
            // Responses of type text/html are listed as unacceptable to the downloader.
            unacceptableMimeTypesList.add("text/html");
            intent.putStringArrayListExtra(
               EXTRA_UNACCEPTABLE_MIME_TYPES,
               unacceptableMimeTypesList);
            // One job is counted and the service enters the foreground only for a download that
            // is started.
            startForegroundNotification(
               getNotificationBuilder()
                  .setContentText("")
                  .build());
            startService(intent);
            // Registered after the download service is started; a repeated request for the same
            // URI is answered true by the isPendingDownload check at the top of this method.
            addPendingDownload(uriString);
            return true;
            }
         }
      return false;
      }

   final boolean isPendingDownload(String item)
      {
      return pendingDownloads != null && item != null && pendingDownloads.contains(item);
      }

   @Override
   public final void setCurrentFile(@NonNull String filename)
      /* Makes the given file the current one. If another file was current,
         its cache state is registered and saved first; if no file was
         current, the present cache state is merged into the new one. If the
         supplied filename is that of the current file, this method does
         nothing.
       */
      {
      // An empty file name is ignored.
      if (filename.length() > 0)
         {
         if (cache != null)
            {
            if (filename.equals(currentFileName))
               return;
            else if (currentFileName != null && currentFileName.length() > 0)
               {
               // The old map stays registered under the old name, so switching back later reuses
               // it through switchCacheFile instead of reloading it.
               registerCacheMap(currentFileName,cache);
               saveCache(currentFileName);
               }
            else
               {
               // Passing true merges the present state into any registered map for the new file;
               // that path returns here, while the other paths reach switchCacheFile with false.
               switchCacheFile(filename,true);
               return;
               }
            }
         switchCacheFile(filename,false);
         }
      }

   /**
    * Acts only on QUEUED or DOWNLOADING items and changes no local state; the downloader's
    * CANCELLED broadcast later sets the status and closes the job in FileDownloaderReceiver.
    */
   @Override
   public final void cancelDownload(String uriString)
      {
      if (cache != null && uriString != null && uriString.length() > 0)
         {
         CacheItem.Status status = cache.getStatus(uriString);
         if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
            Intent intent = new Intent(
                  DOWNLOADER_ACTION_CANCEL,
                  null,
                  this.getApplicationContext(),
                  FileDownloader.class);
               // [Explicit intent, addressed to the FileDownloader service.]
            intent.putExtra(EXTRA_FROM_URI,uriString);
            intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFileName);
            this.startService(intent);
            }
         }
      }

   /**
    * Acts only when the item is cached. It returns true before the
    * asynchronous delete finishes, and the result arrives later as a DELETED or ERROR broadcast.
    * If the file is already gone, the item is reset at once and nothing is broadcast.
    */
   @Override
   public final boolean deleteCachedFile(final @NonNull String uriString)
      {
      if (cache != null && uriString != null && uriString.length() > 0
          && cache.isItemCached(uriString))
         {
         final String path = cache.getCachedFilePath(uriString);
         // Returns true for any cached item, even when the stored path is empty and nothing is
         // deleted.
         if (path != null && path.length() > 0)
            {
            File file = new File(path);
            if (file.exists())
               {
               FileDeleteTask task =
                  new FileDeleteTask(
                     new FileDeleteTask.DeleteResultListener()
                        {
                        @Override
                        public void onResult(boolean success)
                           {
                           // The callback runs when the asynchronous delete finishes and updates
                           // whatever map is in the cache field at that moment.
                           if (success)
                              {
                              cache.setCached(uriString,false);
                              cache.setStatus(uriString,CacheItem.Status.READY);
                              broadcastDeleted(uriString,path);
                              }
                           else
                              broadcastDeleteError(uriString,
                                 getString(R.string.unable_to_delete_file,path));
                           }
                        });
               task.execute(path);
               }
            else
               {
               cache.setCached(uriString,false);
               cache.setStatus(uriString,CacheItem.Status.READY);
               }
            }
         return true;
         }
      return false;
      }

   /**
    * These setters forward to the current map and do nothing after onDestroy has cleared it.
    */
   public final void setProgress(String uriString, int progress)
      {
      if (cache != null)
         cache.setProgress(uriString,progress);
      }

   public final void setProgress(String uriString, int progress, CacheItem.Status status)
      {
      if (cache != null)
         cache.setProgress(uriString,progress,status);
      }

   public final void setStatus(String uriString, CacheItem.Status status)
      {
      if (cache != null)
         cache.setStatus(uriString,status);
      }

   public final void setCached(String uriString, boolean cached)
      {
      if (cache != null)
         cache.setCached(uriString,cached);
      }

   /**
    * When there is no map, the getters below answer with an empty item, false, or an empty string,
    * and never with null.
    */
   @NonNull
   @Override
   public final CacheItem getCacheItem(String uriString)
      { return cache != null
         ? cache.getCacheItem(uriString)
         : CacheItem.empty(); }

   @Override
   public final boolean isItemPresent(String uriString)
      { return cache != null
         ? cache.isItemPresent(uriString)
         : false; }

   @Override
   public final boolean isItemCached(String uriString)
      { return cache != null
         ? cache.isItemCached(uriString)
         : false; }

   @Nullable
   @Override
   public final String getCachedFilePath(@NonNull String uriString)
      { return cache != null
         ? cache.getCachedFilePath(uriString)
         : ""; }

   @Nullable
   @Override
   public final String getTempFilePath(@NonNull String uriString)
      { return cache != null
         ? cache.getTempFilePath(uriString)
         : ""; }

   @Override
   public final String getCacheDirectory()
      { return cache != null
         ? cache.getCacheDirectory()
         : ""; }

   @Override
   public final void loadCacheIfNeeded(@NonNull String filename)
      /* Has the cache state saved under the given file loaded and merged
         into the current state, unless the file is the current one or has
         been marked as already merged or not found.
       */
      {
      // The current file is excluded because its state is already live, and isAlreadyLoaded also
      // checks the not-found mark that mergeAndDisposeLoadedCache sets after a merge.
      if (filename.length() > 0 && ! isAlreadyLoaded(filename)
          && ! filename.equals(currentFileName))
         {
         Intent intent = new Intent(this,AudioCacheLoader.class);
         intent.putExtra(EXTRA_FILENAME,filename);
         // This flag routes the result to mergeAndDisposeLoadedCache in the loader receiver
         // instead of replacing the current state.
         intent.putExtra(EXTRA_MERGE_AND_DELETE,true);
         this.startService(intent);
         }
      }

   /*******************\
    * PRIVATE METHODS *
   \*******************/

   private void broadcastSaved(String filename)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_SAVED);
      // Every outgoing broadcast adds CATEGORY_DEFAULT and goes through the local broadcast
      // manager, so it reaches only receivers registered with it in this process.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME,filename);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastLoaded(String filename)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME,filename);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastError()
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILE,"");
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastDownloaded(String fromUriStr, String pathStr)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI,fromUriStr);
      intent.putExtra(EXTRA_TO_PATH,pathStr);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastDownloading(String fromUriStr, String pathStr)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI,fromUriStr);
      intent.putExtra(EXTRA_TO_PATH,pathStr);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastDeleteError(String fromUriStr, String errorMsg)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_ERROR_MSG,errorMsg);
      intent.putExtra(EXTRA_FILE,fromUriStr);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastDeleted(String fromUriStr, String errorMsg)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI,fromUriStr);
      // Whatever the caller passes second goes out in EXTRA_TO_PATH: deleteCachedFile passes the
      // deleted file's path, and cacheListener passes its errorMsg argument.
      intent.putExtra(EXTRA_TO_PATH,errorMsg);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastDownloadError(String errorMsg)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILE,errorMsg);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastCancelled(String filename)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME,filename);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastAlreadyInCache(String fromUriStr, String pathStr)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI,fromUriStr);
      intent.putExtra(EXTRA_TO_PATH,pathStr);
      localBroadcastManager.sendBroadcast(intent);
      }

   private void broadcastStatusChange(
      String uriString, CacheItem.Status status)
      {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The enum name is sent as a string, so receivers can turn it back into the status with
      // valueOf.
      intent.putExtra(EXTRA_STATUS,status.name());
      intent.putExtra(EXTRA_FILE,uriString);
      localBroadcastManager.sendBroadcast(intent);
      }

   /**
    * Every call adds one to activeJobCount, so each must be matched by exactly one completion,
    * cancellation or error that lowers it.
    */
   private void startForegroundNotification(Notification notification)
      {
      ++activeJobCount;
      this.startForeground(R.id.audio_download_notification,notification);
      }

   private NotificationCompat.Builder getNotificationBuilder()
      {
      // The builder is made once and shared, so text and progress set for one download remain
      // until overwritten; enqueueDownload clears the text but not the progress.
      if (notificationBuilder == null)
         {
         notificationBuilder =
            new NotificationCompat.Builder(getApplicationContext(),
                  NOTIFICATION_CHANNEL_AUDIO_CACHE)
               .setContentTitle(getString(R.string.status_downloading))
               .setCategory(NotificationCompat.CATEGORY_SERVICE)
               .setSmallIcon(android.R.drawable.stat_sys_download)
               .setTicker("")
               .setOnlyAlertOnce(true)
               .setOngoing(true)
               .setShowWhen(false);
         }
      return notificationBuilder;
      }

   private void saveCache(String filename)
      { startSaver(filename,cache); }

   /**
    * Saves under currentFileName; when no file is current the empty name makes startSaver do
    * nothing.
    */
   private void saveCacheIfChanged()
      { if (hasUnsavedChanges()) saveCache(currentFileName); }

   private void startSaver(String filename, AudioCacheMap cache)
      {
      // A second save of the file already being saved is dropped, not queued; a save of a
      // different file replaces savingFileName, so only the newest save's outcome is acted on.
      if (filename != null && filename.length() > 0 && cache != null
          && ! filename.equals(savingFileName))
         {
         Intent intent = new Intent(this,AudioCacheSaver.class);
         // The intent carries only the file name, so the map to save is left in the static
         // registry under that name first.
         registerCacheMap(filename,cache);
         intent.putExtra(EXTRA_FILENAME,filename);
         savingFileName = filename;
         ContextCompat.startForegroundService(this,intent);
         }
      }

   private void startLoader(String filename)
      {
      if (filename != null && filename.length() > 0
          && ! filename.equals(loadingFileName))
         {
         Intent intent = new Intent(this,AudioCacheLoader.class);
         intent.putExtra(EXTRA_FILENAME,filename);
         loadingFileName = filename;
         startService(intent);
         // Starting the load satisfies any deferred request for the same file, so that request is
         // cleared.
         if (filename.equals(pendingLoadFileName))
            pendingLoadFileName = "";
         }
      }

   /**
    * A null map removes the entry for the name, and an empty name is ignored.
    */
   public static void registerCacheMap(String filename, AudioCacheMap cache)
      {
      if (filename == null || filename.length() == 0)
         return;
      if (cacheMaps == null)
         cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
      if (cacheMaps == null)
         return;
      if (cache != null)
         cacheMaps.put(filename,cache);
      else
         cacheMaps.remove(filename);
      }

   @Nullable
   public static AudioCacheMap getCacheMap(String filename)
      /* Returns a cache map for the given identified cache state if
         the given cache state is identified and a known cache state,
         otherwise this method returns null.
       */
      {
      if (filename == null || filename.length() == 0 || cacheMaps == null)
         return null;
      return cacheMaps.get(filename);
      }

   private void switchCacheFile(String filename, boolean deleteLoadedCache)
      /* Makes the cache state of the given file current. If a state for
         the file is already known, it is used, and if deleteLoadedCache is
         set the present state is first merged into it. Otherwise a new empty
         cache state is made current and the file's saved state is loaded.
       */
      {
      AudioCacheMap cacheFromMap = getCacheMap(filename);
      if (cacheFromMap == null)
         {
         // With no registered state, a fresh empty map becomes current at once and its saved state
         // loads in the background; startLoader skips this if the same file is already loading.
         cache = new AudioCacheMap(CACHE_DATA_FULL_SIZE,cacheListener);
         cache.statusListener = cacheStatusListener;
         registerCacheMap(filename,cache);
         startLoader(filename);
         }
      else
         {
         // A map from the registry may have been made elsewhere or detached in onDestroy, so both
         // listeners are attached again before it becomes current.
         cacheFromMap.deleteListener = cacheListener;
         cacheFromMap.statusListener = cacheStatusListener;
         if (deleteLoadedCache)
            {
            // The identity check keeps a map from being merged into itself when it is already the
            // current one.
            if (cache != null && cacheFromMap != cache)
               cacheFromMap.mergeFrom(cache);
            }
         cache = cacheFromMap;
         }
      currentFileName = filename;
      }

   private boolean mergeAndDisposeLoadedCache(String filename)
      /* Merges the present cache state into the state loaded from the given
         file, makes that state the current one, deletes the loaded file and
         marks it as not to be loaded again. Returns true if a loaded state
         for the file was found.
       */
      {
      if (filename != null && filename.length() > 0
          && ! filename.equals(currentFileName))
         {
         AudioCacheMap loadedCache =
            AudioCacheService.getCacheMap(filename);
         if (loadedCache != null)
            {
            if (loadedCache != null)
               {
               loadedCache.deleteListener = cacheListener;
               loadedCache.statusListener = cacheStatusListener;
               if (loadedCache != cache && cache != null)
                  loadedCache.mergeFrom(cache);
               cache = loadedCache;
               // The merged map is registered under the current file name so the registry follows
               // the state that now holds both; with no current file, registerCacheMap ignores the
               // empty name.
               AudioCacheService.registerCacheMap(currentFileName,cache);
               }
            // The name is resolved in the app's private files directory, and the delete result is
            // ignored.
            File loadedFile = getFileStreamPath(filename);
            final String pathStr = loadedFile.getAbsolutePath();
            if (loadedFile.exists())
               {
               FileDeleteTask task =
                  new FileDeleteTask(
                     new FileDeleteTask.DeleteResultListener()
                        {
                        @Override
                        public void onResult(boolean success)
                           { }
                        });
               task.execute(pathStr);
               }
            // Remember that this can not be loaded again:
            markNotFound(filename);
            // Remove from static stored loaded cache
            AudioCacheService.registerCacheMap(filename,null);
            return true;
            }
         }
      return false;
      }

   /**
    * The write goes through apply, so it finishes in the background; an empty or null name is
    * ignored.
    */
   private void markNotFound(final String filename)
      {
      if (filename != null && filename.length() > 0)
         {
         SharedPreferences prefs =
            getSharedPreferences(PREF_SECTION,Context.MODE_PRIVATE);
         if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
               {
               editor.putBoolean(PREF_PREFIX_NOTFOUND + filename,true);
               editor.apply();
               }
            }
         }
      }

   /**
    * The current file counts as loaded; any other file counts as loaded only when its not-found
    * flag is set, defaulting to false.
    */
   private boolean isAlreadyLoaded(final String filename)
      {
      if (filename != null && filename.length() > 0 && filename.equals(currentFileName))
         return true;
      else if (filename != null && filename.length() > 0)
         {
         SharedPreferences prefs =
            getSharedPreferences(PREF_SECTION,Context.MODE_PRIVATE);
         if (prefs != null)
            return prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename,false);
         }
      return false;
      }

   /**
    * Both times start at zero, so a fresh instance has no unsaved changes; a change at 1000 ms
    * after a save at 900 ms gives true, and equal times give false.
    */
   private boolean hasUnsavedChanges()
      { return lastChangeTime > lastSaveTime; }

   private void addPendingDownload(String item)
      {
      // The set is created lazily; adding a URI already in it changes nothing.
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<String>();
      pendingDownloads.add(item);
      }

   /**
    * Declared after the cache field, so it was still null when that field was initialized, which
    * is why onCreate and switchCacheFile attach it explicitly.
    */
   private AudioCacheManager.StatusListener cacheStatusListener =
      new AudioCacheManager.StatusListener()
         {
         @Override
         public void onStatusChanged(String uriString, CacheItem.Status status)
            {
            // Every status change counts as an unsaved change, so the next saveCacheIfChanged
            // writes the current state.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uriString,status);
            if (listener != null)
               listener.onStatusChanged(uriString,status);
            }
         };

   }
