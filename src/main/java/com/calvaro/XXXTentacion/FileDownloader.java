/*
 * Each request runs on the IntentService worker thread. The request is sent with the requested
 * Accept header, error statuses and listed MIME types are rejected, and the body is streamed to
 * the target file. DOWNLOADING is broadcast once, PROGRESS after every chunk and DOWNLOADED at the
 * end. Any failure deletes the target file and broadcasts ERROR with the exception's text. Every
 * broadcast goes through broadcast, which adds the request's extras so receivers can tell which
 * request an event belongs to.
 */
package com.calvaro.XXXTentacion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its own thread and reports each step as a local broadcast that
 * carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	private void broadcast(final Intent request, final String action, final Intent intent)
	{
		intent.setAction("com.calvaro.XXXTentacion.FileDownloader.broadcast.".concat(action));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras overwrites names already set, so an event extra with the same name as a
		// request extra would be replaced by the request's value.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Created before the try so that the catch can delete a partly written file.
		final File toFile = new File(intent.getStringExtra("com.calvaro.XXXTentacion.extra.TO_PATH"));
		
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(
					intent.getStringExtra("com.calvaro.XXXTentacion.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.calvaro.XXXTentacion.extra.ACCEPT_HEADER"));
			
			// getResponseCode sends the request. Any status of 400 or more fails, so a 404 becomes
			// an IOException whose message starts with 404.
			if(connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			
			// String.valueOf turns a missing Content-Type into "null", and only the part before
			// any ';' is kept. Example: "text/html; charset=utf-8" becomes "text/html".
			final String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
			final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
					"com.calvaro.XXXTentacion.extra.UNACCEPTABLE_MIME_TYPES");
			
			// The match is exact and case-sensitive, and with no list every type is accepted.
			if((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(contentType))
			{
				throw new IOException("Unacceptable content type ".concat(contentType));
			}
			
			// Sent only after both checks pass, so a rejected answer gives ERROR with no
			// DOWNLOADING before it.
			broadcast(intent, "DOWNLOADING", new Intent());
			
			// -1 when the server gives no length, and PROGRESS then carries a TOTAL_BYTES of -1.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			
			// Both streams are closed even on failure. FileOutputStream creates or truncates
			// toFile and throws when the parent folder is missing.
			try(final InputStream input = connection.getInputStream(); final OutputStream output = new FileOutputStream(toFile))
			{
				final byte[] buffer = new byte[65536];
				int count;
				
				// Loops until read returns -1 at the end of the stream.
				while((count = input.read(buffer)) > 0)
				{
					output.write(buffer, 0, count);
					progressBytes += count;
					
					// One broadcast per chunk of up to 65536 bytes, and PROGRESS_BYTES is
					// cumulative. Example: a 150000-byte body gives at least three PROGRESS
					// broadcasts, the last one with 150000.
					broadcast(intent, "PROGRESS", new Intent().putExtra("com.calvaro.XXXTentacion.extra.PROGRESS_BYTES",
							progressBytes).putExtra("com.calvaro.XXXTentacion.extra.TOTAL_BYTES", totalBytes));
				}
			}
			
			broadcast(intent, "DOWNLOADED", new Intent());
		}
		catch(IOException | RuntimeException e)
		{
			// Removes a partial file. The result is ignored, since the file may never have been
			// created.
			toFile.delete();
			
			// e.toString gives the class and the message, for example java.io.IOException:
			// Unacceptable content type text/html.
			broadcast(intent, "ERROR", new Intent().putExtra("com.calvaro.XXXTentacion.extra.ERROR_MESSAGE", e.toString()));
		}
	}
}
