/*
 * Every setter goes through obtain, which creates unknown items and evicts the oldest unpinned
 * items once the count passes the capacity. Any setter on a new URI can therefore delete another
 * item's file. State changes go to statusListener and evictions go to deleteListener, and both are
 * called while the map's lock is held. write and read produce and parse the tab-separated file
 * used by AudioCacheSaver and AudioCacheLoader. mergeFrom copies another map in without holding
 * both locks at once.
 */
package com.calvaro.XXXTentacion;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The cache's items by source URI, least recently used first. Its methods lock it, since the saver,
 * the loader and the updater use it from their worker threads.
 */
public class AudioCacheMap
{
	/**
	 * With capacity 0, obtain evicts even the item it has just added. Every setter on EMPTY
	 * therefore leaves it with no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public interface DeleteListener
	{
		void onFileDeleted(String sourceUri, String filePath, boolean success);
	}
	
	/**
	 * Set directly by package code. While it is null, state changes are not reported.
	 */
	AudioCacheManager.StatusListener statusListener;
	
	/**
	 * Null for the maps built by the loader and the updater. Eviction still deletes files then,
	 * but nobody is told.
	 */
	DeleteListener deleteListener;
	
	/**
	 * Item count at which obtain starts evicting. Pinned items are never evicted, so the map can
	 * grow past this when too many items are pinned.
	 */
	private final int capacity;
	
	/**
	 * The last argument true selects access order. get on an existing key moves that key to the
	 * most recent end, while containsKey leaves the order alone.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	
	public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	/**
	 * Returns the item, adding it when the URI is new. Past the capacity, the least recently used
	 * item that isn't pinned is dropped and its file deleted.
	 */
	private CacheItem obtain(final String sourceUri)
	{
		// On an existing key, get also makes the item the most recently used.
		CacheItem item = items.get(sourceUri);
		
		if(item == null)
		{
			item = new CacheItem(sourceUri);
			
			// The new item is inserted before eviction and comes last in order, so the loop
			// reaches it only when every older item is pinned.
			items.put(sourceUri, item);
			
			final Iterator<CacheItem> iterator = items.values().iterator();
			
			// Example: capacity 2 holds pinned A and then unpinned B. Adding C makes the size 3,
			// so A is skipped, B is removed and its file deleted, and the loop stops at size 2.
			while((items.size() > capacity) && iterator.hasNext())
			{
				final CacheItem eldest = iterator.next();
				
				if(!eldest.pinned)
				{
					// Removing through the iterator is what allows removal during this iteration
					// without a ConcurrentModificationException.
					iterator.remove();
					
					final File file = new File(eldest.filePath);
					
					// A file that is already gone counts as success, so an item that never had a
					// file on disk is reported as deleted.
					final boolean success = file.delete() || !file.exists();
					
					if(deleteListener != null)
					{
						// This runs inside the synchronized setter that called obtain, so the
						// listener is called with the map's lock held.
						deleteListener.onFileDeleted(eldest.sourceUri, eldest.filePath, success);
					}
				}
			}
		}
		
		return item;
	}
	
	/**
	 * Called inside the caller's synchronized method, so listeners hear changes in the order they
	 * were made.
	 */
	private void notifyStatus(final CacheItem item)
	{
		if(statusListener != null)
		{
			statusListener.onStatusChanged(item.sourceUri, item.state);
		}
	}
	
	public final synchronized boolean hasItem(final String sourceUri)
	{
		// containsKey is not an access, so checking an item does not protect it from eviction.
		return items.containsKey(sourceUri);
	}
	
	/**
	 * A pinned item with a file path: a finished download that was not deleted.
	 */
	public final synchronized boolean isCached(final String sourceUri)
	{
		final CacheItem item = items.get(sourceUri);
		
		// Unlike hasItem, this get does move the item to the most recently used end.
		return (item != null) && item.pinned && (item.filePath.length() > 0);
	}
	
	public final synchronized CacheItem getItem(final String sourceUri)
	{
		final CacheItem item = items.get(sourceUri);
		
		// Never returns null. An unknown URI gives a new empty item that is not in the map, so
		// changing it does not change the cache.
		return (item != null) ? item : CacheItem.empty();
	}
	
	public final String getFilePath(final String sourceUri)
	{
		// Empty for an unknown URI, because getItem then returns CacheItem.empty().
		return getItem(sourceUri).filePath;
	}
	
	public final String getFileName(final String sourceUri)
	{
		return new File(getFilePath(sourceUri)).getName();
	}
	
