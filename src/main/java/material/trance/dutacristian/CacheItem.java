/*
 * The defaults describe an unknown key: an empty path, size 0, READY and not cached.
 */
package material.trance.dutacristian;

import java.io.Serializable;

/**
 * One cached URI: the path of its file, its size, its download status and whether the file is in
 * the cache. AudioCacheMap writes it to the cache files, so it is serialisable.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int size;
	public CacheStatus status = CacheStatus.READY;
	public boolean cached;

	/**
	 * Returns a new instance on each call, so an item handed out for an unknown key shares
	 * nothing.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
