/*
 * Keeps a registry of downloaded audio files, keyed by source URI, in an AudioCacheMap, and starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services to fetch files
 * and to read and write that map. Those services answer with local broadcasts, which four inner
 * receivers registered in onCreate turn into item state changes, a pending-download set and a
 * count of active downloads. When the count drops to zero, the map is saved if it changed and the
 * foreground notification is removed. A static registry of maps keyed by cache file name is how
 * maps pass between this service and the helpers. Each item state change is rebroadcast locally
 * and passed to an optional listener.
 */
package com.calvaro.XXXTentacion;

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
 * Runs as a started and bound service; all its state is touched from broadcast callbacks and
 * onStartCommand, which the platform delivers on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * Static registry shared with the helper services, keyed by cache file name; created lazily by
	 * the first putCacheMap, so reads before that see null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Assigned in onCreate; every outgoing broadcast goes through it, so only receivers in this
	 * process see them.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	private NotificationManager notificationManager;
	
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Name of the cache file whose load is in flight, or empty when idle; startLoader uses it to
	 * skip duplicate loads, and loader results for any other name are ignored.
	 */
	private String loadingFileName;
	
	/**
	 * Name of the cache file whose save is in flight, or empty when idle; startSaver skips a
	 * second save of the same name, and saver results for any other name are ignored.
	 */
	private String savingFileName;
	
	/**
	 * Raised by one on each startForegroundNotification and lowered when a tracked download ends;
	 * it is clamped at zero, and reaching zero triggers the save and stopForeground.
	 */
	private int activeDownloadCount;
	
	/**
	 * Compared with lastUpdateTime by hasUnsavedChanges; it is set only when the saver reports
	 * SAVED for the file this service asked it to save.
	 */
	private long lastSaveTime;
	
	/**
	 * Stamped by the status listener and by loader merges; a value newer than lastSaveTime means
	 * the map has changes that are not yet saved.
	 */
	private long lastUpdateTime;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * URIs with a download in flight; it is set back to null whenever its last entry is removed,
	 * so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * The map currently in use; loadCacheFor and mergeFromAndDeleteCache replace it, and onDestroy
	 * sets it to null, which the public accessors guard against.
	 */
	AudioCacheMap cacheMap;
	
	private AudioCacheManager.StatusListener listener;
	
	/**
	 * Name of the cache file that the current map belongs to; downloadItem stamps it on each
	 * download so that later broadcasts can be matched to this map.
	 */
	String currentFileName;
	
	/**
	 * A file name whose load is to start once the running save ends; it is cleared when
	 * startLoader picks it up.
	 */
	private String queuedFileName;
	
	/**
	 * Fixed capacity passed to every AudioCacheMap this service creates.
	 */
	static int getCacheCapacity()
	{
		return 1024;
	}
	
	/**
	 * Empty names are ignored; a null value removes the entry instead, because ConcurrentHashMap
	 * does not accept null values.
	 */
	public static void putCacheMap(final String fileName, final AudioCacheMap value)
	{
		if((fileName == null) || (fileName.length() < 1))
		{
			return;
		}
		
		if(cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}
		
		if(value != null)
		{
			cacheMaps.put(fileName, value);
		}
		else
		{
			cacheMaps.remove(fileName);
		}
	}
	
	/**
	 * Returns null for an empty name, for a name never registered, or before any map has been
	 * registered at all.
	 */
	public static AudioCacheMap getCacheMap(final String fileName)
	{
		if((fileName == null) || (fileName.length() < 1))
		{
			return null;
		}
		
		if(cacheMaps == null)
		{
			return null;
		}
		
		return cacheMaps.get(fileName);
	}
	
	/**
	 * Sets a boolean flag under the key "notfound_" plus the file name in the private
	 * "AudioCacheService" preferences; for example "b.cache" becomes "notfound_b.cache". apply()
	 * writes the change asynchronously.
	 */
	private static void markNotFound(final Context context, final String fileName)
	{
		if((fileName == null) || (fileName.length() < 1))
		{
			return;
		}
		
		final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
		
		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null)
			{
				editor.putBoolean("notfound_".concat(fileName), true);
				
				editor.apply();
			}
		}
	}
	
	/**
	 * Turns delete results reported by a map into a DELETED broadcast or into an ERROR broadcast
	 * with a localized message. This initializer runs at construction, before onCreate, so
	 * cacheMap is never null before onCreate runs.
	 */
	private final AudioCacheMap.DeleteListener mapDeleteListener;
	{
		mapDeleteListener = new AudioCacheMap.DeleteListener()
		{
			@Override
			public final void onFileDeleted(final String sourceUri, final String filePath, final boolean success)
			{
				if(success)
				{
					broadcastDeleted(sourceUri, filePath);
				}
				else
				{
					broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, filePath));
				}
			}
		};
		// Created with the delete listener only; onCreate attaches the status listener once the
		// broadcast manager exists.
		cacheMap = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);
		currentFileName = "";
		queuedFileName = "";
	}
	
	/**
	 * Each item state change stamps lastUpdateTime, which marks the map as unsaved, then sends
	 * STATUS_CHANGE with the state name and key, then calls the external listener. It relies on
	 * localBroadcastManager, which onCreate assigns.
	 */
	private final AudioCacheManager.StatusListener statusListener;
	{
		statusListener = new AudioCacheManager.StatusListener()
		{
			@Override
			public final void onStatusChanged(final String key, final CacheItem.State state)
			{
				lastUpdateTime = System.currentTimeMillis();
				
				final Intent intent = new Intent();
				intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.calvaro.XXXTentacion.extra.STATUS", state.name());
				intent.putExtra("com.calvaro.XXXTentacion.extra.FILE", key);
				localBroadcastManager.sendBroadcast(intent);
				
				if(listener != null)
				{
					listener.onStatusChanged(key, state);
				}
			}
		};
	}
	
	/**
	 * Both times start at zero, so a fresh service reports no changes. With an update at 5000 and
	 * a save at 4000, it returns true until the next SAVED stamps a later time.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastUpdateTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused, so every progress update rewrites the same notification;
	 * setOnlyAlertOnce keeps those updates from alerting again. The "audio_cache" channel it names
	 * is created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache").setContentTitle(
					getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(
					android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Handles FileDownloader results. An event is acted on only when the download was tagged with
	 * the current cache file name or its URI is already in the current map; a DOWNLOADED event for
	 * another file is also forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			final String audioCacheFileName = intent.getStringExtra(
					"com.calvaro.XXXTentacion.extra.AUDIO_CACHE_FILENAME");
			
			// A download tagged with an older cache file name no longer belongs to the current
			// map, even if it is still running.
			final boolean isCurrentCacheFile = (audioCacheFileName != null) && audioCacheFileName.equals(
					AudioCacheService.this.currentFileName);
			
			if("com.calvaro.XXXTentacion.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FROM_URI");
				
				if((fromUri == null) || (fromUri.length() < 1))
				{
					return;
				}
				
				if(!isCurrentCacheFile && !AudioCacheService.this.cacheMap.hasItem(fromUri))
				{
					return;
				}
				
				final String toPath = intent.getStringExtra("com.calvaro.XXXTentacion.extra.TO_PATH");
				
				// The URI may already be pending from downloadItem; the set ignores the duplicate.
				AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
				
				AudioCacheService.this.addPendingDownload(fromUri);
				
				AudioCacheService.this.broadcastDownloading(fromUri, toPath);
			}
			
			if("com.calvaro.XXXTentacion.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FROM_URI");
				
				if((fromUri != null) && (fromUri.length() > 0))
				{
					if(isCurrentCacheFile || AudioCacheService.this.cacheMap.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra(
								"com.calvaro.XXXTentacion.extra.TO_PATH");
						
						// Pinned before the state change, so STATUS_CHANGE listeners see an item
						// that is already pinned.
						AudioCacheService.this.cacheMap.setPinned(fromUri, true);
						
						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
						
						final boolean autoplay = intent.getBooleanExtra(
								"com.calvaro.XXXTentacion.extra.AUTOPLAY", false);
						// Playback is started through the caller's PendingIntent; a cancelled
						// intent is ignored so that the bookkeeping below still runs.
						if(autoplay)
						{
							final PendingIntent play = intent.getParcelableExtra(
									"com.calvaro.XXXTentacion.extra.AUTOPLAY_INTENT");
							if(play != null)
							{
								try
								{
									play.send();
								}
								catch(PendingIntent.CanceledException ignored)
								{
								}
							}
						}
						
						// Read before the URI leaves the pending set; afterwards isPendingDownload
						// would always be false and the count would never drop.
						final boolean wasActive = isCurrentCacheFile || AudioCacheService.this.isPendingDownload(
								fromUri);
						
						if(AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							
							if(AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						
						// Only downloads this service tracked lower the count, so a finished
						// download that was never pending does not end another download's
						// foreground state.
						if(wasActive)
						{
							AudioCacheService.this.activeDownloadCount--;
							
							if(AudioCacheService.this.activeDownloadCount <= 0)
							{
								AudioCacheService.this.activeDownloadCount = 0;
								
								AudioCacheService.this.saveCurrentIfChanged();
								
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					
					// a download for another cache file is stored into that file by the updater
					if(!isCurrentCacheFile)
					{
						final String toPath = intent.getStringExtra(
								"com.calvaro.XXXTentacion.extra.TO_PATH");
						
						// This branch runs whenever the tag names another file, even if the URI
						// was also handled above for the current map. All three values must be
						// non-empty before the updater is started with the downloader's extras
						// plus KEY and PATH.
						if((audioCacheFileName != null) && !audioCacheFileName.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty())
						{
							final Intent updaterIntent = new Intent(
									"com.calvaro.XXXTentacion.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							
							updaterIntent.putExtras(intent.getExtras());
							
							updaterIntent.putExtra(
									"com.calvaro.XXXTentacion.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							
							updaterIntent.putExtra("com.calvaro.XXXTentacion.extra.KEY",
									fromUri);
							
							updaterIntent.putExtra("com.calvaro.XXXTentacion.extra.PATH",
									toPath);
							
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			
			if("com.calvaro.XXXTentacion.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FROM_URI");
				
				if((fromUri == null) || (fromUri.length() < 1))
				{
					return;
				}
				
				if(!isCurrentCacheFile && !AudioCacheService.this.cacheMap.hasItem(fromUri))
				{
					return;
				}
				
				// The byte counts are read as longs and narrowed to int for the notification's
				// progress bar.
				final long progress_bytes = intent.getLongExtra(
						"com.calvaro.XXXTentacion.extra.PROGRESS_BYTES", 0);
				final long total_bytes = intent.getLongExtra(
						"com.calvaro.XXXTentacion.extra.TOTAL_BYTES", 0);
				
				String text = intent.getStringExtra("com.calvaro.XXXTentacion.extra.TO_PATH");
				
				if(text == null)
				{
					text = "";
				}
				
				// Keeps only the last path segment: "/data/cache/song.mp3" shows as "song.mp3". A
				// backslash is looked for only when there is no slash, so "C:\x\y.mp3" shows as
				// "y.mp3".
				if(!text.isEmpty())
				{
					int lastPos = text.lastIndexOf('/');
					
					if(lastPos < 0)
					{
						lastPos = text.lastIndexOf('\\');
					}
					
					if(lastPos >= 0)
					{
						text = text.substring(lastPos + 1);
					}
				}
				
				final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(
						text).setProgress((int) total_bytes, (int) progress_bytes, false).build();
				
				// Uses the same id as startForeground, so this replaces the foreground
				// notification instead of adding another one.
				AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
			}
			
			// Same bookkeeping as a finished download, but with no DOWNLOADED broadcast and no
			// pinning.
			if("com.calvaro.XXXTentacion.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FROM_URI");
				
				if((fromUri == null) || (fromUri.length() < 1))
				{
					return;
				}
				
				if(!isCurrentCacheFile && !AudioCacheService.this.cacheMap.hasItem(fromUri))
				{
					return;
				}
				
				AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
				
				final boolean wasActive = isCurrentCacheFile || AudioCacheService.this.isPendingDownload(fromUri);
				
				if(AudioCacheService.this.pendingDownloads != null)
				{
					AudioCacheService.this.pendingDownloads.remove(fromUri);
					
					if(AudioCacheService.this.pendingDownloads.isEmpty())
					{
						AudioCacheService.this.pendingDownloads = null;
					}
				}
				
				if(wasActive)
				{
					AudioCacheService.this.activeDownloadCount--;
					
					if(AudioCacheService.this.activeDownloadCount <= 0)
					{
						AudioCacheService.this.activeDownloadCount = 0;
						
						AudioCacheService.this.saveCurrentIfChanged();
						
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
			
			// Sends the downloader's message when it gives one, and the generic error broadcast
			// otherwise; the pending and count bookkeeping is the same as for a cancel.
			if("com.calvaro.XXXTentacion.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FROM_URI");
				
				if((fromUri == null) || (fromUri.length() < 1))
				{
					return;
				}
				
				if(!isCurrentCacheFile && !AudioCacheService.this.cacheMap.hasItem(fromUri))
				{
					return;
				}
				
				AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.ERROR);
				
				final String errorMessage = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.ERROR_MESSAGE");
				
				if((errorMessage != null) && (errorMessage.length() > 0))
				{
					AudioCacheService.this.broadcastDownloadError(fromUri, errorMessage);
				}
				else
				{
					AudioCacheService.this.broadcastError();
				}
				
				final boolean wasActive = isCurrentCacheFile || AudioCacheService.this.isPendingDownload(fromUri);
				
				if(AudioCacheService.this.pendingDownloads != null)
				{
					AudioCacheService.this.pendingDownloads.remove(fromUri);
					
					if(AudioCacheService.this.pendingDownloads.isEmpty())
					{
						AudioCacheService.this.pendingDownloads = null;
					}
				}
				
				if(wasActive)
				{
					AudioCacheService.this.activeDownloadCount--;
					
					if(AudioCacheService.this.activeDownloadCount <= 0)
					{
						AudioCacheService.this.activeDownloadCount = 0;
						
						AudioCacheService.this.saveCurrentIfChanged();
						
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results only for the file named in savingFileName. Each outcome
	 * clears savingFileName and then starts any queued load; only SAVED stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				if((fileName != null) && fileName.equals(AudioCacheService.this.savingFileName))
				{
					// After this stamp hasUnsavedChanges is false until the next status change.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					
					AudioCacheService.this.broadcastSaved(fileName);
					
					AudioCacheService.this.savingFileName = "";
					
					if((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
					{
						// startLoader already clears queuedFileName when the name matches; the
						// assignment below clears it in any case.
						AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
						
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
			
			if("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				if((fileName != null) && fileName.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					
					AudioCacheService.this.savingFileName = "";
					
					if((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
						
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
			
			if("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				if((fileName != null) && fileName.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.broadcastError();
					
					AudioCacheService.this.savingFileName = "";
					
					if((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
						
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, a loaded file is
	 * merged into the current map. Otherwise a load becomes current only if its name still matches
	 * loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				if((fileName != null) && (fileName.length() > 0))
				{
					if(intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.MERGE_AND_DELETE",
							false))
					{
						// The map is stamped and LOADED is sent only when a registry map for that
						// name existed and was merged.
						if(AudioCacheService.this.mergeFromAndDeleteCache(fileName))
						{
							AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
							
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(AudioCacheService.this.loadingFileName))
					{
						// If the registry holds no map for this name, loadCacheFor installs an
						// empty map; its startLoader call returns at once, because loadingFileName
						// still equals fileName until it is cleared below.
						AudioCacheService.this.loadCacheFor(fileName, true);
						
						if(fileName.equals(AudioCacheService.this.queuedFileName))
						{
							AudioCacheService.this.queuedFileName = "";
						}
						
						AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
						
						AudioCacheService.this.broadcastLoaded(fileName);
						
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			
			if("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				if((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					
					AudioCacheService.this.loadingFileName = "";
				}
			}
			
			if("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				// In merge mode a missing file is only flagged in preferences; no error broadcast
				// is sent.
				if(intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName))
					{
						AudioCacheService.this.broadcastError();
						
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			
			if("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra(
						"com.calvaro.XXXTentacion.extra.FILENAME");
				
				// Errors during merge mode are dropped without any broadcast.
				if(!intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.MERGE_AND_DELETE", false))
				{
					if((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName))
					{
						AudioCacheService.this.broadcastError();
						
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads stored into another cache file. They lower
	 * the active count only when the key is still pending; SAVED always sends DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.calvaro.XXXTentacion.extra.KEY");
				
				if((key != null) && (key.length() > 0))
				{
					final String path = intent.getStringExtra("com.calvaro.XXXTentacion.extra.PATH");
					
					final boolean autoplay = intent.getBooleanExtra(
							"com.calvaro.XXXTentacion.extra.AUTOPLAY", false);
					if(autoplay)
					{
						final PendingIntent play = intent.getParcelableExtra(
								"com.calvaro.XXXTentacion.extra.AUTOPLAY_INTENT");
						if(play != null)
						{
							try
							{
								play.send();
							}
							catch(PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					
					// A key that is no longer pending still gets its DOWNLOADED broadcast in the
					// else branch, but the count is left unchanged.
					final boolean wasActive = AudioCacheService.this.isPendingDownload(key);
					
					if(wasActive)
					{
						if(AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							
							if(AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						
						AudioCacheService.this.broadcastDownloaded(key, path);
						
						AudioCacheService.this.activeDownloadCount--;
						
						if(AudioCacheService.this.activeDownloadCount <= 0)
						{
							AudioCacheService.this.activeDownloadCount = 0;
							
							AudioCacheService.this.saveCurrentIfChanged();
							
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			
			// Cancel and error results change only the bookkeeping; nothing is broadcast for them.
			if("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.calvaro.XXXTentacion.extra.KEY");
				
				if((key != null) && (key.length() > 0) && AudioCacheService.this.isPendingDownload(key))
				{
					if(AudioCacheService.this.pendingDownloads != null)
					{
						AudioCacheService.this.pendingDownloads.remove(key);
						
						if(AudioCacheService.this.pendingDownloads.isEmpty())
						{
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					
					AudioCacheService.this.activeDownloadCount--;
					
					if(AudioCacheService.this.activeDownloadCount <= 0)
					{
						AudioCacheService.this.activeDownloadCount = 0;
						
						AudioCacheService.this.saveCurrentIfChanged();
						
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
			
			if("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.calvaro.XXXTentacion.extra.KEY");
				
				if((key != null) && (key.length() > 0) && AudioCacheService.this.isPendingDownload(key))
				{
					if(AudioCacheService.this.pendingDownloads != null)
					{
						AudioCacheService.this.pendingDownloads.remove(key);
						
						if(AudioCacheService.this.pendingDownloads.isEmpty())
						{
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					
					AudioCacheService.this.activeDownloadCount--;
					
					if(AudioCacheService.this.activeDownloadCount <= 0)
					{
						AudioCacheService.this.activeDownloadCount = 0;
						
						AudioCacheService.this.saveCurrentIfChanged();
						
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}
	
	// takes over the loaded cache of another file, then deletes that file
	private boolean mergeFromAndDeleteCache(final String fileName)
	{
		// Merging the current file into itself is refused, as is an empty name.
		if((fileName == null) || (fileName.length() < 1))
		{
			return false;
		}
		
		if(fileName.equals(this.currentFileName))
		{
			return false;
		}
		
		final AudioCacheMap otherCacheMap = getCacheMap(fileName);
		if(otherCacheMap != null)
		{
			// The other map is rewired to this service's listeners before it becomes current, so
			// its later state changes and deletes are broadcast from here.
			otherCacheMap.deleteListener = mapDeleteListener;
			
			otherCacheMap.statusListener = statusListener;
			
			if((otherCacheMap != cacheMap) && (cacheMap != null))
			{
				// The entries of the current map are merged into the adopted map, which then
				// replaces it.
				otherCacheMap.mergeFrom(cacheMap);
			}
			
			cacheMap = otherCacheMap;
			
			// Registered under the current name, so getCacheMap(currentFileName) and the next save
			// use the merged map.
			putCacheMap(currentFileName, cacheMap);
			
			// getFileStreamPath resolves the name inside the app's private files directory.
			final File file = getFileStreamPath(fileName);
			final String filePath = file.getAbsolutePath();
			
			if(file.exists())
			{
				// The delete runs asynchronously and its result is ignored; the registry entry is
				// dropped and the name flagged regardless.
				final FileDeleteTask deleteTask = new FileDeleteTask(
						new FileDeleteTask.DeleteCallback()
				{
					@Override
					public final void onDeleteFinished(final boolean success)
					{
					}
				});
				deleteTask.execute(filePath);
			}
			
			markNotFound(this, fileName);
			
			putCacheMap(fileName, null);
		}
		else
		{
			// Returns false when the loader left no map in the registry for this name, leaving
			// everything unchanged.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Makes fileName the current cache. With no registered map, a fresh empty one is registered
	 * and a load is started. Otherwise the registered map is adopted and rewired, and the old
	 * current map is merged into it when merge is set. currentFileName changes in both cases.
	 */
	final void loadCacheFor(final String fileName, final boolean merge)
	{
		AudioCacheMap otherCacheMap = getCacheMap(fileName);
		
		if(otherCacheMap == null)
		{
			cacheMap = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);
			
			cacheMap.statusListener = statusListener;
			
			putCacheMap(fileName, cacheMap);
			
			startLoader(fileName);
		}
		else
		{
			otherCacheMap.deleteListener = mapDeleteListener;
			
			otherCacheMap.statusListener = statusListener;
			
			if(merge && (cacheMap != null) && (otherCacheMap != cacheMap))
			{
				otherCacheMap.mergeFrom(cacheMap);
			}
			
			cacheMap = otherCacheMap;
		}
		
		currentFileName = fileName;
	}
	
	final void startLoader(final String fileName)
	{
		if((fileName == null) || (fileName.length() < 1))
		{
			return;
		}
		
		// A load already running for this name is not restarted, so repeated LOAD_CACHE requests
		// start one loader.
		if(fileName.equals(loadingFileName))
		{
			return;
		}
		
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
		
		// Set before startService so that the loader's result broadcasts match this name.
		this.loadingFileName = fileName;
		
		startService(intent);
		
		if(fileName.equals(queuedFileName))
		{
			queuedFileName = "";
		}
	}
	
	/**
	 * A null URI or a null set both count as not pending.
	 */
	final boolean isPendingDownload(final String fromUri)
	{
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}
	
	/**
	 * Each call adds one to the active count; all downloads share one notification id, so only one
	 * foreground notification is shown.
	 */
	private void startForegroundNotification(final Notification notification)
	{
		activeDownloadCount++;
		
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private void addPendingDownload(final String fromUri)
	{
		if(pendingDownloads == null)
		{
			// Created on demand, because the set is set back to null whenever it empties.
			pendingDownloads = new ArraySet<>();
		}
		
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Tells local listeners that a cache file has been loaded or merged and is now current.
	 */
	final void broadcastLoaded(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent for both loader and saver cancellations; the file name tells them apart only by value.
	 */
	final void broadcastCancelled(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvaro.XXXTentacion.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvaro.XXXTentacion.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent by downloadItem instead of a download when the cached file already exists on disk.
	 */
	private void broadcastAlreadyInCache(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvaro.XXXTentacion.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(final String sourceUri, final String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FROM_URI", sourceUri);
		intent.putExtra("com.calvaro.XXXTentacion.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Generic failure with no ERROR_MESSAGE extra, unlike broadcastErrorMessage and
	 * broadcastDownloadError.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(final String fromUri, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveCurrentIfChanged()
	{
		// Saves under currentFileName only; startSaver then skips an empty name or a save of that
		// name already running.
		if(hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}
	
	private void startSaver(final String fileName, final AudioCacheMap cacheMap)
	{
		// Nothing happens for an empty name, a null map, or a name already being saved.
		if((fileName != null) && (fileName.length() > 0))
		{
			if(cacheMap != null)
			{
				if(!fileName.equals(savingFileName))
				{
					final Intent intent = new Intent(this, AudioCacheSaver.class);
					
					// The saver intent carries only the file name, so the map is put in the static
					// registry where getCacheMap can find it under that name.
					AudioCacheService.putCacheMap(fileName, cacheMap);
					
					intent.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
					
					// Set before the service starts, so that the saver's result broadcasts are
					// matched to this request.
					this.savingFileName = fileName;
					
					// On newer platform versions a service started this way must call
					// startForeground soon after it starts.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	
	private void broadcastDownloadError(final String fromUri, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvaro.XXXTentacion.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvaro.XXXTentacion.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.calvaro.XXXTentacion.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public final void setStatusListener(final AudioCacheManager.StatusListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final boolean requestDownload(String fromUri)
	{
		// Plain request with no overwrite, no autoplay and no PendingIntent.
		return downloadItem(fromUri, false, false, null);
	}
	
	@Override
	public final boolean downloadItem(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent play)
	{
		// An already pending URI returns true without starting a second download; this check comes
		// before the null map check.
		if(isPendingDownload(fromUri))
		{
			return true;
		}
		
		if(cacheMap == null)
		{
			return false;
		}
		
		if((fromUri == null) || (fromUri.length() < 1))
		{
			return false;
		}
		
		// A cached entry whose file still exists is only marked READY and announced; if the file
		// is gone, the code falls through and downloads it again.
		if(!overwrite && cacheMap.isCached(fromUri))
		{
			final String toPath = cacheMap.getFilePath(fromUri);
			File toFile = new File(toPath);
			
			if(toFile.exists())
			{
				cacheMap.setState(fromUri, CacheItem.State.READY);
				
				broadcastAlreadyInCache(fromUri, toPath);
				
				return true;
			}
		}
		
		// Returns false with no state change when NetworkChecker reports no network.
		if(!NetworkChecker.isAvailable())
		{
			return false;
		}
		
		cacheMap.setState(fromUri, CacheItem.State.QUEUED);
		
		File downloadDir = new File(cacheMap.getDirectory());
		
		downloadDir.mkdirs();
		
		// The generated path is stored in the map before the download starts, so getItemFilePath
		// and the receivers already see it.
		final String cacheFilePath = cacheMap.generateFileName(fromUri);
		
		cacheMap.setFilePath(fromUri, cacheFilePath);
		
		Intent actionDownload = new Intent(this, FileDownloader.class);
		
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.FROM_URI", fromUri);
		
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.ACCEPT_HEADER", "audio/*");
		
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.AUTOPLAY", autoplay);
		
		// Tags the download with the cache file current now; the receivers compare the tag with
		// currentFileName when results arrive.
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.AUDIO_CACHE_FILENAME", currentFileName);
		
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.TIMESTAMP", System.currentTimeMillis());
		
		if(play != null)
		{
			actionDownload.putExtra("com.calvaro.XXXTentacion.extra.AUTOPLAY_INTENT", play);
		}
		
		// The downloader always gets OVERWRITE false; the overwrite parameter only decides whether
		// the cached-copy check above is skipped.
		actionDownload.putExtra("com.calvaro.XXXTentacion.extra.OVERWRITE", false);
		
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		actionDownload.putStringArrayListExtra("com.calvaro.XXXTentacion.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		
		// Raises the active count and goes foreground before the downloader starts, so a quick
		// result cannot drop the count below the started downloads.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		
		startService(actionDownload);
		
		// Marks the URI pending so that a repeat request returns early; a later DOWNLOADING
		// broadcast adds it again without effect.
		addPendingDownload(fromUri);
		
		return true;
	}
	
	@Override
	public final String getCacheDirectory()
	{
		// Empty after onDestroy, when no map is held.
		if(cacheMap == null)
		{
			return "";
		}
		
		return cacheMap.getDirectory();
	}
	
	/**
	 * Returns true once a cached item is accepted, even when its path is empty and nothing is
	 * changed.
	 */
	@Override
	public final boolean deleteItem(final String fromUri)
	{
		if(cacheMap == null)
		{
			return false;
		}
		
		if((fromUri == null) || (fromUri.length() < 1))
		{
			return false;
		}
		
		// Items that are not cached cannot be deleted and return false.
		if(!cacheMap.isCached(fromUri))
		{
			return false;
		}
		
		final String filePath = cacheMap.getFilePath(fromUri);
		
		if((filePath != null) && (filePath.length() > 0))
		{
			final File localFile = new File(filePath);
			
			if(localFile.exists())
			{
				// The delete runs asynchronously; the item is unpinned and set READY only if the
				// file was removed, otherwise an error with the path is broadcast.
				final FileDeleteTask deleteTask = new FileDeleteTask(
						new FileDeleteTask.DeleteCallback()
				{
					@Override
					public final void onDeleteFinished(final boolean success)
					{
						if(success)
						{
							cacheMap.setPinned(fromUri, false);
							cacheMap.setState(fromUri, CacheItem.State.READY);
							broadcastDeleted(fromUri, filePath);
						}
						else
						{
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				});
				deleteTask.execute(filePath);
			}
			else
			{
				// The file is already missing, so the entry is reset at once and no DELETED
				// broadcast is sent.
				cacheMap.setPinned(fromUri, false);
				cacheMap.setState(fromUri, CacheItem.State.READY);
			}
		}
		
		return true;
	}
	
	final void saveCache(final String fileName)
	{
		// Saves the current map under the given name, which may differ from currentFileName.
		startSaver(fileName, cacheMap);
	}
	
	@Override
	public final void setItemPinned(final String fromUri, final boolean pinned)
	{
		// Like the other item accessors, this does nothing when cacheMap is null, as it is after
		// onDestroy.
		if(cacheMap == null)
		{
			return;
		}
		
		cacheMap.setPinned(fromUri, pinned);
	}
	
	@Override
	public final void setItemState(final String fromUri, final CacheItem.State state)
	{
		if(cacheMap == null)
		{
			return;
		}
		
		cacheMap.setState(fromUri, state);
	}
	
	@Override
	public final CacheItem getItem(final String fromUri)
	{
		if(cacheMap == null)
		{
			// Returns an empty item instead of null when no map is held.
			return CacheItem.empty();
		}
		
		return cacheMap.getItem(fromUri);
	}
	
	@Override
	public final boolean hasItem(final String fromUri)
	{
		if(cacheMap == null)
		{
			return false;
		}
		
		return cacheMap.hasItem(fromUri);
	}
	
	@Override
	public final boolean isItemCached(final String fromUri)
	{
		if(cacheMap == null)
		{
			return false;
		}
		
		return cacheMap.isCached(fromUri);
	}
	
	@Override
	public final String getItemFilePath(final String fromUri)
	{
		if(cacheMap == null)
		{
			return "";
		}
		
		return cacheMap.getFilePath(fromUri);
	}
	
	@Override
	public final String getItemFileName(final String fromUri)
	{
		if(cacheMap == null)
		{
			return "";
		}
		
		return cacheMap.getFileName(fromUri);
	}
	
	@Override
	public final void setItemProgress(final String fromUri, final int progress)
	{
		if(cacheMap == null)
		{
			return;
		}
		
		cacheMap.setProgress(fromUri, progress);
	}
	
	@Override
	public final void setItemProgressAndState(final String fromUri, final int progress, final CacheItem.State state)
	{
		if(cacheMap == null)
		{
			return;
		}
		
		cacheMap.setProgressAndState(fromUri, progress, state);
	}
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true asks the platform to call onRebind when a client binds again later.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O; the channel is low importance, silent
		// and hidden on the lock screen, and it uses the same id as the builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// The map from the instance initializer is kept unless it is the shared EMPTY map; in
		// either case it gets the status listener here, because the broadcast manager now exists.
		if((cacheMap != null) && (cacheMap != AudioCacheMap.EMPTY))
		{
			cacheMap.statusListener = statusListener;
		}
		else
		{
			cacheMap = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);
			
			cacheMap.statusListener = statusListener;
		}
		
		// Each receiver is registered once and only for its own actions; onDestroy unregisters it
		// and clears the field.
		if(downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.calvaro.XXXTentacion.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.calvaro.XXXTentacion.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.calvaro.XXXTentacion.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.calvaro.XXXTentacion.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calvaro.XXXTentacion.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			
			// The in-flight names start out null; empty marks them idle, matching the resets done
			// after each result.
			savingFileName = "";
		}
		
		if(loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			
			loadingFileName = "";
		}
		
		if(updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no helper result can reach the service while it is torn
		// down.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			
			saverReceiver = null;
			
			savingFileName = "";
		}
		
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			
			loaderReceiver = null;
			
			loadingFileName = "";
		}
		
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			
			updaterReceiver = null;
		}
		
		// startSaver places the map in the static registry, so the saver can still reach it after
		// cacheMap is set to null below.
		saveCurrentIfChanged();
		
		if(cacheMap != null)
		{
			// Listeners are removed so that the map, which may live on in the registry, no longer
			// calls back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		// Only defers to the platform; the cache is kept as it is.
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(final Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		
		// START only brings the service up; the actions are checked one by one, and no case
		// returns early.
		if(action.equals("com.calvaro.XXXTentacion.AudioCache.action.START"))
		{
		}
		
		if(action.equals("com.calvaro.XXXTentacion.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FILENAME");
			
			// An empty file name falls back to the current cache file; if both are empty,
			// startSaver does nothing.
			if(((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			
			final boolean onlyIfChanged = intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.ONLY_IF_CHANGED", false);
			
			// With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges reports
			// changes.
			if(!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(fileName);
			}
		}
		
		if(action.equals("com.calvaro.XXXTentacion.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FILENAME");
			
			if(((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			
			// This only starts the loader; the map becomes current when LOADED arrives and the
			// name still matches loadingFileName.
			startLoader(fileName);
		}
		
		if(action.equals("com.calvaro.XXXTentacion.AudioCache.action.SET_ITEM"))
		{
			final String fromUri = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FROM_URI");
			final String status = intent.getStringExtra("com.calvaro.XXXTentacion.extra.STATUS");
			
			// valueOf needs the exact name of an enum constant; any other string throws
			// IllegalArgumentException, and a missing extra throws NullPointerException.
			setItemState(fromUri, CacheItem.State.valueOf(status));
		}
		
		if(action.equals("com.calvaro.XXXTentacion.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.AUTOPLAY", false);
			final PendingIntent play = intent.getParcelableExtra("com.calvaro.XXXTentacion.extra.AUTOPLAY_INTENT");
			
			// The boolean result is ignored; failures show up only as broadcasts or as no change.
			downloadItem(fromUri, overwrite, autoplay, play);
		}
		
		if(action.equals("com.calvaro.XXXTentacion.AudioCache.action.DELETE"))
		{
			final String sourceUri = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FROM_URI");
			
			deleteItem(sourceUri);
		}
		
		// START_NOT_STICKY tells the platform not to recreate the service after it is killed until
		// something starts it again.
		return Service.START_NOT_STICKY;
	}
}
