/*
 * Each request runs as a foreground service on the IntentService worker thread. It looks up the
 * map with AudioCacheService.getCacheMap, writes it with writeCache and broadcasts the result.
 * startForeground and writeCache are static so that AudioCacheUpdater can reuse them.
 */
package com.calvaro.XXXTentacion;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, then answers
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	/**
	 * A service started with startForegroundService must call startForeground while it works.
	 */
	static void startForeground(final Service service)
	{
		// AudioCacheUpdater calls this as well, so both services show notification id 1 on the
		// channel "audio_cache".
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(
				android.R.drawable.stat_notify_sync).build());
	}
	
	static void writeCache(final Context context, final String fileName, final AudioCacheMap cacheMap) throws IOException
	{
		// MODE_PRIVATE replaces any earlier file of the same name. Closing the writer at the end
		// of the try flushes the text into the file.
		try(final Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
				StandardCharsets.UTF_8))
		{
			cacheMap.write(writer);
		}
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Called before the lookup and the write, so the foreground state covers the whole job.
		startForeground(this);
		
		final String fileName = intent.getStringExtra("com.calvaro.XXXTentacion.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		// The action starts as ERROR, so a name with no registered map and a failed write give the
		// same reply.
		String action = "ERROR";
		
		if(cacheMap != null)
		{
			try
			{
				writeCache(this, fileName, cacheMap);
				
				action = "SAVED";
			}
			catch(IOException ignored)
			{
			}
		}
		
		final Intent reply = new Intent("com.calvaro.XXXTentacion.AudioCacheSaver.broadcast.".concat(action));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.calvaro.XXXTentacion.extra.FILENAME", fileName);
		// Unlike the loader's reply, this one carries only FILENAME.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
