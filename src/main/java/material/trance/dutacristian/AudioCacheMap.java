/*
 * Keeps the cache's items in an access-ordered LinkedHashMap and evicts from its old end once the
 * size passes the constructor's capacity. Setters create an item for an unknown key through item,
 * while getters answer such a key with a fresh empty item that is not stored. writeTo and readFrom
 * carry the items to and from the cache files, and generatePath and getTempPath name the files on
 * disk.
 */
package material.trance.dutacristian;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import material.trance.dutacristian.CacheItem.CacheStatus;
import material.trance.dutacristian.FileDeleteTask.FileDeleteListener;

/**
 * The cached items by key (their URI), at most capacity of them: past it the least recently used
 * one is removed and its file deleted. Every method is synchronized, because AudioCacheSaver reads
 * the map on a worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap
{
	public interface EntryRemovalListener
	{
		void onEntryRemoved(String key, String file, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusCallback statusListener;
	public EntryRemovalListener removalListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, EntryRemovalListener removalListener)
	{
		this.removalListener = removalListener;
		// The true argument orders entries by access, so a get counts as use just as a put does.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called after each put, with the new entry already counted. With capacity 2 and
				// keys a and b, reading a and then putting c gives size 3, so b, the eldest by
				// access, is dropped. Its file is deleted on a worker thread, and the listener
				// hears of it afterwards.
				if(size() <= capacity)
					return false;
				final String key = eldest.getKey();
				final String path = eldest.getValue().path;
				new FileDeleteTask(new FileDeleteListener()
				{
					@Override
					public void onDeleted(boolean success)
					{
						if(AudioCacheMap.this.removalListener != null)
							AudioCacheMap.this.removalListener.onEntryRemoved(key, path, success);
					}
				}).execute(path);
				return true;
			}
		};
	}

	/**
	 * The folder of the audio files. java.io.tmpdir is the app's cache directory on Android.
	 */
	public static String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Where an unfinished download of key is written until it is complete.
	 */
	public static String getTempPath(String key)
	{
		return new File(getDirectory(), Integer.toHexString(key.hashCode())+".part").getPath();
	}

	/**
	 * A path in the directory, named after the URI's file, that no file or item holds yet.
	 */
	public synchronized String generatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if(name == null || name.length() == 0)
			name = "audio";
		File file = new File(getDirectory(), name);
		// Checks the items as well as the disk, because an item may hold a path whose file is not
		// written yet; for song.mp3 the tries go song.mp3, 1_song.mp3, 2_song.mp3 and so on.
		for(int i = 1; file.exists() || holdsPath(file.getPath()); i++)
			file = new File(getDirectory(), i+"_"+name);
		return file.getPath();
	}

	private boolean holdsPath(String path)
	{
		for(CacheItem item : items.values())
			if(path.equals(item.path))
				return true;
		return false;
	}

	/**
	 * Unlike getItem, this stores the new empty item, so a setter on an unknown key adds an entry
	 * and may evict the eldest.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	public synchronized void setStatus(String key, CacheStatus status)
	{
		item(key).status = status;
		if(statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized void setSizeAndStatus(String key, int size, CacheStatus status)
	{
		item(key).size = size;
		setStatus(key, status);
	}

	/**
	 * Copies the other map's items in, replacing items with the same key.
	 */
	public void copyFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		synchronized(other)
		{
			// The snapshot is taken under the other map's lock and put in under this one's, so the
			// two locks are never held together; the CacheItem objects themselves end up shared,
			// not copied.
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized(this)
		{
			items.putAll(copy);
		}
	}

	/**
	 * The one format of the cache files, shared by the saver, the loader and the updater.
	 */
	public synchronized void writeTo(OutputStream out) throws IOException
	{
		ObjectOutputStream stream = new ObjectOutputStream(out);
		// A plain LinkedHashMap keeps the anonymous subclass, and the map and listeners it refers
		// to, out of the stream; the copy still lists keys from least to most recently used.
		stream.writeObject(new LinkedHashMap<>(items));
		stream.flush();
	}

	@SuppressWarnings("unchecked")
	public synchronized void readFrom(InputStream in) throws IOException, ClassNotFoundException
	{
		// Merges rather than replaces: a key the file also holds takes the file's item and moves
		// to the recent end, and because the items go through put, eviction drops the oldest ones
		// and deletes their files when the result passes the capacity.
		items.putAll((Map<String, CacheItem>)new ObjectInputStream(in).readObject());
	}
}
