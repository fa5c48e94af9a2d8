/*
 * Writes one registered map to its cache file on a worker thread and broadcasts SAVED or ERROR
 * with the start intent, whose extras travel back to the receiver. AudioCacheUpdater subclasses it
 * to reuse both the foreground start and save.
 */
package material.trance.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name, on a worker thread.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started through startForegroundService, it must go to the foreground on Android 8 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForeground(R.id.audio_cache_notification,
			                new NotificationCompat.Builder(this, "audio_cache")
			                		.setSmallIcon(android.R.drawable.stat_notify_sync)
			                		.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
		// A null map from getCache ends in ERROR, since save writes nothing for it.
		AudioCacheService.broadcast(this, save(filename, AudioCacheService.getCache(filename)) ?
		                                  "material.trance.dutacristian.AudioCacheSaver.broadcast.SAVED" :
		                                  "material.trance.dutacristian.AudioCacheSaver.broadcast.ERROR",
		                            intent);
	}

	/**
	 * Writes the map to the app's file of that name. A missing map writes nothing.
	 */
	boolean save(String filename, AudioCacheMap cache)
	{
		if(cache == null) return false;
		// MODE_PRIVATE replaces any earlier contents of the file; an IOException from opening,
		// writing or closing it returns false.
		try(OutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			cache.writeTo(out);
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
