/*
 * Receives the key and new status from each AudioCacheMap.setStatus call.
 */
package material.trance.dutacristian;

import material.trance.dutacristian.CacheItem.CacheStatus;

public interface StatusCallback
{
	void onStatusChanged(String key, CacheStatus status);
}