	public final synchronized void setFilePath(final String sourceUri, final String filePath)
	{
		// As with every setter, creating the item here can evict an older one.
		obtain(sourceUri).filePath = filePath;
	}
	
	public final synchronized void setState(final String sourceUri, final CacheItem.State state)
	{
		final CacheItem item = obtain(sourceUri);
		item.state = state;
		
		// Only the state setters notify; setFilePath, setPinned and setProgress change items
		// without telling the listener.
		notifyStatus(item);
	}
	
	public final synchronized void setPinned(final String sourceUri, final boolean pinned)
	{
		obtain(sourceUri).pinned = pinned;
	}
	
	public final synchronized void setProgress(final String sourceUri, final int progress)
	{
		obtain(sourceUri).progress = progress;
	}
	
	public final synchronized void setProgressAndState(final String sourceUri, final int progress, final CacheItem.State state)
	{
		final CacheItem item = obtain(sourceUri);
		item.progress = progress;
		item.state = state;
		
		notifyStatus(item);
	}
	
	/**
	 * An "audio" folder under java.io.tmpdir, which Android points at the app's cache folder.
	 */
	public final String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}
	
	/**
	 * A fresh, unused path in getDirectory() with the extension of the URI's last segment.
	 */
	public final String generateFileName(final String sourceUri)
	{
		// String.valueOf turns a null last segment, as for a URI with no path, into the text
		// "null", which has no dot and so gives no extension.
		final String segment = String.valueOf(Uri.parse(sourceUri).getLastPathSegment());
		final int dotPos = segment.lastIndexOf('.');
		// lastIndexOf keeps only the final extension. Example: a.mp3 gives ".mp3", song.tar.gz
		// gives ".gz" and a segment without a dot gives "".
		final String extension = (dotPos >= 0) ? segment.substring(dotPos) : "";
		
		File file;
		
		do
		{
			// A new random name is drawn until no file of that name exists. The file itself is not
			// created here.
			file = new File(getDirectory(), UUID.randomUUID().toString().concat(extension));
		}
		while(file.exists());
		
		return file.getPath();
	}
	
	/**
	 * Sets all fields of one item under a single lock, so no other thread sees the item half
	 * copied. mergeFrom and read use it.
	 */
	private synchronized void put(final String sourceUri, final String filePath, final CacheItem.State state, final boolean pinned, final int progress)
	{
		final CacheItem item = obtain(sourceUri);
		item.filePath = filePath;
		item.state = state;
		item.pinned = pinned;
		item.progress = progress;
	}
	
	/**
	 * Copies each of other's items into this map, replacing the items with the same URI.
	 */
	public final void mergeFrom(final AudioCacheMap other)
	{
		final List<CacheItem> otherItems;
		
		// other's items are copied under other's lock alone, and then each is put under this map's
		// lock. The two locks are never held together, so two maps merging into each other cannot
		// deadlock.
		synchronized(other)
		{
			otherItems = new ArrayList<>(other.items.values());
		}
		
		// Items go in in other's order, least recently used first, so they keep their relative
		// order at this map's recent end. Adding them can evict this map's older unpinned items.
		for(final CacheItem item : otherItems)
		{
			put(item.sourceUri, item.filePath, item.state, item.pinned, item.progress);
		}
	}
	
	/**
	 * The cache file format: a line per item, least recently used first, with its URI, path,
	 * state, pinned flag and progress separated by tabs.
	 */
	final synchronized void write(final Writer writer) throws IOException
	{
		for(final CacheItem item : items.values())
		{
			// The state is written by its enum name and pinned as true or false, the same forms
			// that read parses back with valueOf and parseBoolean.
			writer.write(item.sourceUri + '\t' + item.filePath + '\t' + item.state.name() + '\t' + item.pinned + '\t' + item.progress + '\n');
		}
	}
	
	/**
	 * This method does not lock the whole read. Each line takes the lock on its own through put.
	 */
	final void read(final BufferedReader reader) throws IOException
	{
		String line;
		
		while((line = reader.readLine()) != null)
		{
			// The limit -1 keeps trailing empty fields, so an empty path between two tabs still
			// gives five fields.
			final String[] fields = line.split("\t", -1);
			
			// A line with fewer than five fields throws ArrayIndexOutOfBoundsException, an unknown
			// state throws IllegalArgumentException and a bad progress throws
			// NumberFormatException. Lines are put in file order, which rebuilds the saved least
			// recently used order.
			put(fields[0], fields[1], CacheItem.State.valueOf(fields[2]), Boolean.parseBoolean(fields[3]), Integer.parseInt(fields[4]));
		}
	}
}
