/*
 * Acts as the service host under Robolectric by collecting AudioCache broadcasts from a local
 * receiver registered at construction. runUntil moves started intents from the application into
 * lazily created services, idles the main looper, and destroys services that stopped themselves.
 * The services map is the shared state: bind, busy, destroy and close all read or change it, and
 * close must come last to unregister the receiver.
 */
package material.trance.dutacristian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part, done as Android does it, under Robolectric: each service that the app starts
 * is created once, gets its intents through onStartCommand until it stops itself, and the main
 * looper is idled so that the local broadcasts are delivered. The AudioCache broadcasts are kept.
 */
class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds a controller from a service's creation until it stops itself or is destroyed;
	 * lastStartIds keeps the id of the latest intent each class received.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter for all classes, incremented per delivered intent.
	 */
	private int startId;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	ServiceHost()
	{
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED",
		                                 "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
			filter.addAction("material.trance.dutacristian.AudioCache.broadcast."+name);
		// Intent matching requires every category on a broadcast to be in the filter, so
		// broadcasts tagged with the default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<?> controller = services.get(type);
		if(controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T)controller.get();
	}

	@SuppressWarnings("unchecked")
	CacheController bind()
	{
		AudioCacheService service = service(AudioCacheService.class);
		// Creates the service without any onStartCommand, and relies on onBind returning a
		// ServiceBinder.
		return ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	/**
	 * Gives the started intents to their services and idles the main looper, 10 ms at a time, until
	 * done holds; fails after 1000 rounds (10 s or more).
	 */
	void runUntil(BooleanSupplier done) throws Exception
	{
		for(int i = 0; i < 1000; i++)
		{
			Thread.sleep(10);
			Intent intent;
			// Drains every pending start before idling, including starts made by services during
			// the previous round.
			while((intent = shadowOf(app).getNextStartedService()) != null)
			{
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Recorded before delivery so that a stopSelf issued inside onStartCommand can be
				// matched against it.
				lastStartIds.put(type, ++startId);
				service(type).onStartCommand(intent, 0, startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Iterates over a copy because removing entries while iterating the live key set would
			// throw ConcurrentModificationException.
			for(Class<?> type : new ArrayList<>(services.keySet()))
			{
				ShadowService shadow = shadowOf((Service)services.get(type).get());
				// After intents with ids 3 and 4 are delivered, stopSelf(3) leaves the service
				// running and stopSelf(4) destroys it.
				if(shadow.isStoppedBySelf() && Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(type)))
					services.remove(type).destroy();
			}
			if(done.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out; broadcasts: "+broadcasts);
	}

	/**
	 * Whether a service other than AudioCacheService is still running.
	 */
	boolean busy()
	{
		// With AudioCacheService and one other service present, size 2 > 1 means busy; without
		// AudioCacheService, any entry counts.
		return services.size() > (services.containsKey(AudioCacheService.class) ? 1 : 0);
	}

	/**
	 * The last AudioCache broadcast of that name, or null.
	 */
	Intent last(String name)
	{
		// Scans backwards so the latest match wins.
		for(int i = broadcasts.size()-1; i >= 0; i--)
			if(broadcasts.get(i).getAction().equals("material.trance.dutacristian.AudioCache.broadcast."+name))
				return broadcasts.get(i);
		return null;
	}

	void destroy(Class<?> type)
	{
		// Throws NullPointerException if no service of that type is running.
		services.remove(type).destroy();
	}

	void close()
	{
		for(ServiceController<?> controller : services.values())
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}
}
