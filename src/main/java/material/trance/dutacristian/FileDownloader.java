/*
 * Handles DOWNLOAD and CANCEL intents for the cache service. onStartCommand runs on the main
 * thread as each intent arrives and marks or clears cancels. onHandleIntent then takes the intents
 * in order on the worker thread, checking the marks before starting and after each read. It
 * reports by broadcast: DOWNLOADING, then PROGRESS for each chunk, then DOWNLOADED, CANCELLED or
 * ERROR, each carrying the start intent's extras.
 */
package material.trance.dutacristian;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent after the other on a worker thread, and
 * stops itself when it has nothing left to do. The file is written to the key's temporary path
 * and moved to TO_PATH only when it is complete. The CANCEL action stops a URI's download, running
 * or waiting.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Shared by the main thread, which adds and clears marks, and the worker thread, which takes
	 * them, so it must be a concurrent set.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is marked at once, where the running download sees it. It is queued as well, so
		// the service stops only after it.
		String uri = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
		// Any other intent clears the URI's mark, so a URI that was cancelled and then asked for
		// again is downloaded.
		if("material.trance.dutacristian.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelled.add(uri);
		else
			cancelled.remove(uri);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String uri = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
		// A cancel that is still marked here found no download of its URI.
		if("material.trance.dutacristian.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// Clearing the mark stops it from cancelling a later request for the same URI.
			cancelled.remove(uri);
			return;
		}
		// A download cancelled while it waited in the queue ends here, before any connection is
		// opened.
		if(cancelled.remove(uri))
		{
			AudioCacheService.broadcast(this, "material.trance.dutacristian.FileDownloader.broadcast.CANCELLED", intent);
			return;
		}

		File temp = new File(AudioCacheMap.getTempPath(uri));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("material.trance.dutacristian.extra.ACCEPT_HEADER"));
			// Any code from 400 up fails the download, with a message such as HTTP 404 Not Found.
			if(connection.getResponseCode() >= 400)
				throw new IOException("HTTP "+connection.getResponseCode()+" "+connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("material.trance.dutacristian.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are dropped before comparing, so text/html; charset=utf-8 is checked as
			// text/html.
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type "+type);

			// This is a long, and -1 when the server sends no length; totals past 2 GiB need the
			// long.
			long total = connection.getContentLengthLong();
			AudioCacheService.broadcast(this, "material.trance.dutacristian.FileDownloader.broadcast.DOWNLOADING", intent);
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				byte[] buffer = new byte[8192];
				long bytes = 0;
				int n;
				while((n = in.read(buffer)) >= 0)
				{
					// The mark is checked once per chunk of at most 8192 bytes, so a cancel takes
					// effect only when the next read returns.
					if(cancelled.remove(uri))
					{
						temp.delete();
						AudioCacheService.broadcast(this, "material.trance.dutacristian.FileDownloader.broadcast.CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// Each progress broadcast gets its own copy, so the byte counts never reach
					// the intent used for the final broadcast.
					Intent progress = new Intent(intent);
					progress.putExtra("material.trance.dutacristian.extra.PROGRESS_BYTES", bytes);
					progress.putExtra("material.trance.dutacristian.extra.TOTAL_BYTES", total);
					AudioCacheService.broadcast(this, "material.trance.dutacristian.FileDownloader.broadcast.PROGRESS", progress);
				}
			}
			String path = intent.getStringExtra("material.trance.dutacristian.extra.TO_PATH");
			if(!temp.renameTo(new File(path)))
				throw new IOException("Unable to move "+temp+" to "+path);
			AudioCacheService.broadcast(this, "material.trance.dutacristian.FileDownloader.broadcast.DOWNLOADED", intent);
		}
		catch(IOException e)
		{
			// A partial temporary file is removed on every failure, including a failed move.
			temp.delete();
			Intent error = new Intent(intent);
			error.putExtra("material.trance.dutacristian.extra.ERROR_MESSAGE", e.toString());
			AudioCacheService.broadcast(this, "material.trance.dutacristian.FileDownloader.broadcast.ERROR", error);
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
