/*
 * Loads one cache file into a fresh AudioCacheMap on the IntentService worker thread. It hands the
 * map to AudioCacheService.registerCache under the file's own name, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the start intent. The static load is shared with AudioCacheUpdater
 * and the tests.
 */
package material.trance.dutacristian;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new map and registers it under that name, on a worker
 * thread.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
		String action = "material.trance.dutacristian.AudioCacheLoader.broadcast.LOADED";
		try
		{
			// registerCache runs only after the whole file has been read, so a failed or half-read
			// load registers nothing.
			AudioCacheService.registerCache(filename, load(this, filename));
		}
		catch(FileNotFoundException e)
		{
			action = "material.trance.dutacristian.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch(IOException | ClassNotFoundException e)
		{
			action = "material.trance.dutacristian.AudioCacheLoader.broadcast.ERROR";
		}
		// The start intent's extras carry FILENAME and MERGE_AND_DELETE back.
		AudioCacheService.broadcast(this, action, intent);
	}

	/**
	 * A new map with the items of the app's file of that name.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException
	{
		// With a null listener, items evicted while reading a file that holds more than the
		// capacity are reported to nobody.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		try(InputStream in = context.openFileInput(filename))
		{
			cache.readFrom(in);
		}
		return cache;
	}
}
