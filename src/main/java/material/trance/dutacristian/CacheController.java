/*
 * Lists what a bound client can ask of the cache: downloads, cancels and deletes by URI, choosing
 * or merging cache files by key, and reading or setting single items of the current map.
 */
package material.trance.dutacristian;

import android.app.PendingIntent;

import material.trance.dutacristian.CacheItem.CacheStatus;

/**
 * What a bound client reaches the cache through; AudioCacheService implements it.
 */
public interface CacheController
{
	boolean downloadFile(String uri);
	/**
	 * The service test expects autoplayIntent to be sent once the downloaded file is in place.
	 */
	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String uri);
	boolean deleteCache(String uri);
	void switchCache(String key);
	void mergeAndDelete(String key);
	String getCacheDirectory();
	CacheItem getCacheItem(String key);
	void setItemSizeAndStatus(String key, int size, CacheStatus status);
	boolean isAvailable(String key);
	boolean hasFile(String key);
	String getFilePath(String key);
	String getTempPath(String key);
	void setItemSize(String key, int size);
	void setItemFlag(String key, boolean cached);
	void setItemStatus(String key, CacheStatus status);
}
