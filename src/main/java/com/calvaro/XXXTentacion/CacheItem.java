/*
 * A plain mutable record. The URI is fixed when the item is created, while the path, state, pin
 * and progress are public fields written by AudioCacheMap.
 */
package com.calvaro.XXXTentacion;

/**
 * One entry of an AudioCacheMap, keyed by its source URI. The map changes it under its own lock.
 */
public class CacheItem
{
	public enum State
	{
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}
	
	public final String sourceUri;
	
	/**
	 * Stays empty until a path is set, and isCached treats an empty path as not cached.
	 */
	public String filePath = "";
	
	/**
	 * A new item starts READY, unpinned and with progress 0.
	 */
	public State state = State.READY;
	
	public boolean pinned;
	
	public int progress;
	
	CacheItem(final String sourceUri)
	{
		this.sourceUri = sourceUri;
	}
	
	/**
	 * Stands for an unknown URI.
	 */
	public static CacheItem empty()
	{
		// A new object on every call, so changing it affects no other caller.
		return new CacheItem("");
	}
}
