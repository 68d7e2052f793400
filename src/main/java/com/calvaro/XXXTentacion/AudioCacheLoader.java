/*
 * Work arrives one intent at a time on the IntentService worker thread. readCache fills a fresh
 * map from the private file, onHandleIntent hands that map to AudioCacheService.putCacheMap and
 * then turns the outcome into the reply's action. readCache is static and needs only a Context, so
 * AudioCacheUpdater and the tests call it without this service running.
 */
package com.calvaro.XXXTentacion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name, then answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	static AudioCacheMap readCache(final Context context, final String fileName) throws IOException
	{
		// The map gets the service's capacity and no delete listener. A file with more unpinned
		// lines than the capacity still has the older items evicted and their files deleted while
		// it is read, but no callback reports it.
		final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		
		// openFileInput throws FileNotFoundException when the file is absent, and it propagates
		// out of readCache unchanged.
		try(final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName),
				StandardCharsets.UTF_8)))
		{
			cacheMap.read(reader);
		}
		
		return cacheMap;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FILENAME");
		String action = "LOADED";
		
		try
		{
			// A map is registered only after the whole file was read. A malformed line throws a
			// RuntimeException, and then nothing is registered under the name.
			AudioCacheService.putCacheMap(fileName, readCache(this, fileName));
		}
		catch(FileNotFoundException e)
		{
			action = "FILE_NOT_FOUND";
		}
		catch(IOException | RuntimeException e)
		{
			action = "ERROR";
		}
		
		final Intent reply = new Intent("com.calvaro.XXXTentacion.AudioCacheLoader.broadcast.".concat(action));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is echoed back unchanged and is false when the request did not carry
		// it.
		reply.putExtra("com.calvaro.XXXTentacion.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.calvaro.XXXTentacion.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
