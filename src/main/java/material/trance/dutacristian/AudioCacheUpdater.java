/*
 * Takes the registered map when there is one, so the live map changes too. Otherwise it reads the
 * file or, if the file is missing, uses a new empty map that is not registered. The inherited save
 * then writes the map back; a read error, a corrupt file or a failed write ends in ERROR.
 */
package material.trance.dutacristian;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import material.trance.dutacristian.CacheItem.CacheStatus;

/**
 * Records a download that finished after the service switched to another cache file: KEY is
 * marked cached at PATH in the map of AUDIO_CACHE_FILENAME, and that file is written. Like the
 * saver, it is started through startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("material.trance.dutacristian.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("material.trance.dutacristian.extra.KEY");
		String action = "material.trance.dutacristian.AudioCacheUpdater.broadcast.ERROR";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null)
				cache = loadOrCreate(filename);
			cache.setPath(key, intent.getStringExtra("material.trance.dutacristian.extra.PATH"));
			cache.setCached(key, true);
			// Status is set last, after path and flag, so a status listener on a registered map
			// already sees the item cached at PATH.
			cache.setStatus(key, CacheStatus.DOWNLOADED);
			if(save(filename, cache))
				action = "material.trance.dutacristian.AudioCacheUpdater.broadcast.SAVED";
		}
		catch(IOException | ClassNotFoundException e) {}
		// The extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT on.
		AudioCacheService.broadcast(this, action, intent);
	}

	private AudioCacheMap loadOrCreate(String filename) throws IOException, ClassNotFoundException
	{
		try
		{
			return AudioCacheLoader.load(this, filename);
		}
		catch(FileNotFoundException e)
		{
			return new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		}
	}
}
