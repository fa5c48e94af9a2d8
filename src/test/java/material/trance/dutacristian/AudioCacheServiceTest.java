package material.trance.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import material.trance.dutacristian.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * saveThenLoad rebuilds both host and cache to stand for a new process.
	 */
	private ServiceHost host;
	private CacheController cache;
	private HttpServer server;
	// A path with "slow" sends half its body, then waits for this.
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which uri reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = body(path);
			// A missing path gets 404, and the -1 length means no body at all.
			if(path.contains("missing"))
				exchange.sendResponseHeaders(404, -1);
			else
			{
				// Only .html paths are served as text/html, the type the error test expects to be
				// refused.
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				// The body goes out in two halves, flushed in between, so a slow path leaves the
				// client with half a file while the handler waits on release.
				out.write(body, 0, body.length/2);
				out.flush();
				try
				{
					if(path.contains("slow"))
						release.await(10, TimeUnit.SECONDS);
					out.write(body, body.length/2, body.length-body.length/2);
				}
				catch(Exception e) {}
			}
			exchange.close();
		});
		// A thread pool keeps other requests served while one handler is blocked on release.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		host = new ServiceHost();
		cache = host.bind();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		host.close();
		server.stop(0);
	}

	private String uri(String path)
	{
		return "http://127.0.0.1:"+server.getAddress().getPort()+path;
	}

	private static byte[] body(String path)
	{
		// For /delete.mp3 each line is 21 bytes, so the body is 84000 bytes, many times the
		// downloader's 8192-byte buffer.
		return ("audio of "+path+"\n").repeat(4000).getBytes();
	}

	private Intent intent(String action, String extra, String value)
	{
		// Targets AudioCacheService explicitly, so a call such as intent with DOWNLOAD and
		// FROM_URI builds the same start request a client would send.
		Intent intent = new Intent("material.trance.dutacristian.AudioCache.action."+action, null, host.app,
		                           AudioCacheService.class);
		return intent.putExtra("material.trance.dutacristian.extra."+extra, value);
	}

	private int count(String name)
	{
		int n = 0;
		for(Intent broadcast : host.broadcasts)
			n += broadcast.getAction().endsWith(".broadcast."+name) ? 1 : 0;
		return n;
	}

	private Notification downloadNotification()
	{
		NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	private void writeCacheFile(String filename, String key) throws Exception
	{
		// Uses writeTo, the format the saver produces, to write a file holding one DOWNLOADED item
		// under key.
		AudioCacheMap file = new AudioCacheMap(16, null);
		file.setStatus(key, CacheStatus.DOWNLOADED);
		try(OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			file.writeTo(out);
		}
	}

	private void idle() throws Exception
	{
		host.runUntil(() -> !host.busy());
	}

	// The cache map, its items and the bound interface

	@Test
	public void boundSettersChangeTheItemAndBroadcastStatusChange() throws Exception
	{
		// Only setItemSizeAndStatus and setItemStatus set a status, hence two STATUS_CHANGE
		// broadcasts; the size ends at 9 because setItemSize comes after the 7.
		cache.setItemSizeAndStatus("k", 7, CacheStatus.QUEUED);
		cache.setItemSize("k", 9);
		cache.setItemFlag("k", true);
		cache.setItemStatus("k", CacheStatus.DOWNLOADED);
		host.runUntil(() -> count("STATUS_CHANGE") == 2);

		CacheItem item = cache.getCacheItem("k");
		assertEquals(9, item.size);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertTrue(cache.isAvailable("k"));
		assertTrue(cache.hasFile("k"));
		Intent change = host.last("STATUS_CHANGE");
		assertEquals("k", change.getStringExtra("material.trance.dutacristian.extra.FILE"));
		assertEquals("DOWNLOADED", change.getStringExtra("material.trance.dutacristian.extra.STATUS"));

		// An unknown key reads as the default item and does not count as available.
		assertFalse(cache.isAvailable("unknown"));
		assertEquals(CacheStatus.READY, cache.getCacheItem("unknown").status);
	}

	@Test
	public void setItemIntentSetsSizeAndStatus() throws Exception
	{
		// STATUS is sent as the enum constant's name, here ERROR.
		Intent intent = intent("SET_ITEM", "KEY", "k").putExtra("material.trance.dutacristian.extra.SIZE", 42)
		                                               .putExtra("material.trance.dutacristian.extra.STATUS", "ERROR");
		host.app.startService(intent);
		host.runUntil(() -> host.last("STATUS_CHANGE") != null);

		assertEquals(42, cache.getCacheItem("k").size);
		assertEquals(CacheStatus.ERROR, cache.getCacheItem("k").status);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String uri = uri("/delete.mp3");
		cache.downloadFile(uri);
		host.runUntil(() -> host.last("DOWNLOADED") != null);
		String path = cache.getFilePath(uri);

		host.app.startService(intent("DELETE", "FROM_URI", uri));
		host.runUntil(() -> host.last("DELETED") != null);

		assertFalse(new File(path).exists());
		assertFalse(cache.hasFile(uri));
		assertEquals(path, host.last("DELETED").getStringExtra("material.trance.dutacristian.extra.TO_PATH"));
		// A URI that never got an item cannot be deleted, so deleteCache returns false.
		assertFalse(cache.deleteCache(uri("/unknown.mp3")));
	}

	@Test
	public void oneItemPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception
	{
		File a = File.createTempFile("old", ".mp3");
		File b = File.createTempFile("oldest", ".mp3");
		AudioCacheMap small = new AudioCacheMap(2, null);
		small.setPath("a", a.getPath());
		small.setPath("b", b.getPath());
		AudioCacheService.registerCache("small", small);
		cache.switchCache("small");

		// Reading a moves it ahead of b in access order, so setting c, a third item in a map of
		// two, evicts b and deletes its file.
		cache.getCacheItem("a");
		cache.setItemStatus("c", CacheStatus.QUEUED);
		host.runUntil(() -> host.last("DELETED") != null);

		assertFalse(b.exists());
		assertTrue(a.exists());
		assertEquals("b", host.last("DELETED").getStringExtra("material.trance.dutacristian.extra.FROM_URI"));
		assertFalse(cache.isAvailable("b"));
	}

	@Test
	public void progressIsAPercentageOfTotalsPastTwoGibibytes() throws Exception
	{
		cache.setItemStatus("big", CacheStatus.DOWNLOADING);
		Intent progress = new Intent("material.trance.dutacristian.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		progress.putExtra("material.trance.dutacristian.extra.FROM_URI", "big");
		// 3L<<30 and 4L<<30 are 3 and 4 GiB, both past the int limit of about 2.1 billion; their
		// ratio gives the expected 75 out of 100.
		progress.putExtra("material.trance.dutacristian.extra.PROGRESS_BYTES", 3L<<30);
		progress.putExtra("material.trance.dutacristian.extra.TOTAL_BYTES", 4L<<30);
		// The broadcast carries FileDownloader's PROGRESS action, so no real download is needed.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(progress);
		host.runUntil(() -> downloadNotification() != null);

		assertEquals(75, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(100, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("Downloading", downloadNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	// FileDownloader

	@Test
	public void downloadStoresEachFileAndLeavesTheForegroundAfterTheLast() throws Exception
	{
		// Both files have the same name: each gets a path of its own.
		String[] uris = {uri("/one/song.mp3"), uri("/two/song.mp3")};
		for(String uri : uris)
			host.app.startService(intent("DOWNLOAD", "FROM_URI", uri));
		// Both downloads must be done and the host idle before the foreground and notification
		// checks.
		host.runUntil(() -> count("DOWNLOADED") == 2 && !host.busy());

		assertNotEquals(cache.getFilePath(uris[0]), cache.getFilePath(uris[1]));
		for(String uri : uris)
		{
			CacheItem item = cache.getCacheItem(uri);
			assertEquals(CacheStatus.DOWNLOADED, item.status);
			assertTrue(item.cached);
			assertArrayEquals(body(uri.substring(uri.indexOf('/', 7))), Files.readAllBytes(new File(item.path).toPath()));
		}
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
		assertNull(downloadNotification());
	}

	@Test
	public void downloadOfACachedUriStartsNoDownloader() throws Exception
	{
		String uri = uri("/cached.mp3");
		cache.downloadFile(uri);
		host.runUntil(() -> host.last("DOWNLOADED") != null && !host.busy());

		assertTrue(cache.downloadFile(uri));
		// No service start is pending, so the second request for a cached URI is answered without
		// FileDownloader.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.runUntil(() -> host.last("ALREADY_IN_CACHE") != null);
		// An empty URI is refused.
		assertFalse(cache.downloadFile(""));
		assertNull(downloadNotification());
	}

	@Test
	public void htmlOrAnHttpErrorEndsInErrorAndLeavesNoFile() throws Exception
	{
		for(String uri : new String[] {uri("/page.html"), uri("/missing.mp3")})
		{
			cache.downloadFile(uri);
			// Waits for the ERROR broadcast whose FILE is this URI, since the first round's ERROR
			// stays in the broadcast list.
			host.runUntil(() -> uri.equals(host.last("ERROR") == null ? null :
			                               host.last("ERROR").getStringExtra("material.trance.dutacristian.extra.FILE")));

			assertTrue(host.last("ERROR").getStringExtra("material.trance.dutacristian.extra.ERROR_MESSAGE")
			               .contains(uri.endsWith(".html") ? "text/html" : "404"));
			assertEquals(CacheStatus.ERROR, cache.getCacheItem(uri).status);
			assertFalse(new File(cache.getFilePath(uri)).exists());
			// Neither the final path nor the temporary .part file may be left behind.
			assertFalse(new File(cache.getTempPath(uri)).exists());
		}
	}

	@Test
	public void cancelDuringTheDownloadEndsInCancelled() throws Exception
	{
		String uri = uri("/slow-cancel.mp3");
		cache.downloadFile(uri);
		// The slow path holds back the second half of its body, so the downloader will be waiting
		// in a read.
		host.runUntil(() -> cache.getCacheItem(uri).status == CacheStatus.DOWNLOADING);

		cache.cancelDownload(uri);
		// The cancel is issued and the host run before release, so the mark is set while the
		// downloader still waits for the second half.
		host.runUntil(() -> true);
		release.countDown();
		// When the read returns, the downloader finds the mark, deletes the .part file and
		// broadcasts CANCELLED.
		host.runUntil(() -> cache.getCacheItem(uri).status == CacheStatus.CANCELLED && !host.busy());

		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getTempPath(uri)).exists());
		assertEquals(0, count("DOWNLOADED"));
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void autoplaySendsTheIntentOnceTheFileIsInPlace() throws Exception
	{
		String uri = uri("/autoplay.mp3");
		// The pending intent is an ordinary application broadcast, checked below through the
		// application's shadow.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		cache.startDownload(uri, false, true, play);
		host.runUntil(() -> host.last("DOWNLOADED") != null);

		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(new File(cache.getFilePath(uri)).exists());
	}

	// Cache files: AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater

	@Test
	public void saveThenLoadInANewInstanceBringsTheItemsBack() throws Exception
	{
		cache.switchCache("saved");
		idle();
		// The path is set on the registered map directly, since CacheController has no path
		// setter.
		AudioCacheService.getCache("saved").setPath("k", "/music/k.mp3");
		cache.setItemSizeAndStatus("k", 11, CacheStatus.DOWNLOADED);
		cache.setItemFlag("k", true);
		host.app.startService(intent("SAVE_CACHE", "FILENAME", "saved"));
		host.runUntil(() -> host.last("SAVED") != null && !host.busy());
		host.close();
		// As in a new process, only the file is left.
		AudioCacheService.registerCache("saved", null);

		host = new ServiceHost();
		cache = host.bind();
		host.app.startService(intent("LOAD_CACHE", "FILENAME", "saved"));
		// Waits until the loader has registered the map again from the file alone.
		host.runUntil(() -> AudioCacheService.getCache("saved") != null && !host.busy());
		cache.switchCache("saved");

		CacheItem item = cache.getCacheItem("k");
		assertEquals("/music/k.mp3", item.path);
		assertEquals(11, item.size);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
	}

	@Test
	public void saveOnlyIfChangedSavesAfterAChangeAlone() throws Exception
	{
		cache.switchCache("changes");
		idle();
		cache.setItemStatus("k", CacheStatus.QUEUED);
		// Sent three times: the first save follows a change, the second follows none and must
		// write nothing, and the third follows another status change.
		Intent onlyIfChanged = intent("SAVE_CACHE", "FILENAME", "changes")
				.putExtra("material.trance.dutacristian.extra.ONLY_IF_CHANGED", true);
		host.app.startService(onlyIfChanged);
		host.runUntil(() -> count("SAVED") == 1 && !host.busy());

		host.app.startService(onlyIfChanged);
		idle();
		assertEquals(1, count("SAVED"));

		cache.setItemStatus("k", CacheStatus.DOWNLOADING);
		host.app.startService(onlyIfChanged);
		host.runUntil(() -> count("SAVED") == 2);
	}

	@Test
	public void loadOfAMissingFileBroadcastsError() throws Exception
	{
		host.app.startService(intent("LOAD_CACHE", "FILENAME", "no such file"));
		// Any broadcast ending in .broadcast.ERROR satisfies the wait.
		host.runUntil(() -> host.last("ERROR") != null);
	}

	@Test
	public void switchingBackAndForthKeepsEachMapAndWritesTheFirst() throws Exception
	{
		cache.switchCache("first");
		idle();
		cache.setItemStatus("one", CacheStatus.QUEUED);
		cache.switchCache("second");
		idle();
		// The second map starts without the first map's items.
		assertFalse(cache.isAvailable("one"));
		cache.setItemStatus("two", CacheStatus.QUEUED);
		cache.switchCache("first");
		idle();

		assertTrue(cache.isAvailable("one"));
		assertFalse(cache.isAvailable("two"));
		// The second map stays registered after the switch away from it, and the first was written
		// to its file.
		assertTrue(AudioCacheService.getCache("second").hasItem("two"));
		assertTrue(AudioCacheLoader.load(host.app, "first").hasItem("one"));
	}

	@Test
	public void switchingFromNoKeyKeepsTheItemsSetBefore() throws Exception
	{
		// The file exists before any switch, so switching from no key must merge its item with one
		// set earlier.
		writeCacheFile("first key", "from file");
		cache.setItemStatus("early", CacheStatus.QUEUED);
		cache.switchCache("first key");
		host.runUntil(() -> host.last("LOADED") != null);

		assertTrue(cache.isAvailable("early"));
		assertTrue(cache.isAvailable("from file"));
	}

	@Test
	public void mergeAndDeleteBringsTheItemsInAndDeletesTheFile() throws Exception
	{
		writeCacheFile("other", "merged");
		cache.switchCache("current");
		idle();
		cache.setItemStatus("own", CacheStatus.QUEUED);

		cache.mergeAndDelete("other");
		// Waits both for the load of other and for the deletion of its file.
		host.runUntil(() -> host.last("LOADED") != null && !host.app.getFileStreamPath("other").exists());

		assertTrue(cache.isAvailable("merged"));
		assertTrue(cache.isAvailable("own"));
		cache.mergeAndDelete("other");
		// With the file gone, a second merge starts no service.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception
	{
		cache.switchCache("before");
		idle();
		String uri = uri("/slow-switch.mp3");
		cache.downloadFile(uri);
		host.runUntil(() -> cache.getCacheItem(uri).status == CacheStatus.DOWNLOADING);
		// Switching while the slow download holds half its body means it finishes under another
		// current key.
		cache.switchCache("after");
		release.countDown();
		host.runUntil(() -> host.last("DOWNLOADED") != null && !host.busy());

		AudioCacheMap before = AudioCacheLoader.load(host.app, "before");
		assertTrue(before.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, before.getStatus(uri));
		assertEquals(host.last("DOWNLOADED").getStringExtra("material.trance.dutacristian.extra.TO_PATH"), before.getPath(uri));
		// The finished download went into the before file through the updater and never into the
		// after map.
		assertFalse(cache.isAvailable(uri));
	}

	@Test
	public void loadOfTheFileBeingSavedWaitsForTheSave() throws Exception
	{
		cache.switchCache("saving");
		idle();
		cache.setItemStatus("k", CacheStatus.QUEUED);
		AudioCacheService service = host.service(AudioCacheService.class);
		// Calling onStartCommand directly puts both requests in before either helper service runs.
		service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "saving"), 0, 0);
		service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "saving"), 0, 0);

		// Only the saver has started: the load of the same file is held back until the save is
		// done.
		for(Intent started : shadowOf(host.app).getAllStartedServices())
			assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
		host.runUntil(() -> host.last("LOADED") != null);
		assertTrue(host.broadcasts.indexOf(host.last("SAVED")) < host.broadcasts.indexOf(host.last("LOADED")));
	}

	@Test
	public void destroyingTheServiceAfterAChangeSavesIt() throws Exception
	{
		cache.switchCache("destroyed");
		idle();
		cache.setItemStatus("k", CacheStatus.DOWNLOADED);
		// Destroying the service is the only trigger here; no SAVE_CACHE is sent.
		host.destroy(AudioCacheService.class);
		host.runUntil(() -> host.app.getFileStreamPath("destroyed").exists() && !host.busy());

		assertEquals(CacheStatus.DOWNLOADED, AudioCacheLoader.load(host.app, "destroyed").getStatus("k"));
	}
}
