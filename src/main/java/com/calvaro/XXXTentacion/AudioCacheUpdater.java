/*
 * Runs as a foreground service on the worker thread. It uses the map registered under the file
 * name, or else reads it from the file, or else starts an empty one. It then records the finished
 * download and writes the whole map back with AudioCacheSaver.writeCache. All file handling is
 * borrowed from AudioCacheLoader and AudioCacheSaver.
 */
package com.calvaro.XXXTentacion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a download that ended after its cache file was switched into that file
 * (AUDIO_CACHE_FILENAME): item KEY gets the path PATH, is pinned and DOWNLOADED. Answers SAVED with
 * its intent's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		AudioCacheSaver.startForeground(this);
		
		final String fileName = intent.getStringExtra("com.calvaro.XXXTentacion.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.calvaro.XXXTentacion.extra.KEY");
		// Built before the work so that the catch only has to switch its action to ERROR.
		final Intent reply = new Intent("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.SAVED");
		
		try
		{
			// A registered map is changed in place, so whoever holds it sees the new item too. A
			// map read from the file here is used once and is not registered.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			
			if(cacheMap == null)
			{
				try
				{
					cacheMap = AudioCacheLoader.readCache(this, fileName);
				}
				catch(FileNotFoundException e)
				{
					// A missing file is not an error: the item goes into a new empty map, and
					// writeCache then creates the file.
					cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				}
			}
			
			// setState comes last, so a status listener on a registered map sees the path and the
			// pin already set.
			cacheMap.setFilePath(key, intent.getStringExtra("com.calvaro.XXXTentacion.extra.PATH"));
			cacheMap.setPinned(key, true);
			cacheMap.setState(key, CacheItem.State.DOWNLOADED);
			
			AudioCacheSaver.writeCache(this, fileName, cacheMap);
			
			// Copies every extra of the request, including KEY, PATH and AUDIO_CACHE_FILENAME,
			// into the SAVED reply.
			reply.putExtras(intent);
		}
		catch(IOException | RuntimeException e)
		{
			// RuntimeException also covers a malformed line in a cache file read by readCache.
			reply.setAction("com.calvaro.XXXTentacion.AudioCacheUpdater.broadcast.ERROR");
			// The ERROR reply carries only KEY, not the request's other extras.
			reply.putExtra("com.calvaro.XXXTentacion.extra.KEY", key);
		}
		
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
