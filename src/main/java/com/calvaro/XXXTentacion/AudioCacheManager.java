/*
 * Every call is keyed by an item's source URI, and the listener reports state changes. The test
 * casts the result of AudioCacheService.onBind and its getService() to this type, so the service
 * is the implementation a bound client talks to.
 */
package com.calvaro.XXXTentacion;

import android.app.PendingIntent;

/**
 * What a bound client reads and changes in the audio cache, through ServiceBinder.getService().
 */
public interface AudioCacheManager
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap keeps a listener of this type and calls it from setState and
		 * setProgressAndState while it holds the map's lock, on whichever thread made the change.
		 */
		void onStatusChanged(String key, CacheItem.State state);
	}
	
	void setStatusListener(StatusListener listener);
	
	boolean requestDownload(String fromUri);
	
	boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent play);
	
	String getCacheDirectory();
	
	boolean deleteItem(String fromUri);
	
	void setItemPinned(String fromUri, boolean pinned);
	
	void setItemState(String fromUri, CacheItem.State state);
	
	CacheItem getItem(String fromUri);
	
	boolean hasItem(String fromUri);
	
	boolean isItemCached(String fromUri);
	
	String getItemFilePath(String fromUri);
	
	String getItemFileName(String fromUri);
	
	void setItemProgress(String fromUri, int progress);
	
	void setItemProgressAndState(String fromUri, int progress, CacheItem.State state);
}
