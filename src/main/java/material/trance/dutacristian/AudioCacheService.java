/*
 * Runs an Android service that owns the current audio cache map, which tracks cached audio by URI.
 * It drives download, save and load worker services and reacts to their local broadcasts.
 * startDownload marks an item QUEUED, gives it a path, starts FileDownloader, enters the
 * foreground and records the URI in pendingDownloads. FileDownloaderReceiver then updates the
 * item's status, shows progress and counts finished downloads down; at zero it saves the map if it
 * changed and leaves the foreground. Maps are shared by file key through the static audioCaches
 * registry. savingFile, loadingFile and queuedLoadFile keep a save and a load of the same file
 * from overlapping.
 */
package material.trance.dutacristian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import material.trance.dutacristian.CacheItem.CacheStatus;
import material.trance.dutacristian.FileDeleteTask.FileDeleteListener;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Local broadcasts stay inside the app's process; this one manager both registers the
	 * receivers and sends every outgoing broadcast.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is running, or "" when none is; startSave skips a second
	 * save of it, and the saver receiver ignores results for other names.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose plain load is running, or "" when none is; set by startLoad and
	 * cleared by the loader receiver.
	 */
	private String loadingFile;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional extra callback; statusListener forwards each status change to it when it is
	 * non-null.
	 */
	private StatusCallback listener;

	/**
	 * Set when the saver reports SAVED for savingFile and compared with lastChangeTime by
	 * isChangedSinceSave.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every item status change and after each load or merge, so the next saveIfChanged
	 * writes the map.
	 */
	private long lastChangeTime;

	/**
	 * A load asked for while the same file was being saved; any saver result (SAVED, CANCELLED or
	 * ERROR) starts it.
	 */
	private String queuedLoadFile = "";

	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by fg once per started download and lowered by the finish, cancel and error handlers;
	 * it is clamped at 0, and reaching 0 stops the foreground.
	 */
	private int activeDownloads;

	/**
	 * URIs this service started or saw reported as downloading; it is set back to null when
	 * emptied, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * File name the current map is saved under and loaded from; "" until switchCache sets it.
	 */
	private String currentKey = "";
	/**
	 * Static registry of maps by file name, created lazily by registerCache; it outlives any one
	 * service instance.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen, and makes no badge, light or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
			                                                      getString(R.string.audio_manager_notification_channel),
			                                                      NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already built a map; this replaces one that is missing or the
		// EMPTY sentinel, and then attaches statusListener so every status change is broadcast.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
		cache.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null, so a second
		// onCreate does not register it twice; onDestroy nulls the fields again.
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("material.trance.dutacristian.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("material.trance.dutacristian.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("material.trance.dutacristian.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("material.trance.dutacristian.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("material.trance.dutacristian.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// Listens for the results of AudioCacheSaver; savingFile starts empty because no save is
		// running yet.
		if(saverReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("material.trance.dutacristian.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		// Listens for the results of AudioCacheLoader, including FILE_NOT_FOUND, which merge loads
		// use.
		if(loaderReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("material.trance.dutacristian.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		// Listens for AudioCacheUpdater, which records finished downloads in cache files other
		// than the current one.
		if(updaterReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("material.trance.dutacristian.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("material.trance.dutacristian.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action; START only brings the service up, and an unknown action does
		// nothing.
		String action = intent.getAction();
		if(action.equals("material.trance.dutacristian.AudioCache.action.START"))
		{
		}
		else if(action.equals("material.trance.dutacristian.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentKey; if both are empty, startSave
			// returns without saving.
			if((filename == null || filename.length() == 0) &&
			   currentKey != null && currentKey.length() > 0)
				filename = currentKey;

			// With ONLY_IF_CHANGED the save runs only when a change is newer than the last save;
			// without it the save always starts.
			boolean onlyIfChanged = intent.getBooleanExtra("material.trance.dutacristian.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || isChangedSinceSave())
				saveCache(filename);
		}
		else if(action.equals("material.trance.dutacristian.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
			if((filename == null || filename.length() == 0) &&
			   currentKey != null && currentKey.length() > 0)
				filename = currentKey;

			startLoad(filename);
		}
		else if(action.equals("material.trance.dutacristian.AudioCache.action.SET_ITEM"))
		{
			// STATUS must be the exact name of a CacheStatus constant; valueOf throws
			// IllegalArgumentException for any other text and NullPointerException when the extra
			// is missing.
			setItemSizeAndStatus(intent.getStringExtra("material.trance.dutacristian.extra.KEY"),
			                     intent.getIntExtra("material.trance.dutacristian.extra.SIZE", 0),
			                     CacheStatus.valueOf(intent.getStringExtra("material.trance.dutacristian.extra.STATUS")));
		}
		else if(action.equals("material.trance.dutacristian.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("material.trance.dutacristian.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("material.trance.dutacristian.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("material.trance.dutacristian.extra.AUTOPLAY_INTENT");

			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("material.trance.dutacristian.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");

			deleteCache(uri);
		}

		// START_NOT_STICKY means a killed service is not recreated unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	public static void registerCache(String key, AudioCacheMap cache)
	{
		// Empty or null keys are ignored, so getCache never has to look up "".
		if(key == null || key.length() == 0) return;

		if(audioCaches == null)
			audioCaches = new ConcurrentHashMap<>();
		if(audioCaches == null) return;

		// Passing a null map removes the key, which is how a map is unregistered.
		if(cache != null)
			audioCaches.put(key, cache);
		else
			audioCaches.remove(key);
	}

	public static AudioCacheMap getCache(String key)
	{
		// Returns null for an empty key, or when nothing has been registered yet.
		if(key == null || key.length() == 0) return null;
		return audioCaches != null ? audioCaches.get(key) : null;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so results that arrive during teardown no longer touch
		// this instance.
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cache is cleared, because startSave reads the map and registers it
		// under currentKey.
		saveIfChanged();

		// Both listeners are detached, so a map that stays in the static registry no longer calls
		// back into the destroyed service.
		if(cache != null) {
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	static int defaultCapacity()
	{
		// Capacity handed to every AudioCacheMap this service creates.
		return 1024;
	}

	/**
	 * Tells listeners that a download request was answered from the existing file at path, without
	 * downloading.
	 */
	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.ALREADY_IN_CACHE");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FROM_URI", uri);
		bcIntent.putExtra("material.trance.dutacristian.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Sent both for downloads of the current map and, from the updater receiver, for those
	 * recorded in other cache files.
	 */
	void broadcastDownloaded(String uri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.DOWNLOADED");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FROM_URI", uri);
		bcIntent.putExtra("material.trance.dutacristian.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Sent after a cached file is deleted, either by deleteCache or by the map's removal listener.
	 */
	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.DELETED");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FROM_URI", fromUri);
		bcIntent.putExtra("material.trance.dutacristian.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Sent after a plain load of the current key or after a successful merge.
	 */
	void broadcastLoaded(String filename)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.LOADED");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Shared by cancelled saves and cancelled loads; FILENAME says which file it was.
	 */
	void broadcastCancelled(String filename)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.CANCELLED");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage but has no ERROR_MESSAGE extra and an
	 * empty FILE.
	 */
	void broadcastError()
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.ERROR");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FILE", "");

		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Sends action with the extras of a start intent, as the services that the app starts do.
	 */
	static void broadcast(Context context, String action, Intent extras)
	{
		// putExtras copies only the extras of the given intent; its action and categories are not
		// carried over.
		Intent bcIntent = new Intent(action);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtras(extras);
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(bcIntent);
	}

	/**
	 * Used for download and delete failures; FILE holds the URI, not a path.
	 */
	void broadcastErrorMessage(String message, String filename)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.ERROR");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.ERROR_MESSAGE", message);
		bcIntent.putExtra("material.trance.dutacristian.extra.FILE", filename);

		broadcastManager.sendBroadcast(bcIntent);
	}

	@Override
	public boolean downloadFile(String uri)
	{
		// A plain request: it keeps an existing file, and nothing plays when the download is done.
		return startDownload(uri, false, false, null);
	}

	@Override
	public boolean startDownload(String uri, boolean overwrite, boolean autoplay,
	                             PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns true at once, so repeated requests neither start a
		// second download nor raise activeDownloads.
		if(isQueued(uri))
			return true;

		if(cache != null &&
		   uri != null && uri.length() > 0)
		{
			// A cached entry is reused only while its file still exists; if the file is gone, the
			// code goes on and downloads it again.
			if(!overwrite && cache.isCached(uri))
			{
				String path = cache.getPath(uri);
				if((new File(path)).exists())
				{
					cache.setStatus(uri, CacheStatus.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}

			// When offline, the method returns false before any status change, so the item keeps
			// its status.
			if(!NetworkUtils.isConnected())
				return false;

			// Setting QUEUED fires statusListener, which broadcasts STATUS_CHANGE and marks the
			// map changed.
			cache.setStatus(uri, CacheStatus.QUEUED);
			final String mime = "audio/*";

			(new File(cache.getDirectory())).mkdirs();
			// The generated path is stored in the map before the download starts, so TO_PATH sent
			// to FileDownloader matches getPath for the URI.
			String tempPath = cache.generatePath(uri);
			cache.setPath(uri, tempPath);

			final Intent dlIntent = new Intent(this, FileDownloader.class);
			dlIntent.putExtra("material.trance.dutacristian.extra.FROM_URI", uri);
			dlIntent.putExtra("material.trance.dutacristian.extra.TO_PATH", cache.getPath(uri));
			dlIntent.putExtra("material.trance.dutacristian.extra.ACCEPT_HEADER", mime);
			dlIntent.putExtra("material.trance.dutacristian.extra.AUTOPLAY", autoplay);
			// The download is tagged with the current map's key; the receiver compares it with
			// currentKey to see whether a later switchCache moved the download to another cache
			// file.
			dlIntent.putExtra("material.trance.dutacristian.extra.AUDIO_CACHE_FILENAME",
			                  currentKey);
			dlIntent.putExtra("material.trance.dutacristian.extra.TIMESTAMP",
			                  System.currentTimeMillis());
			if(autoplayIntent != null)
				dlIntent.putExtra("material.trance.dutacristian.extra.AUTOPLAY_INTENT",
				                  autoplayIntent);
			dlIntent.putExtra("material.trance.dutacristian.extra.OVERWRITE", false);
			// The downloader is told to reject text/html answers.
			ArrayList<String> unacceptableMimes = new ArrayList<>();
			unacceptableMimes.add("text/html");
			dlIntent.putStringArrayListExtra("material.trance.dutacristian.extra.UNACCEPTABLE_MIME_TYPES",
			                                 unacceptableMimes);
			startService(dlIntent);
			// fg raises activeDownloads and puts the service in the foreground with an empty-text
			// notification, which progress updates fill in later.
			fg(getNotificationBuilder().setContentText("").build());

			addPendingDownload(uri);

			return true;
		}
		return false;
	}

	@Override
	public void cancelDownload(String uri)
	{
		if(cache != null &&
		   uri != null && uri.length() > 0)
		{
			// Only QUEUED or DOWNLOADING items are cancelled; the status changes later, when
			// FileDownloader sends CANCELLED.
			CacheStatus status = cache.getStatus(uri);
			if(status == CacheStatus.QUEUED ||
			   status == CacheStatus.DOWNLOADING)
			{
				final Intent cancelIntent = new Intent("material.trance.dutacristian.FileDownloader.action.CANCEL",
				                                       null, getApplicationContext(),
				                                       FileDownloader.class);
				cancelIntent.putExtra("material.trance.dutacristian.extra.FROM_URI", uri);
				cancelIntent.putExtra("material.trance.dutacristian.extra.TIMESTAMP",
				                      System.currentTimeMillis());
				cancelIntent.putExtra("material.trance.dutacristian.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(cancelIntent);
			}
		}
	}

	@Override
	public boolean deleteCache(String uri)
	{
		// Returns true for any cached URI, even when its path is empty or the delete is still
		// running; the result arrives later as DELETED or ERROR.
		if(cache != null &&
		   uri != null && uri.length() > 0)
		{
			if(cache.isCached(uri))
			{
				final String path = cache.getPath(uri);
				if(path != null && path.length() > 0)
				{
					File file = new File(path);
					if(file.exists())
					{
						// FileDeleteTask deletes the file off this call; the map is updated only
						// when the delete succeeds.
						new FileDeleteTask(new FileDeleteListener()
						{
							@Override
							public void onDeleted(boolean success)
							{
								if(success)
								{
									cache.setCached(uri, false);
									cache.setStatus(uri, CacheStatus.READY);
									broadcastDeleted(uri, path);
								}
								else
									broadcastErrorMessage(getString(R.string.unable_to_delete_file, path),
									                      uri);
							}
						}).execute(path);
					}
					else
					{
						// When the file is already missing, the map entry is cleared directly, and
						// no DELETED broadcast is sent.
						cache.setCached(uri, false);
						cache.setStatus(uri, CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles the results of AudioCacheUpdater for downloads that belong to other cache files.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("material.trance.dutacristian.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.KEY");
				if(key == null || key.length() == 0) return;

				String path = intent.getStringExtra("material.trance.dutacristian.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("material.trance.dutacristian.extra.AUTOPLAY", false);
				// Autoplay fires before the pending check, so playback starts even when this
				// service no longer tracks the URI; a cancelled PendingIntent is ignored.
				if(autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("material.trance.dutacristian.extra.AUTOPLAY_INTENT");
					if(autoplayIntent != null)
					{
						try { autoplayIntent.send(); }
						catch(PendingIntent.CanceledException e) {}
					}
				}

				// isQueued being true means pendingDownloads is non-null here, so no null check is
				// needed before remove.
				if(isQueued(key))
				{
					pendingDownloads.remove(key);
					if(pendingDownloads.isEmpty())
						pendingDownloads = null;

					broadcastDownloaded(key, path);

					// Example: two active downloads drop to 1 here, and only the second result
					// reaches 0, which saves the map and removes the notification.
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
			}
			else if("material.trance.dutacristian.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.KEY");
				if(key == null || key.length() == 0) return;

				// Cancel and error only update the counters; the item status was already set in
				// the other cache file by the updater.
				if(isQueued(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("material.trance.dutacristian.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.KEY");
				if(key == null || key.length() == 0) return;

				if(isQueued(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// A missing tag never matches currentKey, so such events are handled only when the
			// current map has the URI.
			String audioCacheFilename = intent.getStringExtra("material.trance.dutacristian.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));

			if("material.trance.dutacristian.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
				// Events are handled only for the current cache file or for URIs the current map
				// also holds.
				if(key != null && key.length() > 0 &&
				   (isCurrentCache || cache.hasItem(key)))
				{
					String path = intent.getStringExtra("material.trance.dutacristian.extra.TO_PATH");

					cache.setStatus(key, CacheStatus.DOWNLOADING);
					// Adding to pendingDownloads here lets a download started elsewhere be counted
					// down when it ends.
					addPendingDownload(key);

					AudioCacheService.this.broadcastDownloading(key, path);
				}
			}

			// This starts a chain separate from the DOWNLOADING check; the actions differ, so at
			// most one branch runs.
			if("material.trance.dutacristian.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					// The item is marked cached and DOWNLOADED before autoplay fires, so the
					// player sees a ready entry.
					if(isCurrentCache || cache.hasItem(key)) {
						String path = intent.getStringExtra("material.trance.dutacristian.extra.TO_PATH");
						boolean processed = false;
						cache.setCached(key, true);
						cache.setStatus(key, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("material.trance.dutacristian.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("material.trance.dutacristian.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try { autoplayIntent.send(); }
								catch(PendingIntent.CanceledException e) {}
							}
						}

						// processed limits the count-down to downloads of the current cache file
						// or those still pending, so unrelated broadcasts do not lower
						// activeDownloads.
						if(isCurrentCache || isQueued(key))
						{
							processed = true;
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);

						if(processed)
						{
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file, let the updater record it there
					if(!isCurrentCache)
					{
						// This runs even when the current map also held the key, so both that map
						// and the tagged cache file get the result.
						String path = intent.getStringExtra("material.trance.dutacristian.extra.TO_PATH");
						if(audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
						   key != null && !key.isEmpty() &&
						   path != null && !path.isEmpty())
						{
							// The updater gets all the original extras plus the target file, KEY
							// and PATH, and is started as a foreground service.
							final Intent updateIntent = new Intent("material.trance.dutacristian.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("material.trance.dutacristian.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("material.trance.dutacristian.extra.KEY", key);
							updateIntent.putExtra("material.trance.dutacristian.extra.PATH", path);

							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else
			if("material.trance.dutacristian.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
				if(key != null && key.length() > 0 &&
				   (isCurrentCache || cache.hasItem(key)))
				{
					// Example: 5,000,000 of 20,000,000 bytes gives 5,000,000*100/20,000,000 = 25;
					// the product is a long, so no int overflow happens, and an unknown total of 0
					// shows 0.
					long downloaded = intent.getLongExtra("material.trance.dutacristian.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("material.trance.dutacristian.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("material.trance.dutacristian.extra.TO_PATH");

					// Show only the file name part of the path
					String text = "";
					if(path != null)
					{
						text = path;
						// Example: "/data/music/track.mp3" shows "track.mp3"; with no '/' the last
						// '\' is tried, and a path with neither shows whole.
						int i = text.lastIndexOf('/');
						if(i < 0)
							i = text.lastIndexOf('\\');
						if(i >= 0)
							text = text.substring(i+1);
					}

					// The progress is a percentage of the total, so totals above Integer.MAX_VALUE show
					// right.
					Notification n = getNotificationBuilder()
											.setContentText(text)
											.setProgress(100, total > 0 ? (int)(downloaded*100/total) : 0, false)
											.build();
					// Reusing the foreground notification id updates the same notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}
			else
			if("material.trance.dutacristian.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
				if(key != null && key.length() > 0 &&
				   (isCurrentCache || cache.hasItem(key)))
				{
					// CANCELLED is recorded even for untracked keys; only tracked ones lower the
					// counter.
					cache.setStatus(key, CacheStatus.CANCELLED);

					if(isCurrentCache || isQueued(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else
			if("material.trance.dutacristian.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("material.trance.dutacristian.extra.FROM_URI");
				if(key != null && key.length() > 0 &&
				   (isCurrentCache || cache.hasItem(key)))
				{
					cache.setStatus(key, CacheStatus.ERROR);

					// A message from the downloader is passed on with the URI as FILE; otherwise a
					// bare error is sent.
					String message = intent.getStringExtra("material.trance.dutacristian.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
						broadcastErrorMessage(message, key);
					else
						AudioCacheService.this.broadcastError();

					if(isCurrentCache || isQueued(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void broadcastDownloading(String uri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.DOWNLOADING");

		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra("material.trance.dutacristian.extra.FROM_URI", uri);
		bcIntent.putExtra("material.trance.dutacristian.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(bcIntent);
	}

	@Override
	public void switchCache(String key)
	{
		// A null key throws on length(); an empty key or the current key changes nothing.
		if(key.length() == 0) return;

		if(cache != null) {
			if(key.equals(currentKey))
				return;
			// With no current key yet, the current entries are carried over into the new key's
			// map, so nothing added before a key was chosen is lost.
			if(currentKey == null || currentKey.length() <= 0)
			{
				setCurrentKey(key, true);
				return;
			}
			// The old key's map is registered and saved before the switch; setCurrentKey then
			// starts from a fresh map.
			saveCurrent();
		}
		setCurrentKey(key, false);
	}

	@Override
	public void mergeAndDelete(String key)
	{
		if(key.length() == 0) return;

		// Files marked missing and the current file are skipped; the result arrives as the
		// loader's LOADED or FILE_NOT_FOUND with MERGE_AND_DELETE set.
		if(isMarkedNotFound(this, key)) return;
		if(key.equals(currentKey)) return;

		final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("material.trance.dutacristian.extra.FILENAME", key);
		loadIntent.putExtra("material.trance.dutacristian.extra.MERGE_AND_DELETE", true);
		startService(loadIntent);
	}

	@Override
	public String getCacheDirectory()
	{
		// Without a map, the getters return "", false or CacheItem.empty() instead of null.
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public CacheItem getCacheItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public void setItemSizeAndStatus(String key, int size, CacheStatus status)
	{
		if(cache != null) {
			cache.setSizeAndStatus(key, size, status);
		}
	}

	@Override
	public boolean isAvailable(String key)
	{
		return cache != null ? cache.hasItem(key) : false;
	}
	@Override
	public boolean hasFile(String key)
	{
		return cache != null ? cache.isCached(key) : false;
	}
	@Override
	public String getFilePath(String key)
	{
		return cache != null ? cache.getPath(key) : "";
	}
	@Override
	public String getTempPath(String key)
	{
		return cache != null ? cache.getTempPath(key) : "";
	}
	@Override
	public void setItemSize(String key, int size)
	{
		if(cache != null) {
			cache.setSize(key, size);
		}
	}
	@Override
	public void setItemFlag(String key, boolean cached)
	{
		if(cache != null) {
			cache.setCached(key, cached);
		}
	}
	@Override
	public void setItemStatus(String key, CacheStatus status)
	{
		if(cache != null) {
			cache.setStatus(key, status);
		}
	}

	/**
	 * Reports the outcome when the map deletes an entry's file: DELETED on success, or an error
	 * naming the file and key.
	 */
	private AudioCacheMap.EntryRemovalListener deleteListener = new AudioCacheMap.EntryRemovalListener()
	{
		@Override
		public void onEntryRemoved(String key, String file, boolean success)
		{
			if(success)
				AudioCacheService.this.broadcastDeleted(key, file);
			else
			{
				broadcastErrorMessage(getString(R.string.unable_to_delete_file, file),
									  key);
			}
		}
	};

	/**
	 * Field initializers run in source order, so deleteListener, declared above, is already set
	 * when this map is built.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

	/**
	 * Each status change stamps lastChangeTime, broadcasts the status name with the key as FILE,
	 * and calls the optional listener.
	 */
	private StatusCallback statusListener = new StatusCallback()
	{
		@Override
		public void onStatusChanged(String key, CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent bcIntent = new Intent();
			bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.STATUS_CHANGE");

			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

			bcIntent.putExtra("material.trance.dutacristian.extra.STATUS", status.name());
			bcIntent.putExtra("material.trance.dutacristian.extra.FILE", key);

			broadcastManager.sendBroadcast(bcIntent);

			if(listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Handles the saver's results only for the file in savingFile; every outcome ends the save and
	 * starts a load that waited for it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("material.trance.dutacristian.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				if(filename == null) return;
				if(!filename.equals(savingFile)) return;

				// Only SAVED moves lastSaveTime, so after a cancel or error the map still counts
				// as changed.
				lastSaveTime = System.currentTimeMillis();

				Intent bcIntent = new Intent();
				bcIntent.setAction("material.trance.dutacristian.AudioCache.broadcast.SAVED");

				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

				bcIntent.putExtra("material.trance.dutacristian.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(bcIntent);

				// savingFile is cleared before startLoad, because startLoad would queue the file
				// again if it still matched savingFile.
				savingFile = "";

				if(queuedLoadFile != null && queuedLoadFile.length() > 0)
				{
					startLoad(queuedLoadFile);
					queuedLoadFile = "";
				}
			}
			else if("material.trance.dutacristian.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				if(filename == null || !filename.equals(savingFile)) return;

				AudioCacheService.this.broadcastCancelled(filename);

				savingFile = "";

				if(queuedLoadFile != null && queuedLoadFile.length() > 0)
				{
					startLoad(queuedLoadFile);
					queuedLoadFile = "";
				}
			}
			else if("material.trance.dutacristian.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				if(filename == null || !filename.equals(savingFile)) return;

				AudioCacheService.this.broadcastError();

				savingFile = "";

				if(queuedLoadFile != null && queuedLoadFile.length() > 0)
				{
					startLoad(queuedLoadFile);
					queuedLoadFile = "";
				}
			}
		}
	}

	/**
	 * Handles plain loads of the current key and merge loads of other files.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("material.trance.dutacristian.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				if(filename == null || filename.length() == 0) return;

				boolean mergeAndDelete = intent.getBooleanExtra("material.trance.dutacristian.extra.MERGE_AND_DELETE", false);
				// For a merge, the map found under filename receives the current entries through
				// setCache and becomes the current map under currentKey.
				if(mergeAndDelete)
				{
					boolean deleted = false;
					if(filename.length() > 0 && !filename.equals(currentKey))
					{
						AudioCacheMap cache = getCache(filename);
						if(cache != null) {
							setCache(cache);

							// The loaded cache was merged, so its file is no longer needed
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if(file.exists())
								new FileDeleteTask(new FileDeleteListener()
								{
									public void onDeleted(boolean success) {}
								}).execute(path);
							// Marking the file missing and removing its registry entry keep
							// mergeAndDelete from loading it again.
							markNotFound(AudioCacheService.this, filename);
							if(filename.length() > 0 && audioCaches != null)
								audioCaches.remove(filename);
							deleted = true;
						}
					}

					// LOADED is sent, and the map marked changed, only when a merge happened, so
					// the merged map gets saved.
					if(deleted)
					{
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if(filename.equals(currentKey))
				{
					// Per setCurrentKey, this pass finds the registered map and adopts it, copying
					// in entries added while the load ran.
					setCurrentKey(filename, true);

					if(filename.equals(queuedLoadFile))
						queuedLoadFile = "";

					// Marks the map changed, so the loaded and carried-over entries are written on
					// the next conditional save.
					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(filename);

					loadingFile = "";
				}
			}
			else if("material.trance.dutacristian.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				if(filename == null || !filename.equals(loadingFile)) return;

				AudioCacheService.this.broadcastCancelled(filename);

				loadingFile = "";
			}
			else if("material.trance.dutacristian.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("material.trance.dutacristian.extra.MERGE_AND_DELETE", false);
				// A missing merge source is remembered; loadingFile is not checked, since merge
				// loads never set it.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if(filename == null || !filename.equals(loadingFile)) return;

				AudioCacheService.this.broadcastError();

				loadingFile = "";
			}
			else if("material.trance.dutacristian.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("material.trance.dutacristian.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("material.trance.dutacristian.extra.MERGE_AND_DELETE", false);
				// Merge errors are dropped without marking the file, so a later mergeAndDelete
				// tries again.
				if(mergeAndDelete)
				{
					return;
				}
				if(filename == null || !filename.equals(loadingFile)) return;

				AudioCacheService.this.broadcastError();

				loadingFile = "";
			}
		}
	}

	/**
	 * Built once and reused for the foreground notification and each progress update;
	 * only-alert-once keeps progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
										.setContentTitle(getString(R.string.status_downloading))
										.setCategory(NotificationCompat.CATEGORY_SERVICE)
										.setSmallIcon(android.R.drawable.stat_sys_download)
										.setTicker("")
										.setOnlyAlertOnce(true)
										.setOngoing(true)
										.setShowWhen(false);
		return notificationBuilder;
	}

	// Remembers cache files that are missing so they are not loaded for merging again
	private static void markNotFound(Context context, String filename)
	{
		if(filename == null || filename.length() == 0) return;
		// Flags live in the "AudioCacheService" preferences under "notfound_" plus the file name;
		// apply writes them in the background.
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putBoolean("notfound_"+filename, true);
				editor.apply();
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String filename)
	{
		if(filename == null || filename.length() == 0) return false;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		// Unmarked or empty names count as present.
		return sp != null ? sp.getBoolean("notfound_"+filename, false) : false;
	}

	private void saveIfChanged()
	{
		// Saves under currentKey; with no current key, startSave returns and nothing is written.
		if(isChangedSinceSave())
		{
			startSave(currentKey, cache);
		}
	}

	private void startSave(String filename, AudioCacheMap cache)
	{
		// Rejects an empty name, a null map, or a file whose save is already running.
		if(filename == null || filename.length() == 0) return;
		if(cache == null) return;
		if(filename.equals(savingFile)) return;

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the file name before the saver starts, and the saver is
		// given only that name.
		AudioCacheService.registerCache(filename, cache);
		saveIntent.putExtra("material.trance.dutacristian.extra.FILENAME", filename);
		savingFile = filename;

		// ContextCompat uses startForegroundService from API 26 and startService before that.
		android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
	}

	private void saveCurrent()
	{
		// Registers the map under the old key before saving, so it stays reachable by that key
		// after the switch.
		registerCache(currentKey, cache);
		saveCache(currentKey);
	}

	/**
	 * With no map registered under key, an empty map (with carryOver, the current map) is registered
	 * and the file is loaded.
	 * The loader's LOADED broadcast calls this again, and that time the registered map is found
	 * and adopted.
	 */
	private void setCurrentKey(String key, boolean carryOver)
	{
		AudioCacheMap cache = AudioCacheService.getCache(key);
		if(cache == null)
		{
			// Without carryOver a fresh map replaces the current one, so old entries do not leak
			// into the new key; with carryOver the current map itself is registered and loaded
			// into.
			if(!carryOver)
			{
				this.cache = new AudioCacheMap(defaultCapacity(), deleteListener);
				this.cache.statusListener = statusListener;
			}
			AudioCacheService.registerCache(key, this.cache);
			startLoad(key);
		}
		else
		{
			cache.removalListener = deleteListener;
			cache.statusListener = statusListener;
			// The nested if means the current entries are copied into the found map only when
			// carryOver is true and the two maps differ.
			if(carryOver)
			if(this.cache != null && cache != this.cache)
				cache.copyFrom(this.cache);
			this.cache = cache;
		}
		// currentKey changes at once, even while the load is still running, so the LOADED check
		// matches this key.
		currentKey = key;
	}

	/**
	 * Adopts a map, copies the current entries into it, and registers it under currentKey,
	 * replacing the old registry entry.
	 */
	private void setCache(AudioCacheMap cache)
	{
		if(cache != null) {
			cache.removalListener = deleteListener;
			cache.statusListener = statusListener;
			if(cache != this.cache && this.cache != null)
				cache.copyFrom(this.cache);
			this.cache = cache;

			registerCache(currentKey, cache);
		}
	}

	private boolean isChangedSinceSave()
	{
		// Example: a change at 1000 ms and a save at 1200 ms give false; another change at 1300 ms
		// makes it true.
		return lastChangeTime > lastSaveTime;
	}

	private void fg(Notification n)
	{
		// Each call counts one download; repeated startForeground calls with the same id replace
		// the notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, n);
	}

	boolean isQueued(String key) {
		// Null-safe, because pendingDownloads is null whenever nothing is pending.
		return (pendingDownloads != null && key != null &&
				pendingDownloads.contains(key));
	}

	private void addPendingDownload(String key)
	{
		// Created lazily and dropped again when it empties.
		if(pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}

	private void saveCache(String filename)
	{
		startSave(filename, cache);
	}

	/**
	 * A load of the file already loading is dropped, and one of the file being saved is queued until
	 * the save ends. loadingFile is cleared by the loader's LOADED
	 * for the current key, or by its CANCELLED, FILE_NOT_FOUND or ERROR broadcast.
	 */
	void startLoad(String filename)
	{
		if(filename == null || filename.length() == 0) return;
		// A file that is already loading is ignored; one that is being saved waits in
		// queuedLoadFile.
		if(filename.equals(loadingFile)) return;
		if(filename.equals(savingFile))
		{
			queuedLoadFile = filename;
			return;
		}

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("material.trance.dutacristian.extra.FILENAME", filename);
		// loadingFile is set before the loader starts, so its result broadcasts match this file.
		loadingFile = filename;
		startService(loadIntent);

		// Clears a queued load of this same file, so the end of a save does not load it a second
		// time.
		if(filename.equals(queuedLoadFile))
			queuedLoadFile = "";
	}
}
