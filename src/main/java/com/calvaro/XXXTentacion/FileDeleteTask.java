/*
 * doInBackground tries every path on a background thread and combines the results with AND.
 * onPostExecute passes that single flag to the callback.
 */
package com.calvaro.XXXTentacion;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(final String... paths)
	{
		boolean success = true;
		
		for(final String path : paths)
		{
			// &= does not short-circuit, so later files are still deleted after one fails. A path
			// that does not exist makes delete return false and counts as a failure.
			success &= new File(path).delete();
		}
		
		return success;
	}
	
	@Override
	protected void onPostExecute(final Boolean success)
	{
		callback.onDeleteFinished(success);
	}
}
